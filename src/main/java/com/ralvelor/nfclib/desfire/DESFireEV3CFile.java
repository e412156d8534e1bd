/*
 * Builds the settings objects for data, record, value and transaction-MAC files and turns each
 * into the byte block used to create that file. Every settings class here extends
 * EV3CFileSettings, whose constructor stores the IUtility from CustomModules in the static
 * mUtility field. The static toByteArray methods read that field, which is always set by the time
 * a settings object exists to pass in. Each encoder starts from the inherited base encoding,
 * appends its own fields, then ORs option bits into the first byte: 0x80 when additional access
 * rights are present, 0x40 for SDM on standard data files, 0x20 for MIFARE Classic support. The
 * SDM offsets and the TMC limit are only held for getters and setters and are never serialised.
 */
package com.ralvelor.nfclib.desfire;

import com.cipher.state.CipherState;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IUtility;

public class DESFireEV3CFile extends DESFireEV3File {

    /**
     * Static and shared by every settings class in this file; each construction overwrites it with
     * whatever CustomModules.getUtility() returns at that moment.
     */
    private static IUtility mUtility;

    /**
     * Adds no fields of its own. Because no toByteArray is declared here, calls written as
     * EV3CFileSettings.toByteArray resolve to the inherited EV3FileSettings encoding.
     */
    public abstract static class EV3CFileSettings extends DESFireEV3File.EV3FileSettings {

        EV3CFileSettings(EV3FileType fileType, IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess, byte writeAccess, byte changeAccess) {
            super(fileType, commSett, fileNo, readAccess, writeAccess, changeAccess);
            // Runs for every subclass construction, so the static encoders below always find
            // mUtility set when handed a settings object.
            mUtility = CustomModules.getUtility();
        }
    }

    public static class EV3CDataFileSettings extends EV3CFileSettings {
        final int fileSize;
        final byte numberOfAdditionalAccessConditions;
        /**
         * Only whether this is null affects the encoding: non-null sets bit 0x80 of the first
         * byte. Neither the array contents nor the count in numberOfAdditionalAccessConditions is
         * appended.
         */
        final byte[] numberOfAdditionalAccessRights;
        /**
         * No constructor sets this; it stays false until the setter is called, and only the
         * subclass encoders read it.
         */
        boolean mifareClassicFileLevelSupport;

        //mirroring implementation
        boolean isSDMEnabled;
        /**
         * Of the mirroring state, only isSDMEnabled reaches the serialised bytes, and only for
         * standard data files. The remaining flags and offset arrays are stored and returned as
         * given, with no length or range checks.
         */
        boolean isUIDMirroringEnabled;
        boolean isSDMReadCounterEnabled;
        boolean isSDMReadCounterLimitEnabled;
        boolean isSDMEncryptFileDataEnabled;
        byte[] sdmAccessRights;
        byte[] uidOffset;
        byte[] sdmReadCounterOffset;
        byte[] piccDataOffset;
        byte[] sdmMacInputOffset;
        byte[] sdmEncryptionOffset;
        byte[] sdmEncryptionLength;
        byte[] sdmMacOffset;
        byte[] sdmReadCounterLimit;

        /**
         * Package-private, so only the standard and backup subclasses below fix the file type.
         * Their short constructors pass a count of 0 and null rights, so those objects never carry
         * the 0x80 bit.
         */
        EV3CDataFileSettings(EV3FileType fileType, IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess, byte writeAccess, byte changeAccess,
                             int fileSize, byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights) {
            super(fileType, commSett, fileNo, readAccess, writeAccess, changeAccess);
            this.fileSize = fileSize;
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
        }

        public int getFileSize() {
            return fileSize;
        }

        public byte getNumberOfAdditionalAccessConditions() {
            return numberOfAdditionalAccessConditions;
        }

        public byte[] getNumberOfAdditionalAccessRights() {
            return numberOfAdditionalAccessRights;
        }

        public boolean isSDMEnabled() {
            return isSDMEnabled;
        }

