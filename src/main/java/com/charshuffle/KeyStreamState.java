package com.charshuffle;

// State of the string obfuscator's decode helpers: plain fields that they share, no decoder.
public final class KeyStreamState {
    public static final Object lock = new Object();
    public static int index, position;
    public static char carry, value;
}
