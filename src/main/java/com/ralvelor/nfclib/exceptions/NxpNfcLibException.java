package com.ralvelor.nfclib.exceptions;

/**
 * Base of the library's exceptions: a card, protocol or usage error.
 */
public class NxpNfcLibException extends RuntimeException {
    public NxpNfcLibException(String message) {
        super(message);
    }

    public NxpNfcLibException(String message, Throwable cause) {
        super(message, cause);
    }
}
