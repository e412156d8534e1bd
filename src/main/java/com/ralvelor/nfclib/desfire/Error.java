package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.PICCException;

/**
 * Checks the status word of a wrapped command: 9100 and 9000 are success.
 */
class Error {
    static void checkForISO7816Error(int responseCode) {
        if (responseCode != 0x9100 && responseCode != 0x9000)
            throw new PICCException(String.format("Card answered %04X", responseCode));
    }
}
