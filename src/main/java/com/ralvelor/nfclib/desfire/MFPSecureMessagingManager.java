package com.ralvelor.nfclib.desfire;

/**
 * Whether a MIFARE Prime session is authenticated; nothing in the program authenticates one.
 */
class MFPSecureMessagingManager {
    private static final MFPSecureMessagingManager ins = new MFPSecureMessagingManager();

    static MFPSecureMessagingManager getIns() {
        return ins;
    }

    boolean isAuthenticated() {
        return false;
    }
}
