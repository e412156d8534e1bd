/*
 * Ultralight card: its reader, user memory size, details and page reads.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.interfaces.IReader;

/**
 * A MIFARE Ultralight (EV1) card.
 */
public interface IUltralight {
    class CardDetails {
        public String cardName;
    }

    IReader getReader();

    int getUserMemory();

    CardDetails getCardDetails();

    /**
     * UltralightCard returns 16 bytes, the four pages starting at this page.
     */
    byte[] read(int page);
}
