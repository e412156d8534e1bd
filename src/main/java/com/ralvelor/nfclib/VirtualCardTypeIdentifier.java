package com.ralvelor.nfclib;

/**
 * The virtual card type that a DESFire EV3 PICC configuration sets, with its byte.
 */
public enum VirtualCardTypeIdentifier {
    DESFire(0x00), Plus(0x01);

    private final byte value;

    VirtualCardTypeIdentifier(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }
}
