package com.charshuffle;

// State of the string obfuscator's decode helpers: plain fields that they share, no decoder.
public final class StringTransformer {
    public static final Object LOCK = new Object();
    public static int index, shift;
    public static char current;
}
