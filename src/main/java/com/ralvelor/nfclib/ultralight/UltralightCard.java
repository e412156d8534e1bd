package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;

/**
 * MIFARE Ultralight EV1 and Ultralight C over the tag's NFC-A reader: READ (0x30)
 * answers four pages, GET_VERSION (0x60) the EV1's version with its storage size, and AUTHENTICATE
 * (0x1A, then 0xAF) runs the Ultralight C's 3DES mutual authentication.
 */
class UltralightCard implements IUltralight, IUltralightC {
    private final CustomModules modules;

    UltralightCard(CustomModules modules) {
        this.modules = modules;
    }

    private byte[] send(byte[] command) {
        byte[] response = modules.getReader().transceive(command);
        if (response == null || response.length == 0)
            throw new NxpNfcLibException("No answer to command " + CustomModules.getUtility().byteToHexString(command));
        return response;
    }

    @Override
    public IReader getReader() {
        return modules.getReader();
    }

    /**
     * The user memory from the storage size byte of GET_VERSION: 0x0B is 48 bytes (EV1 MF0UL11),
     * 0x0E is 128 bytes (MF0UL21).
     */
    @Override
    public int getUserMemory() {
        byte[] version = send(new byte[] { 0x60 });
        switch (version[6]) {
        case 0x0B:
            return 48;
        case 0x0E:
            return 128;
        default:
            throw new NxpNfcLibException("Unknown Ultralight storage size " + version[6]);
        }
    }

    @Override
    public CardDetails getCardDetails() {
        CardDetails details = new CardDetails();
        details.cardName = "MIFARE Ultralight EV1";
        return details;
    }

    @Override
    public byte[] read(int page) {
        return Arrays.copyOf(send(new byte[] { 0x30, (byte) page }), 16);
    }

    /**
     * Card: AF and ek(RndB). Reader: AF and ek(RndA + RndB rotated left by one byte). Card: 00 and
     * ek(RndA rotated), checked against RndA. 3DES in CBC, the IV running from block to block.
     */
    @Override
    public void authenticate(IKeyData keyData) {
        ICryptoGram des = modules.getCrypto().getTripleDESCrypto(ICrypto.CryptAlgoMode.CBC);
        byte[] answer = send(new byte[] { 0x1A, 0x00 });
        if (answer[0] != (byte) 0xAF || answer.length != 9)
            throw new NxpNfcLibException("Authentication refused");
        byte[] encB = Arrays.copyOfRange(answer, 1, 9);
        byte[] rndB = des.decrypt(keyData, new byte[8], encB);
        byte[] rndA = modules.getCrypto().generateRandom(8);
        byte[] token = des.encrypt(keyData, encB, CustomModules.getUtility().append(rndA, CustomModules.getUtility().rotateLeft(rndB)));
        answer = send(CustomModules.getUtility().append(new byte[] { (byte) 0xAF }, token));
        if (answer[0] != 0x00 || answer.length != 9)
            throw new NxpNfcLibException("Authentication failed");
        byte[] rndARotated = des.decrypt(keyData, Arrays.copyOfRange(token, 8, 16), Arrays.copyOfRange(answer, 1, 9));
        if (!Arrays.equals(rndARotated, CustomModules.getUtility().rotateLeft(rndA)))
            throw new NxpNfcLibException("Authentication failed: the card's answer does not match");
    }
}
