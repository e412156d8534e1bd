package com.stringdecoder.support;

// State of the string obfuscator's decode helpers: plain fields that they share, no decoder.
public final class DecoderState {
    public static final Object LOCK = new Object();
    public static int index, position, rotation;
    public static char current, previous;
}
