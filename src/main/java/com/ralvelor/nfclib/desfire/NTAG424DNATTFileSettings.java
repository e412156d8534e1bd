package com.ralvelor.nfclib.desfire;

/**
 * An NTAG 424 DNA TagTamper file's settings, as the read and the file counters need them.
 */
class NTAG424DNATTFileSettings extends MFPDESFireFile.FileSettings {
    private final byte[] sdmAccessRights;

    NTAG424DNATTFileSettings(MFPCard.CommunicationMode communicationMode, byte[] sdmAccessRights) {
        super(communicationMode);
        this.sdmAccessRights = sdmAccessRights;
    }

    byte[] getSdmAccessRights() {
        return sdmAccessRights;
    }
}