        public void setSDMEnabled(boolean SDMEnabled) {
            isSDMEnabled = SDMEnabled;
        }

        public boolean isUIDMirroringEnabled() {
            return isUIDMirroringEnabled;
        }

        public void setUIDMirroringEnabled(boolean UIDMirroringEnabled) {
            isUIDMirroringEnabled = UIDMirroringEnabled;
        }

        public boolean isSDMReadCounterEnabled() {
            return isSDMReadCounterEnabled;
        }

        public void setSDMReadCounterEnabled(boolean SDMReadCounterEnabled) {
            isSDMReadCounterEnabled = SDMReadCounterEnabled;
        }

        public boolean isSDMReadCounterLimitEnabled() {
            return isSDMReadCounterLimitEnabled;
        }

        public void setSDMReadCounterLimitEnabled(boolean SDMReadCounterLimitEnabled) {
            isSDMReadCounterLimitEnabled = SDMReadCounterLimitEnabled;
        }

        public boolean isSDMEncryptFileDataEnabled() {
            return isSDMEncryptFileDataEnabled;
        }

        public void setSDMEncryptFileDataEnabled(boolean SDMEncryptFileDataEnabled) {
            isSDMEncryptFileDataEnabled = SDMEncryptFileDataEnabled;
        }

        public byte[] getSdmAccessRights() {
            return sdmAccessRights;
        }

        public void setSdmAccessRights(byte[] sdmAccessRights) {
            this.sdmAccessRights = sdmAccessRights;
        }

        public byte[] getUidOffset() {
            return uidOffset;
        }

        public void setUidOffset(byte[] uidOffset) {
            this.uidOffset = uidOffset;
        }

        public byte[] getSdmReadCounterOffset() {
            return sdmReadCounterOffset;
        }

        public void setSdmReadCounterOffset(byte[] sdmReadCounterOffset) {
            this.sdmReadCounterOffset = sdmReadCounterOffset;
        }

        public byte[] getPiccDataOffset() {
            return piccDataOffset;
        }

        public void setPiccDataOffset(byte[] piccDataOffset) {
            this.piccDataOffset = piccDataOffset;
        }

        public byte[] getSdmMacInputOffset() {
            return sdmMacInputOffset;
        }

        public void setSdmMacInputOffset(byte[] sdmMacInputOffset) {
            this.sdmMacInputOffset = sdmMacInputOffset;
        }

        public byte[] getSdmEncryptionOffset() {
            return sdmEncryptionOffset;
        }

        public void setSdmEncryptionOffset(byte[] sdmEncryptionOffset) {
            this.sdmEncryptionOffset = sdmEncryptionOffset;
        }

        public byte[] getSdmEncryptionLength() {
            return sdmEncryptionLength;
        }

        public void setSdmEncryptionLength(byte[] sdmEncryptionLength) {
            this.sdmEncryptionLength = sdmEncryptionLength;
        }

        public byte[] getSdmMacOffset() {
            return sdmMacOffset;
        }

        public void setSdmMacOffset(byte[] sdmMacOffset) {
            this.sdmMacOffset = sdmMacOffset;
        }

        public byte[] getSdmReadCounterLimit() {
            return sdmReadCounterLimit;
        }

        public void setSdmReadCounterLimit(byte[] sdmReadCounterLimit) {
            this.sdmReadCounterLimit = sdmReadCounterLimit;
        }

        public boolean isMifareClassicFileLevelSupportEnabled() {
            return mifareClassicFileLevelSupport;
        }

        public void setMifareClassicFileLevelSupport(boolean mifareClassicFileLevelSupport) {
            this.mifareClassicFileLevelSupport = mifareClassicFileLevelSupport;
        }

