package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when the operation is not supported by this object.
 */
public class NotSupportedException extends NxpNfcLibException {
    public NotSupportedException(String message) {
        super(message);
    }
}
