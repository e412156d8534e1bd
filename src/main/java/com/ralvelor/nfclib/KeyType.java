package com.ralvelor.nfclib;

/**
 * DESFire key types, as bits 7-6 of the key settings byte give them.
 */
public enum KeyType {
    TWO_KEY_THREEDES, THREE_KEY_THREEDES, AES128
}
