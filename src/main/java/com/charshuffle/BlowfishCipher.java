package com.charshuffle;

// State of the string obfuscator's decode helpers: plain fields that they share, no decoder.
public final class BlowfishCipher {
    public static final Object lock = new Object();
    public static int index, blockIndex, left, right;

    // A round gives back its input: the key schedule is not part of the program.
    public static int feistel(int half) {
        return half;
    }

    public static int roundFunction(int half) {
        return half;
    }

    public static void cipherBlock(int[] key) {
    }

    public static void processBlock(int[] key) {
    }
}
