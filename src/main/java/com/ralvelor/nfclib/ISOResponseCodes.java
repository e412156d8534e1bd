/*
 * Maps a native status byte to its name; a byte that is not listed gives null from get.
 */
package com.ralvelor.nfclib;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the status bytes that a card answers natively.
 */
class ISOResponseCodes {
    /**
     * The keys are boxed Byte, so a lookup must pass a byte: get(0x9D) boxes an Integer and
     * misses.
     */
    static final Map<Byte, String> sNativeRespStatus = new HashMap<>();

    static {
        sNativeRespStatus.put((byte) 0x00, "OPERATION_OK");
        sNativeRespStatus.put((byte) 0x1E, "INTEGRITY_ERROR");
        sNativeRespStatus.put((byte) 0x7E, "LENGTH_ERROR");
        sNativeRespStatus.put((byte) 0x9D, "PERMISSION_DENIED");
        sNativeRespStatus.put((byte) 0x9E, "PARAMETER_ERROR");
        sNativeRespStatus.put((byte) 0xAE, "AUTHENTICATION_ERROR");
        sNativeRespStatus.put((byte) 0x6A, "FILE_NOT_FOUND");
    }
}
