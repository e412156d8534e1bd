package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * A MIFARE Ultralight C card: 3DES authentication, then reads.
 */
public interface IUltralightC {
    IReader getReader();

    void authenticate(IKeyData keyData);

    byte[] read(int page);
}
