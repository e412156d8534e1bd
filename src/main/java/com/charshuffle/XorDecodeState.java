package com.charshuffle;

// State of the string obfuscator's decode helpers: plain fields that they share, no decoder.
public final class XorDecodeState {
    public static final Object lock = new Object();
    public static final Object decryptLock = new Object();
    public static int index, key, decryptIndex, decryptKey;
}
