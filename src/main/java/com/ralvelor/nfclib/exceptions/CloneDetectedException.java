package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when the card is taken for a clone.
 */
public class CloneDetectedException extends NxpNfcLibException {
    public CloneDetectedException(String message) {
        super(message);
    }
}
