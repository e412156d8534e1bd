package com.charshuffle;

// State of the string obfuscator's decode helpers: plain fields that they share, no decoder.
public final class CharShuffle {
    public static final Object lock = new Object();
    public static int index;
    public static long counter;

    // Gives back the shape that its caller indexes, a four-char head and then the input; decodes nothing.
    public static char[] shuffle(long key, char[] input, int length) {
        char[] out = new char[input.length + 4];
        System.arraycopy(input, 0, out, 4, input.length);
        return out;
    }

    public static char[] scramble(long key, char[] input, int length) {
        return shuffle(key, input, length);
    }
}
