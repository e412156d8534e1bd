/*
 * Splits a raw card answer into its data and its two-byte status word, which are then read through
 * the getters.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

/**
 * A card's answer: the data, then the two status bytes.
 */
class ResponseAPDU {
    private final byte[] data;
    private final int responseCode;

    private ResponseAPDU(byte[] data, int responseCode) {
        this.data = data;
        this.responseCode = responseCode;
    }

    static ResponseAPDU parse(byte[] response) {
        // A null answer, or one shorter than two bytes, gives empty data and code 0 rather than an
        // exception.
        if (response == null || response.length < 2)
            return new ResponseAPDU(new byte[0], 0);
        int n = response.length;
        // Each status byte is masked so it does not sign-extend: {0x01, 0x91, 0x00} gives data
        // {0x01} and code 0x9100.
        return new ResponseAPDU(Arrays.copyOf(response, n - 2), ((response[n - 2] & 0xFF) << 8) | (response[n - 1] & 0xFF));
    }

    int getResponseCode() {
        return responseCode;
    }

    byte[] getResponseData() {
        return data;
    }

    @Override
    public String toString() {
        return String.format("%04X", responseCode);
    }
}
