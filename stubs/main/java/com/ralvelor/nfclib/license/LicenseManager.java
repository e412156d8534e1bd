// Stand-in for the library's licence server, answering as it would for a key that nobody holds:
// every check refuses. No key is made anywhere.
package com.ralvelor.nfclib.license;

public final class LicenseManager {
    private LicenseManager() {
    }

    public static boolean isLicenseValid() {
        return false;
    }

    public static boolean isDESFireEV1Allowed() {
        return false;
    }

    public static boolean isDESFireEV2Allowed() {
        return false;
    }

    public static boolean isNtagAllowed() {
        return false;
    }
}
