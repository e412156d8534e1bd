/*
 * Builds the byte arrays used as the Information field of a Set Configuration command, each
 * starting with an option code followed by that option's payload. Some builders validate input
 * through ParameterValidator first; the rest pack booleans, enums and integers into fixed layouts.
 * Every builder updates the shared static counters opaqueSeed and opaqueCounter, and several pick
 * a branch from their parity, so the bytes produced can depend on which helpers ran earlier.
 * decodeString turns an encoded key plus the static character table into text while holding
 * CipherState.lock.
 */
package com.ralvelor.nfclib.desfire;

import com.charshuffle.cipher.CipherState;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.io.UnsupportedEncodingException;

public final class MFPSetConfigDataHelper {

    // Opaque counters that steer the control flow of the methods below.
    private static int opaqueCounter;
    /**
     * Every later update reduces its sum modulo 128, so both counters stay in 0..127 once set.
     */
    private static int opaqueSeed = 1;

    /**
     * decodeString copies its source characters from this array, so any start index and length in
     * an encoded key must fall inside it.
     */
    private static char[] encodedChars = {};
    /**
     * These constants serve both as option codes in byte 0 and as small payload values, such as 0
     * or 2, written at fixed offsets.
     */
    static final byte OPTION_1 = 1;
    static final byte OPTION_2 = 2;
    static final byte OPTION_3 = 3;
    static final byte OPTION_6 = 6;

    private static final byte OPTION_7 = 7;

    private static final byte OPTION_9 = 9;

    private static final byte OPTION_10 = 10;

    private static final byte OPTION_5 = 5;
    private static final byte OPTION_11 = 11;

    private static final byte OPTION_4 = 4;
    private static final byte OPTION_8 = 8;
    private static final byte OPTION_0 = 0;

    /**
     * To generate the Information data of the Set Configuration Command as per Option 0x0A.
     */
    public static byte[] generateFailedAuthenticationCounterConfig(boolean signatureSupport, int failedAuthentication, int permanentLock) {
        byte[] failedAuthenticationCounterData;
        byte[] permanentLockData;
        boolean signatureSupportFailedAuthentication = Boolean.FALSE;

        // With opaqueSeed at 1, step is 62, which is even, so the second branch runs and
        // opaqueCounter becomes 62.
        int step = opaqueSeed + 61;
        opaqueCounter = step % 128;
        if (step % 2 != 0) {
            ParameterValidator.validateSetFailedAuthenticationParams(signatureSupport ,failedAuthentication,permanentLock);
            failedAuthenticationCounterData = CustomModules.getUtility().intToBytes(failedAuthentication, 5);
            permanentLockData = CustomModules.getUtility().intToBytes(permanentLock, 4);
            if (signatureSupport){
                int next = opaqueCounter + 47;
                opaqueSeed = next % 128;
                signatureSupportFailedAuthentication=Boolean.TRUE;
            }
        }else{
            ParameterValidator.validateSetFailedAuthenticationParams(signatureSupport ,failedAuthentication, permanentLock);
            // A width of 2 matches the two bytes later copied from each array into Information at
            // offsets 2 and 4.
            failedAuthenticationCounterData = CustomModules.getUtility().intToBytes(failedAuthentication, 2);
            permanentLockData = CustomModules.getUtility().intToBytes(permanentLock, 2);
            if (signatureSupport){
                int next = opaqueCounter + 47;
                opaqueSeed = next % 128;
                signatureSupportFailedAuthentication = Boolean.TRUE;
            }
        }
        // The flag is true only when signatureSupport was true, so this byte is 1 or 0.
        byte signatureFailedAuthentication = (byte)(signatureSupportFailedAuthentication ? 1:0);

        // Layout: [0x0A, signature flag, failed-authentication counter (2 bytes), permanent-lock
        // value (2 bytes)], six bytes in total.
        byte[] Information = new byte[6];
        Information[0] = OPTION_10;
        Information[1] = (byte) signatureFailedAuthentication;
        System.arraycopy(failedAuthenticationCounterData, 0, Information, 2, 2);
        System.arraycopy(permanentLockData, 0, Information, 4, 2);
        return Information;

    }

