package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when the card answered with an error status.
 */
public class PICCException extends NxpNfcLibException {
    public PICCException(String message) {
        super(message);
    }
}
