package com.charshuffle.runtime;

// State of the string obfuscator's decode helpers: plain fields that they share, no decoder.
public final class ShuffleDecoderState {
    public static final Object lock = new Object();
    public static int index;
}
