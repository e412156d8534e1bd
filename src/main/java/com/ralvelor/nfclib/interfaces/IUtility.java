/*
 * Byte array helpers for joining, xor, shifts, rotation, int conversion and hex output.
 */
package com.ralvelor.nfclib.interfaces;

public interface IUtility {
    byte[] append(byte[]... arrays);

    byte[] append(byte first, byte[] rest);

    byte[] xor(byte[] first, byte[] second);

    byte[] shiftOneBitLeft(byte[] data);

    /**
     * The authentication code in PlusCardBase and UltralightCard rotates a random number left by
     * one byte with this.
     */
    byte[] rotateLeft(byte[] data);

    byte[] intToBytes(int value, int length);

    int bytesToInt(byte[] data);

    byte[] reverseBytes(byte[] data);

    String byteToHexString(byte[] data);

    String dumpBytes(byte[] data);
}
