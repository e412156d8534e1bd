/*
 * Parses a raw file-settings reply into an NTag413DNAFileSettings object. The fixed part is at
 * least seven bytes: byte 0 is the file type, byte 1 holds the SDM flag and the communication
 * mode, bytes 2 and 3 are access-right nibbles, and bytes 4 to 6 are the file size. When SDM is
 * set and more bytes follow, it reads the SDM options and SDM access rights. After those come
 * optional 3-byte offsets, whose presence depends on the flags just parsed, so the parse order
 * must match the byte order.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

/**
 * Helper class to create object of {@link NTag413DNAFileSettings}.
 * this class will parse {@link NTag413DNAFileSettings} file specific information.
 */
class NTag413DNAFileSettingHelper {

    private final byte[] mSettingData;

    NTag413DNAFileSettingHelper(byte[] fileSettings) {
        mSettingData = fileSettings;
    }

    NTag413DNAFileSettings create() {
        byte[] fileSetting = mSettingData;
        // Null or fewer than seven bytes yields null instead of a settings object.
        if(fileSetting == null || fileSetting.length < 7)
            return null;
        INTag413DNA.FileType fileType;
        boolean isSDM;
        INTag413DNA.CommunicationMode commSettings;
        // Only 0x00 is recognised as StandardData; any other value becomes UNKNOWN.
        if(mSettingData[0] == 0x00)
            fileType = INTag413DNA.FileType.StandardData;
        else
            fileType = INTag413DNA.FileType.UNKNOWN;

        if((byte)(mSettingData[1] & 0x40) == 0x40)
            isSDM = true;
        else
            isSDM = false;

        commSettings = populateCommunicationMode();
        // Nibbles are passed in the order byte 3 high, byte 3 low, byte 2 high, byte 2 low;
        // byte3=0x12 and byte2=0x34 give 1, 2, 3, 4.
        NTag413DNAFileSettings settings = NTag413DNAFileSettings.getInstance(
                isSDM,
                (byte)((mSettingData[3] & 0xF0) >> 4),
                (byte)(mSettingData[3] & 0x0F),
                (byte)((mSettingData[2] & 0xF0) >> 4),
                (byte)(mSettingData[2] & 0x0F),
                commSettings);
        settings.setFileType(fileType);
        // Set the File Size
        byte[] fileSize = Arrays.copyOfRange(mSettingData, 4, (4+3));
        settings.setFileSize(CustomModules.getUtility().bytesToInt(fileSize));

        // SDM fields are parsed only when bit 0x40 of byte 1 is set and the data goes past the
        // fixed seven bytes.
        if(mSettingData.length > 7 && isSDM) {
            // Options and SDM access rights must be stored first, because the checks below read
            // the flags they set.
            populateSDMOption(mSettingData[7], settings);
            int indexOffSet = 8;
            // indexOffSet tracks the read position, and each optional field present moves it by 3.
            // With both mirroring flags set, the UID offset is at bytes 10–12, the counter offset
            // at 13–15, the MAC input at 16–18 and the MAC at 19–21.
            populateSDMAccessRights(Arrays.copyOfRange(mSettingData, indexOffSet, indexOffSet+2), settings);
            indexOffSet+=2;
            if(settings.isEnableVCUIDMirroring() && settings.isPICCDataMirroringEnable()) {
                // copyOfRange pads with zeros when the data ends inside a field, and throws when
                // the start is past the end.
                populateUIDOffset(Arrays.copyOfRange(mSettingData, indexOffSet, (indexOffSet)+3), settings);
                indexOffSet+=3;
            }

            if(settings.isEnableReadNfcCounter() && settings.isPICCDataMirroringEnable()) {
                populateNfcCounterOffset(Arrays.copyOfRange(mSettingData, indexOffSet, (indexOffSet)+3), settings);
                indexOffSet+=3;
            }

            // A file-read key nibble of 0x0F means the two MAC offsets are absent.
            if(settings.getEnableSDMFileReadWithKey() != 0x0F) {
                populateMacInputOffset(Arrays.copyOfRange(mSettingData, indexOffSet, (indexOffSet)+3), settings);
                indexOffSet+=3;
                populateMacOffset(Arrays.copyOfRange(mSettingData, indexOffSet, (indexOffSet)+3), settings);
            }

        }
        return settings;
    }

    private INTag413DNA.CommunicationMode populateCommunicationMode() {
        INTag413DNA.CommunicationMode commModeSettings;
        // The low nibble maps 0 to Plain, 1 to MACed and 3 to FULL; 2 and any other value fall
        // back to Plain.
        switch ((byte)(mSettingData[1] & 0x0F)) {
            case 0x00: {
                commModeSettings = INTag413DNA.CommunicationMode.Plain;
                break;
            }
            case 0x01:
            {
                commModeSettings = INTag413DNA.CommunicationMode.MACed;
                break;
            }
            case 0x03: {
                commModeSettings = INTag413DNA.CommunicationMode.FULL;
                break;
            }
            default: {
                commModeSettings = INTag413DNA.CommunicationMode.Plain;
                break;
            }
        }
        return commModeSettings;
    }

    /**
     * Each populate helper converts a 3-byte slice with bytesToInt and stores the result in the
     * matching setter.
     */
    private void populateMacOffset(byte[] macOffset, NTag413DNAFileSettings settings) {
        settings.setMacOffset(CustomModules.getUtility().bytesToInt(macOffset));
    }

    private void populateMacInputOffset(byte[] macInputOffset, NTag413DNAFileSettings settings) {
        settings.setMacInputOffset(CustomModules.getUtility().bytesToInt(macInputOffset));
    }

    private void populateNfcCounterOffset(byte[] nfcCtnOffset, NTag413DNAFileSettings settings) {
        settings.setNfcCtrOffset(CustomModules.getUtility().bytesToInt(nfcCtnOffset));
    }

    private void populateUIDOffset(byte[] uidOffset, NTag413DNAFileSettings settings) {
        settings.setUIDOffset(CustomModules.getUtility().bytesToInt(uidOffset));
    }

    private void populateSDMAccessRights(byte[] accessRights, NTag413DNAFileSettings settings) {
        boolean piccEnableDataMirroring;
        byte enableSDMFileReadWithKey;
        byte enableSDMCounterReadWithKey;
        // Mirroring is enabled only when the high nibble of the second byte is exactly 0xE; 0xE3
        // gives true with read key 3.
        if((accessRights[1] & 0xF0) == 0xE0)
            piccEnableDataMirroring = true;
        else
            piccEnableDataMirroring = false;

        enableSDMFileReadWithKey = (byte) (accessRights[1] & 0x0F);
        enableSDMCounterReadWithKey = (byte) (accessRights[0] & 0x0F);
        settings.enablePICCDataMirroring(piccEnableDataMirroring);
        settings.enableSDMCounterReadWithKey(enableSDMCounterReadWithKey);
        settings.enableSDMFileReadWithKey(enableSDMFileReadWithKey);
    }

    private void populateSDMOption(byte sdmOption, NTag413DNAFileSettings settings) {
        boolean enableVCUIDMirroring;
        boolean enableReadNfcCounter;

        // Bit 7 enables UID mirroring and bit 6 enables the read counter; 0xC1 sets both.
        if((sdmOption & 0x80) == 0x80)
            enableVCUIDMirroring = true;
        else
            enableVCUIDMirroring = false;

        if((sdmOption & 0x40) == 0x40)
            enableReadNfcCounter = true;
        else
            enableReadNfcCounter = false;

        settings.enableVCUIDMirroring(enableVCUIDMirroring);
        settings.enableReadNfcCounter(enableReadNfcCounter);
    }
}
