package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when the library was called with arguments or in a state that it does not accept.
 */
public class UsageException extends NxpNfcLibException {
    public UsageException(String message) {
        super(message);
    }
}
