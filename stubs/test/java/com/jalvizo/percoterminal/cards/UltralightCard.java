// The NFC card stand-in's MIFARE Ultralight family: pages of four bytes in memory. READ (0x30)
// answers four pages from the one asked. An Ultralight EV1 answers GET_VERSION (0x60) with its
// storage size (0x0B: 48 bytes of user memory, 0x0E: 128). An Ultralight C reads only after its 3DES
// mutual authentication (0x1A, then 0xAF), whose card side it computes from its 16-byte key.
package com.jalvizo.percoterminal.cards;

import android.os.Bundle;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UltralightCard extends SimulatedCard {
    public static final int MIFARE_ULTRALIGHT = 9;
    private final byte[][] pages;
    private final int storageSize;
    private final byte[] key;
    private byte[] rndB, encB;
    private boolean authenticated;

    /** userBytes 48 or 128 for an EV1; key non-null for an Ultralight C. */
    public UltralightCard(byte[] uid, int userBytes, byte[] key) {
        super(uid);
        this.key = key;
        storageSize = userBytes == 48 ? 0x0B : 0x0E;
        pages = new byte[key != null ? 48 : 4 + userBytes / 4 + 4][4];
    }

    public void write(int page, byte[] data) {
        for (int i = 0; i < data.length; i += 4)
            pages[page + i / 4] = Arrays.copyOfRange(data, i, i + 4);
    }

    @Override
    protected byte[] answer(byte[] command) {
        int code = command[0] & 0xFF;
        if (code == 0x30 && command.length == 2 && (key == null || authenticated)) {
            byte[] data = new byte[16];
            for (int i = 0; i < 4; i++)
                System.arraycopy(pages[((command[1] & 0xFF) + i) % pages.length], 0, data, i * 4, 4);
            return data;
        }
        if (code == 0x60 && key == null)
            return new byte[] { 0x00, 0x04, 0x03, 0x01, 0x01, 0x00, (byte) storageSize, 0x03 };
        if (code == 0x1A && key != null) {
            rndB = new byte[8];
            new SecureRandom().nextBytes(rndB);
            encB = des(Cipher.ENCRYPT_MODE, new byte[8], rndB);
            return concat(new byte[] { (byte) 0xAF }, encB);
        }
        if (code == 0xAF && key != null && rndB != null && command.length == 17) {
            byte[] token = Arrays.copyOfRange(command, 1, 17);
            byte[] plain = des(Cipher.DECRYPT_MODE, encB, token);
            byte[] rndA = Arrays.copyOf(plain, 8);
            authenticated = Arrays.equals(Arrays.copyOfRange(plain, 8, 16), concat(Arrays.copyOfRange(rndB, 1, 8),
                    new byte[] { rndB[0] }));
            rndB = null;
            return authenticated ? concat(new byte[] { 0x00 }, des(Cipher.ENCRYPT_MODE,
                    Arrays.copyOfRange(token, 8, 16), concat(Arrays.copyOfRange(rndA, 1, 8), new byte[] { rndA[0] })))
                    : null;
        }
        return null;
    }

    private byte[] des(int mode, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Override
    protected int[] techs() {
        return new int[] { NFC_A, MIFARE_ULTRALIGHT };
    }

    @Override
    protected Bundle[] extras() {
        Bundle ultralight = new Bundle();
        ultralight.putBoolean("isulc", key != null);
        return new Bundle[] { nfcA((short) 0, new byte[] { 0x44, 0x00 }), ultralight };
    }
}
