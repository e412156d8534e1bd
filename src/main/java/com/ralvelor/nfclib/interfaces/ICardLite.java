/*
 * Block-addressed card access: authenticate a sector with its key, then read and write by block
 * number.
 */
package com.ralvelor.nfclib.interfaces;

import com.ralvelor.nfclib.CardType;

public interface ICardLite {
    void write(int blockNumber, byte[] data);

    byte[] read(int blockNumber, int length);

    void authenticate(int sectorNumber, byte[] key);

    CardType getCardType();

    IReader getReader();
}
