/*
 * Byte-array helpers for card commands: concatenation, XOR, one-bit and one-byte shifts,
 * little-endian integer packing and hex text. The methods that return an array build a new one and
 * leave their inputs unchanged.
 */
package com.ralvelor.nfclib.utils;

import com.ralvelor.nfclib.interfaces.IUtility;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Byte helpers of the library. Numbers are least significant byte first, as DESFire sends them.
 */
public class Utilities implements IUtility {

    public static byte[] append(byte... bytes) {
        return bytes.clone();
    }

    @Override
    public byte[] append(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            // Null parts are skipped, so append(null, x) gives a copy of x.
            if (array != null)
                out.write(array, 0, array.length);
        }
        return out.toByteArray();
    }

    @Override
    public byte[] append(byte first, byte[] rest) {
        return append(new byte[] { first }, rest);
    }

    @Override
    public byte[] xor(byte[] first, byte[] second) {
        // The result takes its length from first; a shorter second array throws, and extra bytes
        // of a longer one are ignored.
        byte[] result = new byte[first.length];
        for (int i = 0; i < first.length; i++)
            result[i] = (byte) (first[i] ^ second[i]);
        return result;
    }

    @Override
    public byte[] shiftOneBitLeft(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Each byte takes the top bit of the byte after it, and the first byte's top bit is
            // dropped: {0x01, 0x80} becomes {0x03, 0x00}.
            int next = i + 1 < data.length ? (data[i + 1] & 0xFF) >>> 7 : 0;
            result[i] = (byte) ((data[i] << 1) | next);
        }
        return result;
    }

    /** The bytes rotated left by one byte, as the authentications send RndA and RndB. */
    @Override
    public byte[] rotateLeft(byte[] data) {
        // The copy runs one slot past the end, and that slot gets the first byte: {1, 2, 3}
        // becomes {2, 3, 1}. An empty array throws here.
        byte[] rotated = Arrays.copyOfRange(data, 1, data.length + 1);
        rotated[data.length - 1] = data[0];
        return rotated;
    }

    @Override
    public byte[] intToBytes(int value, int length) {
        byte[] result = new byte[length];
        // Least significant byte first; slots past the fourth stay zero, so intToBytes(0x1234, 3)
        // gives {0x34, 0x12, 0x00}.
        for (int i = 0; i < length && i < 4; i++)
            result[i] = (byte) (value >>> (8 * i));
        return result;
    }

    @Override
    public int bytesToInt(byte[] data) {
        int result = 0;
        // Reads at most the first four bytes, the last of them as the most significant: {0x34,
        // 0x12} gives 0x1234.
        for (int i = Math.min(data.length, 4) - 1; i >= 0; i--)
            result = (result << 8) | (data[i] & 0xFF);
        return result;
    }

    @Override
    public byte[] reverseBytes(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            result[i] = data[data.length - 1 - i];
        return result;
    }

    @Override
    public String byteToHexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        // Null gives an empty string.
        if (data != null)
            for (byte b : data)
                hex.append(String.format("%02X", b));
        return hex.toString();
    }

    @Override
    public String dumpBytes(byte[] data) {
        return byteToHexString(data);
    }
}
