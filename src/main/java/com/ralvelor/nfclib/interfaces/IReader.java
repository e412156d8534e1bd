package com.ralvelor.nfclib.interfaces;

import com.ralvelor.nfclib.ProtocolDetails;

/**
 * The connection to the tapped card. Card errors come as NxpNfcLibException.
 */
public interface IReader {
    void connect();

    void close();

    boolean isConnected();

    void setTimeout(long timeout);

    byte[] transceive(byte[] data);

    ProtocolDetails getProtocolDetails();
}
