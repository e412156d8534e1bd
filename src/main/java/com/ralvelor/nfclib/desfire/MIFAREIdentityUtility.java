/*
 * Lazily creates a shared instance on the first getInstance call; it wraps FCI bytes in
 * IdentityFCIInfoForC1Type objects.
 */
package com.ralvelor.nfclib.desfire;

class MIFAREIdentityUtility {
    private static MIFAREIdentityUtility instance;

    static MIFAREIdentityUtility getInstance() {
        if (instance == null)
            instance = new MIFAREIdentityUtility();
        return instance;
    }

    IdentityFCIInfoForC1Type getFCIInfoObjectForC1Type(byte[] fci) {
        return new IdentityFCIInfoForC1Type(fci);
    }
}
