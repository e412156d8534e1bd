package com.ralvelor.nfclib.desfire;

/**
 * A command as it goes to the card.
 */
class CommandAPDU {
    byte[] getBytes() {
        return new byte[0];
    }
}
