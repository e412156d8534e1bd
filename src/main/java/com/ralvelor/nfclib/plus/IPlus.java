/*
 * Common view of a MIFARE Plus card: its reader and its sub type, with the SL0, SL1 and SL3
 * interfaces extending it.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IReader;

/**
 * A MIFARE Plus card in any security level.
 */
public interface IPlus {
    enum SecurityLevel {
        /**
         * PlusCardBase.readSecurityLevel gives UNKNOWN when the status byte is neither 0x0B nor
         * 0x0C.
         */
        SL0, SL1, SL3, UNKNOWN
    }

    enum SubType {
        PLUS_S, PLUS_X, PLUS_SE, UNKNOWN
    }

    /**
     * A plain mutable holder whose fields are set one by one.
     */
    class CardDetails {
        public int vendorID;
        public String deliveryType;
        public String cardName;
        public byte[] uid;
        public byte[] atqa;
        public short sak;
        public int maxTranscieveLength;
        public byte[] historicalBytes;
        public int totalMemory;
        public String securityLevel;
    }

    IReader getReader();

    SubType getPlusType();
}