        /**
         * Appends the file size as 3 bytes to the base encoding, then marks the first byte. For
         * example, a base first byte of 0x03 with non-null additional rights becomes 0x83. Both
         * data subclasses call this first and OR their own bits on top, so the 0x80 step here
         * covers standard and backup files alike.
         */
        public static byte[] toByteArray(EV3CDataFileSettings decl) {
            byte[] byteArray = mUtility.append(new byte[][] {
                    EV3CFileSettings.toByteArray(decl),
                    mUtility.intToBytes(decl.fileSize, 3)
            });

            if(decl.numberOfAdditionalAccessRights != null)
            {
                byteArray[0] = (byte) (byteArray[0] | 0x80);
            }

            return byteArray;
        }
    }

    /**
     * Standard data file settings; this is the only class in the file whose encoding carries the
     * SDM flag.
     */
    public static class StdEV3CDataFileSettings extends EV3CDataFileSettings {

        public StdEV3CDataFileSettings(IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess, byte writeAccess, byte changeAccess, int fileSize) {
            super(DESFireEV3File.EV3FileType.DataStandard, commSett, fileNo, readAccess, writeAccess, changeAccess, fileSize, (byte) 0, null);
        }

        public StdEV3CDataFileSettings(IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess, byte writeAccess, byte changeAccess, int fileSize,
                                       byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights){
            super(DESFireEV3File.EV3FileType.DataStandard, commSett, fileNo, readAccess, writeAccess, changeAccess, fileSize,
                    numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        /**
         * Applies the shared data-file encoding, then sets 0x20 for MIFARE Classic support and
         * 0x40 for SDM. With both flags set and additional rights present, a first byte of 0x01
         * ends as 0x01|0x80|0x40|0x20 = 0xE1.
         */
        public static byte[] toByteArray(StdEV3CDataFileSettings fileSett) {
            byte[] byteArray = EV3CDataFileSettings.toByteArray(fileSett);
            if (fileSett.mifareClassicFileLevelSupport) {
                byteArray[0] = (byte) (byteArray[0] | 0x20);
            }
            if (fileSett.isSDMEnabled) {
                byteArray[0] = (byte) (byteArray[0] | 0x40);
            }
            return byteArray;
        }
    }

    /**
     * Backup data file settings; same layout as standard files, except that isSDMEnabled is never
     * encoded, even when set through the inherited setter.
     */
    public static class BackupEV3CDataFileSettings extends EV3CDataFileSettings {

        public BackupEV3CDataFileSettings(IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess, byte writeAccess, byte changeAccess, int fileSize){
            super(DESFireEV3File.EV3FileType.DataBackup, commSett, fileNo, readAccess, writeAccess, changeAccess, fileSize, (byte) 0, null);
        }

        public BackupEV3CDataFileSettings(IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess, byte writeAccess, byte changeAccess, int fileSize,
                                          byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights){
            super(DESFireEV3File.EV3FileType.DataBackup, commSett, fileNo, readAccess, writeAccess, changeAccess, fileSize,
                    numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        public static byte[] toByteArray(BackupEV3CDataFileSettings fileSett) {
            byte[] byteArray = EV3CDataFileSettings.toByteArray(fileSett);
            if (fileSett.mifareClassicFileLevelSupport) {
                byteArray[0] = (byte)(byteArray[0] | 0x20);
            }
            return byteArray;
        }
    }

    /**
     * Shared by linear and cyclic record files. currentNumberOfRecords is kept for reading back
     * but is not part of the serialised bytes.
     */
    public static class RecordFileSettings extends EV3CFileSettings {
        final int recordSize;
        final int maxNumberOfRecords;
        final int currentNumberOfRecords;
        final byte numberOfAdditionalAccessConditions;
        final byte[] numberOfAdditionalAccessRights;

        RecordFileSettings(EV3FileType type, IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess, byte writeAccess, byte changeAccess,
                           int recordSize, int maxNumberOfRecords, int currentNumberOfRecords, byte numberOfAdditionalAccessConditions,
                           byte[] numberOfAdditionalAccessRights){
            super(type, commSett, fileNo, readAccess, writeAccess, changeAccess);
            this.recordSize = recordSize;
            this.maxNumberOfRecords = maxNumberOfRecords;
            this.currentNumberOfRecords = currentNumberOfRecords;
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
        }

        public int getCurrentNumberOfRecords() {
            return currentNumberOfRecords;
        }

        public int getMaxNumberOfRecords() {
            return maxNumberOfRecords;
        }

        public int getRecordSize() {
            return recordSize;
        }

        public byte getNumberOfAdditionalAccessConditions() {
            return numberOfAdditionalAccessConditions;
        }

        public byte[] getNumberOfAdditionalAccessRights() {
            return numberOfAdditionalAccessRights;
        }

        /**
         * After the base encoding come a 3-byte record size and a 3-byte maximum record count, so
         * a base of n bytes yields n + 6 bytes. Bit 0x80 of the first byte follows the same null
         * test on the additional rights as for data files.
         */
        public static byte[] toByteArray(RecordFileSettings decl) {
            byte[] byteArray = mUtility.append(new byte[][] {
                    EV3CFileSettings.toByteArray(decl),
                    mUtility.intToBytes(decl.recordSize, 3),
                    mUtility.intToBytes(decl.maxNumberOfRecords, 3),
            });
            if (decl.numberOfAdditionalAccessRights != null) {
                byteArray[0] = (byte) (byteArray[0] | 0x80);
            }
            return byteArray;
        }

    }

    public static class LinearRecordFileSettings extends RecordFileSettings {

        public LinearRecordFileSettings(IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess, byte writeAccess, byte changeAccess,
                                        int recordSize, int maxNumberOfRecords, int currentNumberOfRecords) {
            super(DESFireEV3File.EV3FileType.RecordLinear, commSett, fileNo, readAccess, writeAccess, changeAccess,
                    recordSize, maxNumberOfRecords, currentNumberOfRecords, (byte) 0, null);
        }

        public LinearRecordFileSettings(IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess, byte writeAccess, byte changeAccess,
                                        int recordSize, int maxNumberOfRecords, int currentNumberOfRecords,
                                        byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights) {
            super(DESFireEV3File.EV3FileType.RecordLinear, commSett, fileNo, readAccess, writeAccess, changeAccess, recordSize,
                    maxNumberOfRecords, currentNumberOfRecords, numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        /**
         * Takes a DESFireFile.RecordFileSettings and delegates to that class's encoder, not to
         * RecordFileSettings.toByteArray in this file. The record-size and additional-rights
         * handling above is therefore not used on this path.
         */
        public static byte[] toByteArray(DESFireFile.RecordFileSettings decl) {
            return DESFireFile.RecordFileSettings.toByteArray(decl);
        }

    }

    public static class CyclicRecordFileSettings extends RecordFileSettings {

        public CyclicRecordFileSettings(IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess, byte writeAccess, byte changeAccess,
                                        int recordSize, int maxNumberOfRecords, int currentNumberOfRecords) {
            super(EV3FileType.RecordCyclic, commSett, fileNo, readAccess, writeAccess, changeAccess, recordSize,
                    maxNumberOfRecords, currentNumberOfRecords, (byte) 0, null);
        }

        public CyclicRecordFileSettings(IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess, byte writeAccess, byte changeAccess,
                                        int recordSize, int maxNumberOfRecords, int currentNumberOfRecords,
                                        byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights) {
            super(EV3FileType.RecordCyclic, commSett, fileNo, readAccess, writeAccess, changeAccess, recordSize,
                    maxNumberOfRecords, currentNumberOfRecords, numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        /**
         * Delegates straight to this file's RecordFileSettings encoding; cyclic files add no bytes
         * or bits of their own.
         */
        public static byte[] toByteArray(RecordFileSettings decl) {
            return RecordFileSettings.toByteArray(decl);
        }

    }

    /**
     * Both constructors fix the type to EV3FileType.Value; the shorter one sets a count of 0 and
     * null additional rights.
     */
    public static class ValueFileSettings extends EV3CFileSettings {
        final int lowerLimit;
        final int upperLimit;
        final int initialValue;
        final boolean limitedCreditValueEnabled;
        final boolean getFreeValueEnabled;
        /**
         * The only mutable setting in this class; both constructors leave it false until the
         * setter is called.
         */
        boolean mifareClassicFileLevelSupport;
        final byte numberOfAdditionalAccessConditions;
        final byte[] numberOfAdditionalAccessRights;

        public ValueFileSettings(IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess, byte writeAccess, byte changeAccess,
                                 int lowerLimit, int upperLimit, int initialValue, boolean limitedCreditValueEnabled,
                                 boolean getFreeValueEnabled) {
            super(EV3FileType.Value, commSett, fileNo, readAccess, writeAccess, changeAccess);
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.limitedCreditValueEnabled = limitedCreditValueEnabled;
            this.initialValue = initialValue;
            this.getFreeValueEnabled = getFreeValueEnabled;
            this.numberOfAdditionalAccessConditions = 0;
            this.numberOfAdditionalAccessRights = null;
        }

        public ValueFileSettings(IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess, byte writeAccess, byte changeAccess,
                                 int lowerLimit, int upperLimit, int initialValue, boolean limitedCreditValueEnabled,
                                 boolean getFreeValueEnabled, byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights) {
            super(EV3FileType.Value, commSett, fileNo, readAccess, writeAccess, changeAccess);
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.limitedCreditValueEnabled = limitedCreditValueEnabled;
            this.initialValue = initialValue;
            this.getFreeValueEnabled = getFreeValueEnabled;
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
        }

        /**
         * The trailing option byte comes from two booleans: limited credit is 0x01 and free
         * get-value is 0x02, so both enabled give 0x03. It follows the lower limit, upper limit
         * and initial value, each 4 bytes, making the block the base encoding plus 13 bytes. The
         * first byte then gets 0x80 for additional rights and 0x20 for MIFARE Classic support;
         * value files have no SDM bit.
         */
        public static byte[] toByteArray(ValueFileSettings decl) {
            byte tmpSett = (byte) (decl.limitedCreditValueEnabled ? 1 : 0);
            if (decl.getFreeValueEnabled) {
                tmpSett |= 0x02;
            }
            byte[] byteArray = mUtility.append(new byte[][] {
                    EV3CFileSettings.toByteArray(decl),
                    mUtility.intToBytes(decl.lowerLimit, 4),
                    mUtility.intToBytes(decl.upperLimit, 4),
                    mUtility.intToBytes(decl.initialValue, 4),
                    new byte[] { tmpSett }
            });
            if (decl.numberOfAdditionalAccessRights != null) {
                byteArray[0] = (byte) (byteArray[0] | 0x80);
            }
            if (decl.mifareClassicFileLevelSupport) {
                byteArray[0] = (byte) (byteArray[0] | 0x20);
            }
            return byteArray;
        }

        public boolean isMifareClassicFileLevelSupportEnabled() {
            return mifareClassicFileLevelSupport;
        }

        public void setMifareClassicFileLevelSupport(boolean mifareClassicFileLevelSupport) {
            this.mifareClassicFileLevelSupport = mifareClassicFileLevelSupport;
        }

        public byte getNumberOfAdditionalAccessConditions() {
            return numberOfAdditionalAccessConditions;
        }

        public byte[] getNumberOfAdditionalAccessRights() {
            return numberOfAdditionalAccessRights;
        }

        public boolean isLimitedCreditValueEnabled() {
            return limitedCreditValueEnabled;
        }

        public boolean isGetFreeValueEnabled() {
            return getFreeValueEnabled;
        }

        public int getUpperLimit() {
            return upperLimit;
        }

        public int getLowerLimit() {
            return lowerLimit;
        }

        public int getInitialValue() {
            return initialValue;
        }
    }

    /**
     * Transaction MAC file settings. The key option, key and key version are serialised, while
     * isTMCLimitEnabled and tmcLimit are only held for the getters and setters.
     */
    public static class EV3CTransactionMacFileSettings extends EV3CFileSettings {
        byte[] mKey;
        byte mTmKeyOption;
        byte mTmKeyVersion;
        // encoded character data and multiplier used by decodeString
        private static char[] cipherData = {};
        private static long cipherMultiplier = -3510636605699340252L;
        private boolean isTMCLimitEnabled;
        private byte[] tmcLimit;

        public boolean isTMCLimitEnabled() {
            return isTMCLimitEnabled;
        }

        public void setTMCLimitEnabled(boolean isTMCLimitEnabled) {
            this.isTMCLimitEnabled = isTMCLimitEnabled;
        }

        public byte[] getTmcLimit() {
            return tmcLimit;
        }

        public void setTmcLimit(byte[] tmcLimit) {
            this.tmcLimit = tmcLimit;
        }

        /**
         * Keyless form: the key is an empty array, so toByteArray appends nothing between the
         * option byte and the version byte.
         */
        public EV3CTransactionMacFileSettings(IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess, byte writeAccess, byte changeAccess,
                                              byte tmKeyOption, byte tmKeyVersion) {
            super(EV3FileType.TransactionMac, commSett, fileNo, readAccess, writeAccess, changeAccess);
            mTmKeyOption = tmKeyOption;
            mTmKeyVersion = tmKeyVersion;
            mKey = new byte[]{};
        }

        /**
         * Keyed form: a null key is rejected with UsageException right after assignment, so
         * toByteArray never meets a null key from this constructor.
         */
        public EV3CTransactionMacFileSettings(IDESFireEV1.CommunicationType commSett, byte fileNo, byte readAccess, byte writeAccess, byte changeAccess,
                                              byte tmKeyOption, byte[] key, byte tmKeyVersion) {
            super(EV3FileType.TransactionMac, commSett, fileNo, readAccess, writeAccess, changeAccess);
            mTmKeyOption = tmKeyOption;
            mTmKeyVersion = tmKeyVersion;
            mKey = key;
            if (mKey == null) {
                throw new UsageException(decodeString(52, 0, (char) 51809).intern());
            }
        }

        /**
         * Accepts the base type but casts it, so any other settings class throws
         * ClassCastException. The output is the base encoding, then the key option byte, the key
         * bytes and the key version. A 16-byte key adds 18 bytes and the keyless form adds 2; no
         * option bits are ORed in. The utility is fetched directly from CustomModules rather than
         * through mUtility.
         */
        public static byte[] toByteArray(EV3CFileSettings decl) {
            EV3CTransactionMacFileSettings tm = (EV3CTransactionMacFileSettings) decl;
            byte[] byteArray = EV3FileSettings.toByteArray(decl);
            byte[] tempArray = CustomModules.getUtility().append(new byte[][] {
                    byteArray,
                    new byte[] { tm.mTmKeyOption }
                    });

            tempArray = CustomModules.getUtility().append(new byte[][] {
                    tempArray,
                    tm.mKey,
                    new byte[] { tm.mTmKeyVersion }
            });
            return tempArray;

        }

        // XOR-decodes length characters of cipherData starting at offset
        private static String decodeString(int length, int offset, char key) {
            String result;
            // The loop counter is the shared static CipherState.index, so the lock is held around
            // the whole loop. Without it, a concurrent caller could reset or advance the counter
            // mid-loop and corrupt both results.
            synchronized (CipherState.lock) {
                char[] chars = new char[length];
                // Reset before use, because the previous holder of the lock leaves the counter at
                // its own final length.
                CipherState.index = 0;
                while (CipherState.index < length) {
                    chars[CipherState.index] = (char) (cipherData[CipherState.index + offset]
                            ^ CipherState.index * cipherMultiplier ^ key);
                    CipherState.index++;
                }
                result = new String(chars);
            }
            return result;
        }

    }
}