    /**
     * To generate the Information data of the Set Configuration Command as per Option 0x09.
     */

    public static byte[] generateSetConfigDataForValueFile(ValueFileConfigurationStructure valueDataFileConfig) {

        // Validation runs before any field is read or converted.
        ParameterValidator.validateSetValueConfigParams(valueDataFileConfig);

        int fileNo = (valueDataFileConfig.getFileNumber());
        // The narrowing cast keeps only the low 8 bits, so file number 260 becomes 4.
        byte fileNumber = (byte)fileNo;

        byte lowerlimit[] = (CustomModules.getUtility().intToBytes(
                valueDataFileConfig.getLowerLimit(), 4));
        byte upperlimit[] =  (CustomModules.getUtility().intToBytes(
                valueDataFileConfig.getUpperLimit(), 4));
        byte value[] = (CustomModules.getUtility().intToBytes((valueDataFileConfig
                .getValue()),4));

        boolean freeAccessVerification = valueDataFileConfig.isSetFreeAccessToGetValueCommand();
        boolean limitedCredit = valueDataFileConfig.isEnableLimitedCreditCommand();

        int option;
        byte optionVariable;

        byte[] InformationData =null;

        // The option byte encodes the two flags as bits: limited credit alone gives 1, free access
        // alone gives 2, both give 3 and neither gives 0.
        if(!freeAccessVerification) {

            if (!limitedCredit) {
                option = OPTION_0;
            }else {
                int step = opaqueSeed + 39;
                opaqueCounter = step % 128;
                option = OPTION_1;
            }
        }else {
            if (!limitedCredit) {
                int step = opaqueSeed + 79;
                opaqueCounter = step % 128;
                option = OPTION_2;

            }else {

                option = OPTION_3;

            }
        }

        optionVariable = (byte)option;

        // Layout: [0x09, file number, lower limit (4), upper limit (4), value (4), option], which
        // is 15 bytes.
        InformationData = new byte[15];
        InformationData[0] = OPTION_9;
        InformationData[1] = fileNumber;
        System.arraycopy(lowerlimit, 0, InformationData, 2, 4);
        System.arraycopy(upperlimit, 0, InformationData, 6, 4);
        System.arraycopy(value, 0, InformationData, 10, 4);
        InformationData[14] = optionVariable;
        return InformationData;
    }

    /**
     * To generate the Information data of the Set Configuration Command as per Option 0x00.
     */

    public static byte[] generatePICCConfiguration(
            boolean randomIDEnabled, MFPCard.RandomIDType type)
            throws UnsupportedEncodingException {
        byte[] InformationData;
        byte piccConfiguration = 0;

        // When random ID is disabled the type is ignored, piccConfiguration stays 0, and the
        // result is {0x00, 0x00}.
        if (randomIDEnabled) {

            // A null type must be rejected here, because a Java switch on a null enum throws
            // NullPointerException.
            if (type == null) {
                throw new UsageException(
                        decodeString(true, new int[]{}, "")
                                    .intern());

            }
            int step = opaqueCounter + 19;
            opaqueSeed = step % 128;
            // LegacyRandomID gives 0x22 and ISOCompliantRandomID gives 0x02; any other value
            // leaves the byte at 0.
            switch (type) {
                case LegacyRandomID: {
                    piccConfiguration = 0x22;
                    int next = opaqueSeed + 3;
                    opaqueCounter = next % 128;
                    break;
                }
                case ISOCompliantRandomID:
                    piccConfiguration = 0x02;
                    break;
                default:
                    break;
            }
        }
        InformationData = new byte[] { OPTION_0,
                piccConfiguration };
        int step = opaqueCounter + 17;
        opaqueSeed = step % 128;
        return InformationData;
    }

