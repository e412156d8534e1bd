// The NFC card stand-in's MIFARE Plus in SL3 (S 2K, X 4K, SE 1K) and in SL0, on ISO-DEP with no
// historical bytes. GET_VERSION names the storage size (0x14 1K, 0x16 2K, 0x18 4K) and no EV1 or
// EV2 major version. An empty frame is refused with the level's status and a zero byte (0x0B in SL3,
// 0x0C in SL0). In SL3 the card holds an AES key per key number (16 x FF where none is given) and
// its blocks, and runs its side of the AES first authentication (0x70, 0x72), ResetAuth (0x78) and
// the MACed read (0x33): status 0x90, or 0x06 for a failed authentication or MAC.
package com.jalvizo.percoterminal.cards;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlusCard extends IsoCard {
    private static final byte[] DELIVERY_KEY = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    private final int securityLevel;
    private final Map<Integer, byte[]> keys = new HashMap<>();
    private final byte[][] blocks;
    private byte[] key, rndB, transactionId, macKey;
    private int readCounter;

    /** storage: 0x14, 0x16 or 0x18; securityLevel: 0 or 3. */
    public PlusCard(byte[] uid, int storage, int securityLevel) {
        super(uid);
        this.securityLevel = securityLevel;
        blocks = new byte[storage == 0x18 ? 256 : storage == 0x16 ? 128 : 64][16];
        byte[] version = new byte[28];
        byte[] hardware = { 0x04, 0x02, 0x01, 0x01, 0x00, (byte) storage, 0x05 };
        System.arraycopy(hardware, 0, version, 0, 7);
        System.arraycopy(hardware, 0, version, 7, 7);
        System.arraycopy(uid, 0, version, 14, uid.length);
        withVersion(version, null);
    }

    public void setKey(int keyNumber, byte[] aesKey) {
        keys.put(keyNumber, aesKey);
    }

    public void write(int block, byte[] data) {
        System.arraycopy(data, 0, blocks[block], 0, Math.min(16, data.length));
    }

    @Override
    protected byte[] answer(byte[] command) {
        if (command.length == 0)
            return new byte[] { (byte) (securityLevel == 3 ? 0x0B : 0x0C), 0x00 };
        if (securityLevel != 3)
            return super.answer(command);
        try {
            switch (command[0]) {
                case 0x70:
                    key = keys.getOrDefault((command[1] & 0xFF) | (command[2] & 0xFF) << 8, DELIVERY_KEY);
                    rndB = new byte[16];
                    new SecureRandom().nextBytes(rndB);
                    return status(aes(Cipher.ENCRYPT_MODE, key, rndB));
                case 0x72:
                    byte[] token = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(command, 1, 33));
                    if (rndB == null || !Arrays.equals(Arrays.copyOfRange(token, 16, 32), rotate(rndB)))
                        return new byte[] { 0x06 };
                    byte[] rndA = Arrays.copyOf(token, 16);
                    transactionId = new byte[4];
                    new SecureRandom().nextBytes(transactionId);
                    byte[] sv2 = new byte[16];
                    System.arraycopy(rndA, 7, sv2, 0, 5);
                    System.arraycopy(rndB, 7, sv2, 5, 5);
                    for (int i = 0; i < 5; i++)
                        sv2[10 + i] = (byte) (rndA[i] ^ rndB[i]);
                    sv2[15] = 0x22;
                    macKey = aes(Cipher.ENCRYPT_MODE, key, sv2);
                    readCounter = 0;
                    byte[] answer = new byte[32];
                    System.arraycopy(transactionId, 0, answer, 0, 4);
                    System.arraycopy(rotate(rndA), 0, answer, 4, 16);
                    return status(aes(Cipher.ENCRYPT_MODE, key, answer));
                case 0x78:
                    macKey = null;
                    rndB = null;
                    return new byte[] { (byte) 0x90 };
                case 0x33:
                    byte[] blockAndCount = Arrays.copyOfRange(command, 1, 4);
                    if (macKey == null || !Arrays.equals(mac(0x33, blockAndCount), Arrays.copyOfRange(command, 4, 12)))
                        return new byte[] { 0x06 };
                    readCounter++;
                    byte[] data = blocks[(command[1] & 0xFF) | (command[2] & 0xFF) << 8];
                    byte[] macInput = Arrays.copyOf(blockAndCount, 19);
                    System.arraycopy(data, 0, macInput, 3, 16);
                    byte[] response = Arrays.copyOf(data, 24);
                    System.arraycopy(mac(0x90, macInput), 0, response, 16, 8);
                    return status(response);
                default:
                    return super.answer(command);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] status(byte[] data) {
        byte[] answer = new byte[data.length + 1];
        answer[0] = (byte) 0x90;
        System.arraycopy(data, 0, answer, 1, data.length);
        return answer;
    }

    static byte[] rotate(byte[] data) {
        byte[] rotated = Arrays.copyOfRange(data, 1, data.length + 1);
        rotated[data.length - 1] = data[0];
        return rotated;
    }

    /** AES in CBC with a zero IV (one block: ECB). */
    private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        return aes(mode, key, new byte[16], data);
    }

    static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** The CMAC of code, counter, TI and data, cut to its odd bytes. */
    private byte[] mac(int code, byte[] data) throws GeneralSecurityException {
        byte[] message = new byte[7 + data.length];
        message[0] = (byte) code;
        message[1] = (byte) readCounter;
        message[2] = (byte) (readCounter >> 8);
        System.arraycopy(transactionId, 0, message, 3, 4);
        System.arraycopy(data, 0, message, 7, data.length);
        byte[] cmac = cmac(macKey, new byte[16], message);
        byte[] mac = new byte[8];
        for (int i = 0; i < 8; i++)
            mac[i] = cmac[2 * i + 1];
        return mac;
    }

    /** The CMAC (NIST SP 800-38B) of a message, its chain starting from the IV. */
    static byte[] cmac(byte[] key, byte[] iv, byte[] message) throws GeneralSecurityException {
        byte[] subkey = doubled(aes(Cipher.ENCRYPT_MODE, key, new byte[16]));
        int blocks = Math.max(1, (message.length + 15) / 16);
        byte[] padded = Arrays.copyOf(message, blocks * 16);
        if (message.length % 16 != 0 || message.length == 0) {
            padded[message.length] = (byte) 0x80;
            subkey = doubled(subkey);
        }
        for (int i = 0; i < 16; i++)
            padded[padded.length - 16 + i] ^= subkey[i];
        return Arrays.copyOfRange(aes(Cipher.ENCRYPT_MODE, key, iv, padded), padded.length - 16, padded.length);
    }

    private static byte[] doubled(byte[] block) {
        byte[] result = new byte[16];
        for (int i = 0; i < 16; i++)
            result[i] = (byte) (block[i] << 1 | (i < 15 ? (block[i + 1] & 0xFF) >>> 7 : 0));
        if (block[0] < 0)
            result[15] ^= (byte) 0x87;
        return result;
    }
}
