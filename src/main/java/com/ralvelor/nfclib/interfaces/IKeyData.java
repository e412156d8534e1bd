package com.ralvelor.nfclib.interfaces;

/**
 * A key handed to the library's crypto; KeyData holds it.
 */
public interface IKeyData {
}
