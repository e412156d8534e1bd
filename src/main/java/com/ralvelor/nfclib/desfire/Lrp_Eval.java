package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Leakage Resilient Primitive: sixteen secret plaintexts and the updated keys, both derived
 * from the key with AES, and the evaluation that walks the plaintexts by the nibbles of an input.
 */
class Lrp_Eval {
    private static final byte[] UPPER = filled((byte) 0x55);
    private static final byte[] LOWER = filled((byte) 0xAA);
    private final byte[] key;
    private final byte[][] plaintexts = new byte[16][];
    private byte[][] updatedKeys;
    private byte[] current;

    Lrp_Eval(byte[] key) {
        this.key = key;
    }

    private static byte[] filled(byte value) {
        byte[] block = new byte[16];
        Arrays.fill(block, value);
        return block;
    }

    /**
     * The sixteen plaintexts, and the updated keys up to the given index.
     */
    void generateSecretPlaintexts(int keyIndex) {
        byte[] h = aesOperation(key, UPPER, true);
        for (int i = 0; i < 16; i++) {
            plaintexts[i] = aesOperation(h, LOWER, true);
            h = aesOperation(h, UPPER, true);
        }
        updatedKeys = new byte[keyIndex + 1][];
        h = aesOperation(key, LOWER, true);
        for (int i = 0; i <= keyIndex; i++) {
            updatedKeys[i] = aesOperation(h, LOWER, true);
            h = aesOperation(h, UPPER, true);
        }
    }

    /**
     * Evaluation starts again from the updated key of this index.
     */
    void rewindUpdatedKey(int keyIndex) {
        current = updatedKeys[keyIndex];
    }

    /**
     * Evaluation goes on from this key.
     */
    void setCheckpoint(byte[] key) {
        current = key;
    }

    /**
     * Walks the plaintexts by the first nibbles of the input, high nibble first, from the current
     * key; a final evaluation encrypts a zero block at the end.
     */
    byte[] doEval(byte[] input, int nibbles, boolean finalize) {
        byte[] y = current;
        for (int i = 0; i < nibbles; i++) {
            int nibble = (input[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F;
            y = aesOperation(y, plaintexts[nibble], true);
        }
        return finalize ? aesOperation(y, new byte[16], true) : y;
    }

    byte[] aesOperation(byte[] key, byte[] data, boolean encrypt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
