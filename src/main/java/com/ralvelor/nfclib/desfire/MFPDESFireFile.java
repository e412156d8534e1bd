package com.ralvelor.nfclib.desfire;

/**
 * A MIFARE Prime file's settings, as a read needs them.
 */
class MFPDESFireFile {
    static class FileSettings {
        final MFPCard.CommunicationMode communicationMode;

        FileSettings(MFPCard.CommunicationMode communicationMode) {
            this.communicationMode = communicationMode;
        }

        MFPCard.CommunicationMode getCommunicationMode() {
            return communicationMode;
        }
    }
}
