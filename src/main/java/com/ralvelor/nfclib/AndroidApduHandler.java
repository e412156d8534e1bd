/*
 * Passes raw command frames to the wrapped reader and opens the connection on first use, so
 * callers need not connect first.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.IReader;

public class AndroidApduHandler implements IApduHandler{
    private IReader reader = null;
    public AndroidApduHandler(IReader reader) {
        this.reader = reader;
    }

    @Override
    public byte[] apduExchange(byte[] sendBuffer) {
        byte[] response = null;
        if (!reader.isConnected()) {
            reader.connect();
            try {
                reader.setTimeout(2000L);
            } catch (Throwable t) {
            }
        }
        response = reader.transceive(sendBuffer);
        return response;
    }

    @Override
    public IReader getReader() {
        return reader;
    }
}
