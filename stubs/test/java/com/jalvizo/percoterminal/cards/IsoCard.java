// The NFC card stand-in's ISO 14443-4 card: it answers SELECT by name (00 A4 04 00) with 90 00 for
// the application names it holds and 6A 82 (not found) for others. Given a version (28 bytes), it
// answers the native GET_VERSION (0x60, then 0xAF twice) in three parts, as a DESFire does, and
// shows its historical bytes. Given an AES key, SELECT also answers a challenge, and EXTERNAL
// AUTHENTICATE (00 82 00 00 08) checks the MAC of its session data: 90 00, or 63 00 when it does not
// match. Other commands get 6D 00.
package com.jalvizo.percoterminal.cards;

import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

public class IsoCard extends SimulatedCard {
    private final byte[][] applications;
    private byte[] version, historicalBytes, key, sessionData;
    private int versionPart = -1;

    public IsoCard(byte[] uid, byte[]... applications) {
        super(uid);
        this.applications = applications;
    }

    public IsoCard withVersion(byte[] version, byte[] historicalBytes) {
        this.version = version;
        this.historicalBytes = historicalBytes;
        return this;
    }

    /** With a key, SELECT answers 4 zero bytes, X, ek(Y) and 90 00, for EXTERNAL AUTHENTICATE. */
    public IsoCard withKey(byte[] aesKey) {
        key = aesKey;
        return this;
    }

    /** X and ek(Y); the session data is X + (X xor Y). */
    private byte[] challenge() {
        byte[] x = new byte[16], y = new byte[16];
        new SecureRandom().nextBytes(x);
        new SecureRandom().nextBytes(y);
        sessionData = Arrays.copyOf(x, 32);
        for (int i = 0; i < 16; i++)
            sessionData[16 + i] = (byte) (x[i] ^ y[i]);
        byte[] answer = new byte[38];
        System.arraycopy(x, 0, answer, 4, 16);
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, y), 0, answer, 20, 16);
        answer[36] = (byte) 0x90;
        return answer;
    }

    /** The odd bytes of the CBC-MAC (zero IV) of the session data. */
    private byte[] externalMac() {
        byte[] chain = aes(Cipher.ENCRYPT_MODE, sessionData);
        byte[] mac = new byte[8];
        for (int i = 0; i < 8; i++)
            mac[i] = chain[16 + 2 * i + 1];
        return mac;
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            return PlusCard.aes(mode, key, new byte[16], data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected byte[] answer(byte[] command) {
        if (command.length > 5 && command[1] == (byte) 0xA4 && command[2] == 0x04) {
            byte[] name = Arrays.copyOfRange(command, 5, 5 + (command[4] & 0xFF));
            for (byte[] application : applications)
                if (Arrays.equals(application, name))
                    return key == null ? new byte[] { (byte) 0x90, 0x00 } : challenge();
            return new byte[] { 0x6A, (byte) 0x82 };
        }
        if (command.length == 13 && command[1] == (byte) 0x82 && sessionData != null) {
            boolean valid = Arrays.equals(Arrays.copyOfRange(command, 5, 13), externalMac());
            sessionData = null;
            return valid ? new byte[] { (byte) 0x90, 0x00 } : new byte[] { 0x63, 0x00 };
        }
        if (version != null && command.length == 1 && (command[0] == 0x60 || (command[0] == (byte) 0xAF && versionPart > 0))) {
            versionPart = command[0] == 0x60 ? 0 : versionPart;
            int from = versionPart * 7, to = versionPart == 2 ? 28 : from + 7;
            byte[] part = new byte[to - from + 1];
            part[0] = versionPart == 2 ? 0x00 : (byte) 0xAF;
            System.arraycopy(version, from, part, 1, to - from);
            versionPart = versionPart == 2 ? -1 : versionPart + 1;
            return part;
        }
        return new byte[] { 0x6D, 0x00 };
    }

    @Override
    protected int[] techs() {
        return new int[] { NFC_A, ISO_DEP };
    }

    @Override
    protected Bundle[] extras() {
        Bundle isoDep = new Bundle();
        isoDep.putByteArray("histbytes", historicalBytes);
        return new Bundle[] { nfcA((short) 0x20, new byte[] { 0x44, 0x03 }), isoDep };
    }
}
