package com.ralvelor.nfclib.desfire;

/**
 * The options of a MIFARE Prime card (the DESFire Light and NTAG 424 family).
 */
public class MFPCard {
    public enum CommunicationMode {
        Plain, MACed, Encrypted
    }

    public enum APDUFormat {
        Native, ISO
    }

    public enum HardwareOption {
        StrongBackModulation, StandardBackModulation
    }

    public enum RandomIDType {
        LegacyRandomID, ISOCompliantRandomID
    }
}
