package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * MIFARE DESFire EV1 on the tapped card's modules. Native commands answer a status byte first
 * (0x00, or 0xAF while more frames follow); the ISO command set wraps them as 90 cmd 00 00 Lc data 00
 * and answers 91 status last. After an AES authentication every command and answer runs through the
 * session's CMAC, whose last value is the IV of the next.
 */
public class DESFireEV1 implements IDESFireEV1 {
    protected final CustomModules modules;
    protected CommandSet commandSet = CommandSet.Native;
    private final IUtility utility = CustomModules.getUtility();
    private int authenticatedKey = -1;
    private IKeyData sessionKey;
    private byte[] iv;

    DESFireEV1(CustomModules modules) {
        this.modules = modules;
    }

    @Override
    public IReader getReader() {
        return modules.getReader();
    }

    @Override
    public void setCommandSet(CommandSet commandSet) {
        this.commandSet = commandSet;
    }

    /** GET_VERSION (0x60): hardware, software and production parts, 28 bytes. */
    @Override
    public byte[] getVersion() {
        return send(0x60, new byte[0]);
    }

    /** SELECT_APPLICATION (0x5A) with the three AID bytes as given; it ends any authentication. */
    @Override
    public void selectApplication(byte[] applicationId) {
        sessionKey = null;
        authenticatedKey = -1;
        send(0x5A, applicationId);
    }

    /**
     * AUTHENTICATE_AES (0xAA): the card answers ek(RndB); the reader sends 0xAF and ek(RndA + RndB
     * rotated left by one byte); the card answers ek(RndA rotated), checked against RndA. CBC, the IV
     * running on from the last block sent or received. The session key is RndA[0..3] + RndB[0..3] +
     * RndA[12..15] + RndB[12..15].
     */
    @Override
    public void authenticate(int keyNumber, AuthType authType, KeyType keyType, IKeyData keyData) {
        if (authType != AuthType.AES || keyType != KeyType.AES128)
            throw new NotSupportedException("Only AES authentication with an AES128 key is supported");
        sessionKey = null;
        authenticatedKey = -1;
        ICryptoGram aes = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
        byte[] encB = expect(exchange(0xAA, new byte[] { (byte) keyNumber }), 0xAF);
        byte[] rndB = aes.decrypt(keyData, null, encB);
        byte[] rndA = modules.getCrypto().generateRandom(16);
        byte[] token = aes.encrypt(keyData, encB, utility.append(rndA, utility.rotateLeft(rndB)));
        byte[] encA = expect(exchange(0xAF, token), 0x00);
        if (!Arrays.equals(aes.decrypt(keyData, Arrays.copyOfRange(token, 16, 32), encA), utility.rotateLeft(rndA)))
            throw new SecurityException("Authentication failed: the card's answer does not match");
        KeyData key = new KeyData();
        key.setKey(new SecretKeySpec(utility.append(Arrays.copyOf(rndA, 4), Arrays.copyOf(rndB, 4),
                Arrays.copyOfRange(rndA, 12, 16), Arrays.copyOfRange(rndB, 12, 16)), "AES"));
        sessionKey = key;
        iv = new byte[16];
        authenticatedKey = keyNumber;
    }

    @Override
    public String getAuthStatus() {
        return authenticatedKey < 0 ? "Not authenticated" : "Authenticated with AES key " + authenticatedKey;
    }

    /**
     * READ_DATA (0xBD, file, offset and length LSB first; length 0 reads to the file's end) in the
     * communication mode that GET_FILE_SETTINGS (0xF5) gives: plain, MACed (8 bytes of the CMAC of
     * data and status follow) or enciphered (data, CRC32 of data and status, zero padding).
     */
    @Override
    public byte[] readData(int fileNumber, int offset, int length) {
        byte[] settings = send(0xF5, new byte[] { (byte) fileNumber });
        int communication = settings[1] & 0x03;
        byte[] answer = send(0xBD, utility.append(new byte[] { (byte) fileNumber }, utility.intToBytes(offset, 3),
                utility.intToBytes(length, 3)), communication == 0);
        if (sessionKey == null || communication == 0)
            return answer;
        if (communication == 1) {
            byte[] data = Arrays.copyOf(answer, answer.length - 8);
            iv = cmac(utility.append(data, new byte[1]));
            if (!Arrays.equals(Arrays.copyOf(iv, 8), Arrays.copyOfRange(answer, data.length, answer.length)))
                throw new SecurityException("The response MAC does not match");
            return data;
        }
        byte[] plain = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC).decrypt(sessionKey, iv, answer);
        iv = Arrays.copyOfRange(answer, answer.length - 16, answer.length);
        int size = length != 0 ? length : utility.bytesToInt(Arrays.copyOfRange(settings, 4, 7)) - offset;
        byte[] data = Arrays.copyOf(plain, size);
        if (!Arrays.equals(utility.intToBytes(modules.getCrypto().crc32(utility.append(data, new byte[1])), 4),
                Arrays.copyOfRange(plain, size, size + 4)))
            throw new SecurityException("The response CRC does not match");
        return data;
    }

    private byte[] send(int command, byte[] data) {
        return send(command, data, true);
    }

    /**
     * A command whose answers chain on while 0xAF; the data of all frames, status 0x00 checked. In
     * the session the command's CMAC, and that of a plain answer and its status, carry the IV on.
     */
    private byte[] send(int command, byte[] data, boolean plainAnswer) {
        if (sessionKey != null)
            iv = cmac(utility.append((byte) command, data));
        byte[] answer = exchange(command, data);
        byte[] received = new byte[0];
        while (answer.length > 0 && answer[0] == (byte) 0xAF) {
            received = utility.append(received, Arrays.copyOfRange(answer, 1, answer.length));
            answer = exchange(0xAF, new byte[0]);
        }
        received = utility.append(received, expect(answer, 0x00));
        if (sessionKey != null && plainAnswer)
            iv = cmac(utility.append(received, new byte[1]));
        return received;
    }

    private byte[] cmac(byte[] message) {
        return modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB).getNISTCMAC(sessionKey, message, iv);
    }

    /** One frame, as the status byte followed by the data, in the command set chosen. */
    private byte[] exchange(int command, byte[] data) {
        if (commandSet == CommandSet.Native)
            return modules.getTransceive().apduExchange(utility.append((byte) command, data));
        byte[] header = { (byte) 0x90, (byte) command, 0x00, 0x00, (byte) data.length };
        byte[] answer = modules.getTransceive().apduExchange(
                data.length == 0 ? header : utility.append(header, data, new byte[1]));
        return utility.append(answer[answer.length - 1], Arrays.copyOf(answer, answer.length - 2));
    }

    private byte[] expect(byte[] answer, int status) {
        if (answer == null || answer.length == 0 || answer[0] != (byte) status)
            throw new PICCException("DESFire answered " + utility.byteToHexString(answer));
        return Arrays.copyOfRange(answer, 1, answer.length);
    }
}
