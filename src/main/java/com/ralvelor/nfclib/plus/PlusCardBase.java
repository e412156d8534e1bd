package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * What the Plus SL0 and SL3 cards share: the reader, the card's details and its SL3 session.
 * Native commands answer a status byte first, 0x90 when they succeed.
 */
abstract class PlusCardBase implements IPlus {
    protected final CustomModules modules;
    protected TotalMemSize totalMemSize;
    protected IPlus.SecurityLevel securityLevel;
    private final IUtility utility = CustomModules.getUtility();
    private byte[] transactionId;
    private IKeyData macKey;
    private int readCounter;
    private IPlus.SubType plusType;

    PlusCardBase(CustomModules modules) {
        this.modules = modules;
    }

    @Override
    public IReader getReader() {
        return modules.getReader();
    }

    /**
     * The sub type that GET_VERSION's storage size names, as the terminal's settings take them:
     * 1K (0x14) the SE, 2K (0x16) the S, 4K (0x18) the X. Read once for the card.
     */
    @Override
    public IPlus.SubType getPlusType() {
        if (plusType == null) {
            byte[] version = PlusFactory.getInstance().getVersion(modules);
            int storage = version.length > 5 ? version[5] : 0;
            totalMemSize = storage == 0x16 ? TotalMemSize.TwoK : storage == 0x18 ? TotalMemSize.FourK : null;
            plusType = storage == 0x14 ? SubType.PLUS_SE
                    : storage == 0x16 ? SubType.PLUS_S : storage == 0x18 ? SubType.PLUS_X : SubType.UNKNOWN;
        }
        return plusType;
    }

    /** The delivery type: the UID's length, 7 bytes or a 4 byte NUID. */
    String getDeliveryType() {
        return getReader().getProtocolDetails().uid.length + " byte UID";
    }

    String getCardName() {
        IPlus.SubType type = getPlusType();
        return "MIFARE Plus" + (type == SubType.UNKNOWN ? "" : " " + type.name().substring(5));
    }

    /** An empty frame is refused with 0x0B (condition of use) in SL3 and 0x0C (length) in SL0. */
    IPlus.SecurityLevel readSecurityLevel() {
        byte[] answer = modules.getTransceive().apduExchange(new byte[0]);
        int status = answer == null || answer.length == 0 ? 0 : answer[0];
        return status == 0x0B ? SecurityLevel.SL3 : status == 0x0C ? SecurityLevel.SL0 : SecurityLevel.UNKNOWN;
    }

    /**
     * AES first authentication (0x70, key number LSB first, PCD capabilities): the card answers
     * ek(RndB); the reader sends 0x72 and ek(RndA + RndB rotated left by one byte); the card answers
     * ek(TI + RndA rotated + PICC and PCD capabilities), checked against RndA. CBC with a zero IV.
     * The MAC session key is ek(RndA[7..11] + RndB[7..11] + (RndA[0..4] xor RndB[0..4]) + 0x22).
     */
    public void authenticateFirst(int keyNumber, IKeyData keyData, byte[] pcdCap2) {
        ICryptoGram ecb = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        ICryptoGram cbc = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
        byte[] answer = send(utility.append(new byte[] { 0x70, (byte) keyNumber, (byte) (keyNumber >> 8),
                (byte) pcdCap2.length }, pcdCap2), 17);
        byte[] rndB = ecb.decrypt(keyData, null, Arrays.copyOfRange(answer, 1, 17));
        byte[] rndA = modules.getCrypto().generateRandom(16);
        answer = send(utility.append((byte) 0x72, cbc.encrypt(keyData, null, utility.append(rndA, utility.rotateLeft(rndB)))), 33);
        byte[] part = cbc.decrypt(keyData, null, Arrays.copyOfRange(answer, 1, 33));
        if (!Arrays.equals(Arrays.copyOfRange(part, 4, 20), utility.rotateLeft(rndA)))
            throw new NxpNfcLibException("Authentication failed: the card's answer does not match");
        transactionId = Arrays.copyOf(part, 4);
        byte[] sv2 = utility.append(Arrays.copyOfRange(rndA, 7, 12), Arrays.copyOfRange(rndB, 7, 12),
                utility.xor(Arrays.copyOf(rndA, 5), Arrays.copyOf(rndB, 5)), new byte[] { 0x22 });
        KeyData key = new KeyData();
        key.setKey(new SecretKeySpec(ecb.encrypt(keyData, null, sv2), "AES"));
        macKey = key;
        readCounter = 0;
    }

    /** ResetAuth (0x78) ends the card's session; the reader forgets its own. */
    public void resetAuth() {
        macKey = null;
        send(new byte[] { 0x78 }, 1);
    }

    /**
     * Read (0x33, block LSB first, one block) with the MAC of 0x33, the read counter, TI, block and
     * count; the card answers the data and the MAC of 0x90, the next counter, TI, block, count and data.
     */
    public byte[] read(IPlusSL3.ReadMode mode, int block) {
        if (macKey == null)
            throw new NxpNfcLibException("Read refused: no AES authentication");
        byte[] blockAndCount = { (byte) block, (byte) (block >> 8), 0x01 };
        byte[] command = utility.append((byte) 0x33, blockAndCount);
        byte[] answer = send(utility.append(command, mac(0x33, blockAndCount)), 25);
        readCounter++;
        byte[] data = Arrays.copyOfRange(answer, 1, 17);
        if (!Arrays.equals(mac(0x90, utility.append(blockAndCount, data)), Arrays.copyOfRange(answer, 17, 25)))
            throw new NxpNfcLibException("Read failed: the response MAC does not match");
        return data;
    }

    /** The CMAC of code, read counter (LSB first), TI and data, cut to its odd bytes. */
    private byte[] mac(int code, byte[] data) {
        byte[] cmac = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB).getNISTCMAC(macKey,
                utility.append(new byte[] { (byte) code, (byte) readCounter, (byte) (readCounter >> 8) },
                        transactionId, data));
        byte[] mac = new byte[8];
        for (int i = 0; i < 8; i++)
            mac[i] = cmac[2 * i + 1];
        return mac;
    }

    private byte[] send(byte[] command, int length) {
        byte[] answer = modules.getTransceive().apduExchange(command);
        if (answer == null || answer.length != length || answer[0] != (byte) 0x90)
            throw new NxpNfcLibException("MIFARE Plus refused command " + (command[0] & 0xFF) + ": "
                    + utility.byteToHexString(answer));
        return answer;
    }
}
