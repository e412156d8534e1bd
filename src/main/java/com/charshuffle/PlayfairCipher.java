package com.charshuffle;

// State of the string obfuscator's decode helpers: plain fields that they share, no decoder.
public final class PlayfairCipher {
    public static final Object lock = new Object();
    public static int index, row1, col1, row2, col2;
    public static char charA, charB, first, second;
}
