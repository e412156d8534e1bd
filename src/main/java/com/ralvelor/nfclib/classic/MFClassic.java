/*
 * Adapts Android's MifareClassic to IMFClassic. Geometry calls pass straight through, while card
 * I/O runs through call, which rethrows an IOException as NxpNfcLibException with the operation's
 * name in front. Authentication that returns false is also turned into an exception. Identity data
 * comes from the tag and its NfcA view, and three configuration methods throw
 * UnsupportedOperationException. The class never connects, so the caller must connect through
 * getReader before any I/O.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.AndroidReader;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;
import java.util.Arrays;

/**
 * MIFARE Classic through Android's MifareClassic. IOExceptions become NxpNfcLibException, so a
 * failed authentication or read reaches the caller's catch.
 */
class MFClassic implements IMFClassic {
    private final MifareClassic classic;
    private final IReader reader;

    MFClassic(MifareClassic classic) {
        this.classic = classic;
        // The reader shares this MifareClassic object, so connect or close through it opens or
        // closes this card's I/O.
        this.reader = new AndroidReader(classic);
    }

    /**
     * Java's standard functional types cannot throw IOException, hence this interface; calls with
     * no result return null to fit it.
     */
    private interface CardCall<T> {
        T run() throws IOException;
    }

    private static <T> T call(String what, CardCall<T> call) {
        try {
            return call.run();
        } catch (IOException e) {
            throw new NxpNfcLibException(what + ": " + e.getMessage(), e);
        }
    }

    @Override
    public int getSectorCount() {
        return classic.getSectorCount();
    }

    @Override
    public int getBlockCount() {
        return classic.getBlockCount();
    }

    @Override
    public int getBlockCountInSector(int sector) {
        return classic.getBlockCountInSector(sector);
    }

    @Override
    public int blockToSector(int block) {
        return classic.blockToSector(block);
    }

    @Override
    public int sectorToBlock(int sector) {
        return classic.sectorToBlock(sector);
    }

    @Override
    public void authenticateSectorWithKeyA(int sector, byte[] key) {
        // A wrong key makes authenticate return false rather than throw, so a false result and an
        // IOException both end as NxpNfcLibException, each with its own message.
        if (!call("authenticate", () -> classic.authenticateSectorWithKeyA(sector, key)))
            throw new NxpNfcLibException("Authentication with key A failed for sector " + sector);
    }

    @Override
    public void authenticateSectorWithKeyB(int sector, byte[] key) {
        if (!call("authenticate", () -> classic.authenticateSectorWithKeyB(sector, key)))
            throw new NxpNfcLibException("Authentication with key B failed for sector " + sector);
    }

    @Override
    public byte[] readBlock(int block) {
        return call("read", () -> classic.readBlock(block));
    }

    @Override
    public void writeBlock(int block, byte[] data) {
        call("write", () -> {
            classic.writeBlock(block, data);
            return null;
        });
    }

    @Override
    public void increment(int block, int value) {
        call("increment", () -> {
            classic.increment(block, value);
            return null;
        });
    }

    @Override
    public void decrement(int block, int value) {
        call("decrement", () -> {
            classic.decrement(block, value);
            return null;
        });
    }

    @Override
    public void transfer(int block) {
        call("transfer", () -> {
            classic.transfer(block);
            return null;
        });
    }

    @Override
    public void restore(int block) {
        call("restore", () -> {
            classic.restore(block);
            return null;
        });
    }

    @Override
    public byte[] transceive(byte[] data) {
        return call("transceive", () -> classic.transceive(data));
    }

    @Override
    public int getMaxTransceiveLength() {
        return classic.getMaxTransceiveLength();
    }

    @Override
    public void setAuthConfig(int config, byte[] first, byte[] second, byte[] third) {
        throw new UnsupportedOperationException("setAuthConfig is not part of the terminal's jobs");
    }

    @Override
    public void personalizedUid(byte option) {
        throw new UnsupportedOperationException("personalizedUid is not part of the terminal's jobs");
    }

    @Override
    public String getDeliveryType() {
        throw new UnsupportedOperationException("getDeliveryType is not part of the terminal's jobs");
    }

    @Override
    public CardType getType() {
        return CardType.MIFAREClassic;
    }

    @Override
    public int getTotalMemory() {
        // The size is in bytes, for example 1024 for a 1K card.
        return classic.getSize();
    }

    @Override
    public byte[] getUID() {
        return classic.getTag().getId();
    }

    @Override
    public byte[] getManufacturerUID() {
        return getUID();
    }

    @Override
    public boolean isNXP() {
        // True when the first UID byte is 0x04; an empty UID throws ArrayIndexOutOfBoundsException
        // here.
        return getUID()[0] == 0x04;
    }

    @Override
    public byte[] getATQA() {
        // NfcA.get gives null for a tag without NFC-A, and the call on it would then throw
        // NullPointerException; getSAK relies on NFC-A in the same way.
        return NfcA.get(classic.getTag()).getAtqa();
    }

    @Override
    public short getSAK() {
        return NfcA.get(classic.getTag()).getSak();
    }

    @Override
    public byte[] getManufacturerData() {
        // block 0 after the UID (and BCC of a 4-byte UID)
        byte[] block0 = readBlock(0);
        // readBlock(0) needs sector 0 to be authenticated first. With a 4-byte UID, bytes 0 to 3
        // hold the UID and byte 4 the BCC, so bytes 5 to 15 are copied (11 bytes); with a 7-byte
        // UID, bytes 7 to 15 are copied (9 bytes).
        return Arrays.copyOfRange(block0, getUID().length == 4 ? 5 : getUID().length, 16);
    }

    @Override
    public CardDetails getCardDetails() {
        CardDetails details = new CardDetails();
        details.uid = getUID();
        details.atqa = getATQA();
        details.sak = getSAK();
        details.totalMemory = getTotalMemory();
        return details;
    }

    @Override
    public IReader getReader() {
        return reader;
    }

    /**
     * For example, a 4-byte UID starting 0x1F gives true and one starting 0x1E gives false; a
     * 7-byte UID always gives false.
     */
    @Override
    public boolean isFNUID(byte[] uid) {
        // a fixed non-unique 4-byte UID has xF as its first byte
        return uid.length == 4 && (uid[0] & 0x0F) == 0x0F;
    }

    @Override
    public boolean isRandomUID(byte[] uid) {
        // True only for a 4-byte UID whose first byte is exactly 0x08, so a 7-byte UID gives
        // false.
        return uid.length == 4 && uid[0] == 0x08;
    }
}
