package com.ralvelor.nfclib.interfaces;

/**
 * Sends a command to the card and gives back its answer.
 */
public interface IApduHandler {
    byte[] apduExchange(byte[] sendBuffer);

    IReader getReader();
}
