package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when a cryptographic operation failed.
 */
public class SecurityException extends NxpNfcLibException {
    public SecurityException(String message) {
        super(message);
    }
}
