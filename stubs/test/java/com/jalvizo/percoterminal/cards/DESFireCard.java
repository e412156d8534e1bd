// The NFC card stand-in's MIFARE DESFire EV1: an ISO 14443-4 card with its version and historical
// bytes, holding applications with AES keys by number and standard data files (communication 0
// plain, 1 MACed, 3 enciphered; the last two read only after an authentication). It runs its side of
// SELECT_APPLICATION (0x5A), AUTHENTICATE_AES (0xAA, 0xAF), GET_FILE_SETTINGS (0xF5) and READ_DATA
// (0xBD) in native frames, with the session's CMAC chain: status 0x00, 0xAF for the next part, 0xA0
// no such application, 0x40 no such key, 0xF0 no such file, 0xAE authentication error.
package com.jalvizo.percoterminal.cards;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

public class DESFireCard extends IsoCard {
    private final Map<String, Map<Integer, byte[]>> keys = new HashMap<>();
    private final Map<String, Map<Integer, byte[]>> files = new HashMap<>();
    private final Map<String, Map<Integer, Integer>> communications = new HashMap<>();
    private String selected;
    private byte[] key, encB, rndB, sessionKey, iv;

    public DESFireCard(byte[] uid, byte[] version) {
        super(uid);
        withVersion(version, new byte[] { (byte) 0x80 });
    }

    public void addApplication(byte[] aid, byte[] aesKey) {
        String name = Arrays.toString(aid);
        keys.put(name, new HashMap<>(Map.of(0, aesKey)));
        files.put(name, new HashMap<>());
        communications.put(name, new HashMap<>());
    }

    public void addFile(byte[] aid, int fileNumber, int communication, byte[] data) {
        files.get(Arrays.toString(aid)).put(fileNumber, data);
        communications.get(Arrays.toString(aid)).put(fileNumber, communication);
    }

    @Override
    protected byte[] answer(byte[] command) {
        try {
            if (sessionKey != null && (command[0] == (byte) 0xF5 || command[0] == (byte) 0xBD))
                iv = PlusCard.cmac(sessionKey, iv, command);
            byte[] file = selected == null || command.length < 2 ? null : files.get(selected).get((int) command[1]);
            switch (command[0]) {
                // Selecting AID 00 00 00 answers 0xA0 here unless an application was added under
                // that AID, whereas a real card always accepts it as its card level.
                case 0x5A:
                    sessionKey = null;
                    selected = Arrays.toString(Arrays.copyOfRange(command, 1, 4));
                    selected = keys.containsKey(selected) ? selected : null;
                    return new byte[] { (byte) (selected != null ? 0x00 : 0xA0) };
                case (byte) 0xAA:
                    sessionKey = null;
                    key = selected == null ? null : keys.get(selected).get((int) command[1]);
                    if (key == null)
                        return new byte[] { 0x40 };
                    rndB = new byte[16];
                    new SecureRandom().nextBytes(rndB);
                    encB = PlusCard.aes(Cipher.ENCRYPT_MODE, key, new byte[16], rndB);
                    return frame(0xAF, encB);
                case (byte) 0xAF:
                    if (command.length != 33 || encB == null)
                        break;
                    byte[] token = Arrays.copyOfRange(command, 1, 33);
                    byte[] plain = PlusCard.aes(Cipher.DECRYPT_MODE, key, encB, token);
                    encB = null;
                    if (!Arrays.equals(Arrays.copyOfRange(plain, 16, 32), PlusCard.rotate(rndB)))
                        return new byte[] { (byte) 0xAE };
                    sessionKey = new byte[16];
                    System.arraycopy(plain, 0, sessionKey, 0, 4);
                    System.arraycopy(rndB, 0, sessionKey, 4, 4);
                    System.arraycopy(plain, 12, sessionKey, 8, 4);
                    System.arraycopy(rndB, 12, sessionKey, 12, 4);
                    iv = new byte[16];
                    return frame(0x00, PlusCard.aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOfRange(token, 16, 32),
                            PlusCard.rotate(Arrays.copyOf(plain, 16))));
                case (byte) 0xF5:
                    if (file == null)
                        return new byte[] { (byte) 0xF0 };
                    int size = file.length;
                    // The access-right bytes are always 00 00 here, whereas a real card sends the
                    // two access-right bytes the file was created with.
                    return plain(new byte[] { 0x00, (byte) (int) communications.get(selected).get((int) command[1]), 0x00,
                            0x00, (byte) size, (byte) (size >> 8), (byte) (size >> 16) });
                case (byte) 0xBD:
                    if (file == null)
                        return new byte[] { (byte) 0xF0 };
                    int communication = communications.get(selected).get((int) command[1]);
                    if (communication != 0 && sessionKey == null)
                        return new byte[] { (byte) 0xAE };
                    int offset = (command[2] & 0xFF) | (command[3] & 0xFF) << 8 | (command[4] & 0xFF) << 16;
                    int length = (command[5] & 0xFF) | (command[6] & 0xFF) << 8 | (command[7] & 0xFF) << 16;
                    // An offset past the file's end throws here, and a length running past it pads
                    // with zero bytes, whereas a real card answers both with a boundary-error
                    // status.
                    byte[] data = Arrays.copyOfRange(file, offset, length == 0 ? file.length : offset + length);
                    if (communication == 0)
                        return plain(data);
                    byte[] withStatus = Arrays.copyOf(data, data.length + 1);
                    if (communication == 1) {
                        iv = PlusCard.cmac(sessionKey, iv, withStatus);
                        byte[] maced = Arrays.copyOf(data, data.length + 8);
                        System.arraycopy(iv, 0, maced, data.length, 8);
                        return frame(0x00, maced);
                    }
                    CRC32 crc = new CRC32();
                    crc.update(withStatus);
                    long jam = ~crc.getValue();
                    byte[] padded = Arrays.copyOf(data, (data.length + 4 + 15) / 16 * 16);
                    for (int i = 0; i < 4; i++)
                        padded[data.length + i] = (byte) (jam >> (8 * i));
                    byte[] enciphered = PlusCard.aes(Cipher.ENCRYPT_MODE, sessionKey, iv, padded);
                    iv = Arrays.copyOfRange(enciphered, enciphered.length - 16, enciphered.length);
                    return frame(0x00, enciphered);
                default:
            }
            return super.answer(command);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain answer: in the session, the CMAC of its data and status carries the IV on. */
    private byte[] plain(byte[] data) throws GeneralSecurityException {
        if (sessionKey != null)
            iv = PlusCard.cmac(sessionKey, iv, Arrays.copyOf(data, data.length + 1));
        return frame(0x00, data);
    }

    private static byte[] frame(int status, byte[] data) {
        byte[] answer = new byte[data.length + 1];
        answer[0] = (byte) status;
        System.arraycopy(data, 0, answer, 1, data.length);
        return answer;
    }
}
