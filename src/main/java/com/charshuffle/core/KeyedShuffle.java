package com.charshuffle.core;

// State of the string obfuscator's decode helpers: plain fields that they share, no decoder.
public final class KeyedShuffle {
    public static final Object lock = new Object();
    public static int index;
    public static long offset;

    // Gives back the shape that its caller indexes, a four-char head and then the input; decodes nothing.
    public static char[] init(long key, char[] input, int length) {
        return com.charshuffle.CharShuffle.shuffle(key, input, length);
    }
}