    /**
     * To generate the Information data of the Set Configuration Command as per Option 0x04.
     */
    public static byte[] generateSecureMessagingConfig(boolean transactionIdVerification) {
        byte[] InformationData=null;

        int step = opaqueSeed + 107;
        opaqueCounter = step % 128;
        // Comparing with Boolean.TRUE unboxes it, so this branch runs exactly when
        // transactionIdVerification is false, giving {0, 0}; otherwise the data is {0, 4}.
        if(transactionIdVerification!=Boolean.TRUE) {
            InformationData = new byte[] { OPTION_0, OPTION_0 };
            int next = opaqueCounter + 83;
            opaqueSeed = next % 128;
        } else {
            InformationData = new byte[] { OPTION_0, OPTION_4 };
        }
        // The option code 0x04 is passed to the utility's append together with the two data bytes;
        // that method sets their order.
        byte[] secureMessagingData = CustomModules.getUtility()
                .append(OPTION_4, InformationData);

        return secureMessagingData;

    }

    /**
     * To generate the Information data of the Set Configuration Command as per Option 0x05.
     */
    public static byte[] generateCapabilityDataConfig(boolean ATSAttributeVerification, byte[] ATSAttribute) {
        byte[] InformationData;

        // With opaqueSeed at 1, step is 70, which is even, so the 11-byte layout beginning with
        // 0x05 is chosen.
        int step = opaqueSeed + 69;
        opaqueCounter = step % 128;
        if(step % 2 != 0){
            InformationData = new byte[9];
            InformationData[0] = OPTION_0;
            InformationData[1] = OPTION_2;
            if (ATSAttributeVerification) {
                InformationData[5] = OPTION_2;
            }
        }else{

            InformationData = new byte[11];
            InformationData[0] = OPTION_5;

            // The ATS flag sets only index 5, to 0x02; the remaining bytes keep Java's default
            // zero.
            if (ATSAttributeVerification) {
                InformationData[5] = OPTION_2;
            }
        }

        // ATSAttribute must hold at least two bytes; its first two are written at indexes 9 and
        // 10.
        InformationData[9] = ATSAttribute[0];
        InformationData[10] = ATSAttribute[1];

        int next = opaqueCounter + 67;
        opaqueSeed = next % 128;
        if (next % 2 == 0) {
            // Dereferences null on purpose, raising a NullPointerException.
            ((MFPSetConfigDataHelper) null).superHashCode();
        }
        return InformationData;
    }

    /**
     * To generate the Information data of the Set Configuration Command as per Option 0x07.
     */

    public static byte[] generateTagTamperConfigData(boolean secondRegisterRequired, byte tagRegistry) {

        int step = opaqueSeed + 5;
        opaqueCounter = step % 128;
        // Layout: [0x07, 0x01 if a second register is required or else 0x00, tagRegistry].
        byte[] InformationData = new byte[3];
        InformationData[0] = OPTION_7;
        if (secondRegisterRequired) {
            InformationData[1] = OPTION_1;
            int next = opaqueSeed + 67;
            opaqueCounter = next % 128;
        }
        InformationData[2] = tagRegistry;
        return InformationData;
    }

    /**
     * To generate the Information data of the Set Configuration Command as per Option 0x0B.
     */

    public static byte[] generateHardwareConfigData(MFPCard.HardwareOption hOpt) {

        byte setOption = 0x00;
        // With opaqueSeed at 1, step is 16, which is even, so only StrongBackModulation yields
        // 0x01. In the odd branch setOption becomes 0x01 for any option. A null hOpt makes either
        // switch throw NullPointerException.
        int step = opaqueSeed + 15;
        opaqueCounter = step % 128;
        if (step % 2 == 0)
        {
            switch (hOpt) {
                case StrongBackModulation: {
                    int next = opaqueCounter + 85;
                    opaqueSeed = next % 128;
                    setOption = 0x01;
                    break;
                }
                default:
                    break;
            }
        }
        else
        {
            switch (hOpt) {
                case StrongBackModulation: {
                    int next = opaqueCounter + 85;
                    opaqueSeed = next % 128;
                    break;
                }
                default:
                    break;
            }
            setOption = 0x01;
        }

        // The result is always two bytes: option 0x0B and the chosen setting.
        return new byte[] { OPTION_11, setOption };
    }

