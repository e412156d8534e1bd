package com.ralvelor.nfclib;

/**
 * What the reader learnt of the card when it was tapped.
 */
public class ProtocolDetails {
    public byte[] uid;
    public byte[] atqa;
    public short sak;
    public int maxTransceiveLength;
    public byte[] historicalBytes;
}
