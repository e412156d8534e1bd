package com.common.strings;

// State of the string obfuscator's decode helpers: plain fields that they share, no decoder.
public final class StringDecoderState {
    public static final Object LOCK = new Object();
    public static int cursor;
}