    /**
     * To generate the Information data of the Set Configuration Command as per Option 0x08.
     */

    public static byte[] generateSetConfigDataForRenameFile(FileRenamingConfigurationStructure config)
            throws UnsupportedEncodingException {

        byte[] InformationData;

        ParameterValidator.validateFileRenamingConfiguration(config);
        boolean secondFileNumberValidation = false;

        // A second-file new number of -1 means no second file is renamed.
        if (config.getSecondFileNewNumber() != -1) {
            secondFileNumberValidation = true;
        }
        boolean ParamCount2;

        // New IDs are treated as present if either file supplies one, so both ID slots are laid
        // out together.
        if (config.getFirstFileNewID() == null) {
            int step = opaqueSeed + 27;
            opaqueCounter = step % 128;
            ParamCount2 = config.getSecondFileNewID() != null;
        } else {
            ParamCount2 = true;
        }

        int fileNumberByteCount;
        byte fileNumberByte;

        // Bit 0x01 of the flag byte marks IDs present. The base count is 2 (old and new number) or
        // 4 (those plus a 2-byte ID).
        if (ParamCount2) {
            fileNumberByte = 0x01; // File ID is Present
            fileNumberByteCount = 4;
        } else {
            fileNumberByte = 0x00;
            fileNumberByteCount = 2;
        }

        // The second file adds bit 0x02 or 0x04, chosen by the parity of step, and adds 2 more
        // bytes, or 4 or 5 when IDs are present.
        if (secondFileNumberValidation) {
            int step = opaqueCounter + 123;
            opaqueSeed = step % 128;
            if (step % 2 == 0) {
                fileNumberByte |= 0x04;
            } else {
                fileNumberByte |= 0x02;
            }
            int secondFileByteCount;
            if (!ParamCount2) {
                secondFileByteCount = 2;
            } else {
                int next = opaqueCounter + 29;
                opaqueSeed = next % 128;
                secondFileByteCount = next % 2 == 0 ? 5 : 4;
            }
            fileNumberByteCount += secondFileByteCount;
        }

        // Writes a decoded text followed by the computed byte count to standard output.
        System.out.println(decodeString(false, new int[]{}, "")
                .intern() + fileNumberByteCount);

        // The two extra bytes hold the option code and the flag byte. For example, with no IDs and
        // a second file the count is 2 + 2 = 4, giving six bytes: [0x08, flags, old1, new1, old2,
        // new2].
        InformationData = new byte[fileNumberByteCount + 2];
        InformationData[0] = OPTION_8;
        InformationData[1] = fileNumberByte;
        InformationData[2] = config.getFirstFileOldNumber();
        InformationData[3] = config.getFirstFileNewNumber();

        int updatedCount = 4;

        if (ParamCount2) {
            int step = opaqueSeed + 81;
            opaqueCounter = step % 128;
            if (step % 2 != 0) {
                byte[] reversedFirstID = CustomModules.getUtility().reverseBytes(config.getFirstFileNewID());
                System.arraycopy(reversedFirstID, 0, InformationData, 2,3);
                updatedCount = 92;
            } else {
                byte[] reversedFirstID = CustomModules.getUtility().reverseBytes(config.getFirstFileNewID());
                // In this branch the reversed first ID fills offsets 4 and 5, so the second file's
                // numbers start at offset 6 and its reversed ID goes to 8 and 9.
                System.arraycopy(reversedFirstID, 0, InformationData, 4, 2);
                updatedCount = 6;
            }
        } else {
            int step = opaqueSeed + 39;
            opaqueCounter = step % 128;
        }


        if (secondFileNumberValidation) {
            int step = opaqueSeed + 49;
            opaqueCounter = step % 128;
            // updatedCount holds the next free offset after the first file's fields: 4 without
            // IDs, or 6 after the ID branch above.
            InformationData[updatedCount] = config.getSecondFileOldNumber();
            InformationData[updatedCount + 1] = config.getSecondFileNewNumber();

            if (ParamCount2) {
                byte[] reverseID = CustomModules.getUtility().reverseBytes(
                        config.getSecondFileNewID());
                System.arraycopy(reverseID, 0, InformationData,
                        8, 2);
            }
        }

        return InformationData;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decodeString(boolean salsa, int encodedKey[], String m) throws UnsupportedEncodingException {

        // The result is built in stages on a slice of encodedChars: an optional running-difference
        // pass driven by the bytes of m, a rotation, an optional reversal and a subtraction of the
        // offset.
        byte[] message = null;

        if( m != null ) {
            message = m.getBytes("");
        }
        String dataToString = "";
        // CipherState.index is a shared static loop counter, so the whole transform holds this
        // lock to keep concurrent calls from corrupting it.
        synchronized (CipherState.lock) {
            // encodedKey must have at least four entries: start index in encodedChars, length,
            // character offset and rotation amount.
            final int index = encodedKey[0];
            final int m_length = encodedKey[1];
            int offset = encodedKey[2];
            final int key = encodedKey[3];
            final char[] chars = encodedChars;
            char[] m_text = new char[m_length];
            System.arraycopy( chars, index, m_text, 0, m_length );
            if( message != null ) {
                char[] bytes = new char[m_length];
                CipherState.index = 0;
                char j = 0;

                while (CipherState.index < m_length) {
                    if (message[CipherState.index] == 1) {
                        // Each character is doubled, plus 1 when the matching message byte is 1,
                        // minus the previous output character. For example, 3 with flag 1 and
                        // previous 0 gives 7.
                        bytes[CipherState.index] = (char) ((((int) m_text[CipherState.index] << 1) + 1) - j);
                    } else
                        bytes[CipherState.index] = (char) (((int) m_text[CipherState.index] << 1) - j);
                    j = bytes[CipherState.index];

                    ++CipherState.index;

                }

                m_text = bytes;
            }
            // Rotates left by key positions. With length 5 and key 2, the characters at 0..1 move
            // to 3..4 and those at 2..4 move to 0..2.
            if( key > 0 ) {
                char[] tempText = new char[m_length];
                System.arraycopy(m_text, 0, tempText, 0, m_length );

                int currentIndex0 = m_length - key;
                System.arraycopy(tempText, 0, m_text, currentIndex0, key );
                System.arraycopy(tempText, key, m_text, 0, currentIndex0 );

            }
            if (salsa) {
                char[] tempText = new char[m_length];
                CipherState.index = 0;

                while (CipherState.index < m_length) {
                    // Reverses the text, so index 0 takes the last character.
                    tempText[CipherState.index] = m_text[(m_length - CipherState.index) - 1];
                    ++CipherState.index;

                }

                m_text = tempText;

            }
            if( offset > 0 ) {
                CipherState.index = 0;

                while (CipherState.index < m_length) {
                    // The offset is read again from encodedKey[2]; it has the same value as
                    // offset, so every character is lowered by that amount.
                    m_text[CipherState.index] = (char) (m_text[CipherState.index] - encodedKey[2]);
                    ++CipherState.index;

                }
            }
            dataToString = new String(m_text);
        }
        return dataToString;
    }

    /**
     * Returns the hash code inherited from Object.
     */
    private int superHashCode() {
        return super.hashCode();
    }

}
