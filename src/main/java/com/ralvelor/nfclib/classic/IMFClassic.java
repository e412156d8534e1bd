/*
 * The contract for MIFARE Classic work: sector and block geometry, key A or key B authentication,
 * block reads and writes, value-block operations, and the card's identity data.
 */
package com.ralvelor.nfclib.classic;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * A MIFARE Classic card. Card errors come as NxpNfcLibException.
 */
public interface IMFClassic {
    /**
     * A snapshot that getCardDetails fills from the UID, ATQA, SAK and total memory.
     */
    class CardDetails {
        public byte[] uid;
        public byte[] atqa;
        public short sak;
        public int totalMemory;
    }

    int getSectorCount();

    int getBlockCount();

    int getBlockCountInSector(int sector);

    int blockToSector(int block);

    int sectorToBlock(int sector);

    void authenticateSectorWithKeyA(int sector, byte[] key);

    void authenticateSectorWithKeyB(int sector, byte[] key);

    byte[] readBlock(int block);

    void writeBlock(int block, byte[] data);

    /**
     * Increment and decrement put their result into the card's transfer buffer, and transfer
     * writes it to a block.
     */
    void increment(int block, int value);

    void decrement(int block, int value);

    void transfer(int block);

    void restore(int block);

    byte[] transceive(byte[] data);

    int getMaxTransceiveLength();

    void setAuthConfig(int config, byte[] first, byte[] second, byte[] third);

    void personalizedUid(byte option);

    String getDeliveryType();

    CardType getType();

    int getTotalMemory();

    byte[] getUID();

    byte[] getManufacturerUID();

    boolean isNXP();

    byte[] getATQA();

    short getSAK();

    byte[] getManufacturerData();

    CardDetails getCardDetails();

    IReader getReader();

    /**
     * Both checks look at the UID that is passed in, not at the card's own UID.
     */
    boolean isFNUID(byte[] uid);

    boolean isRandomUID(byte[] uid);
}
