/*
 * Declares a DESFire EV1 card reached through a reader: version query, command set choice,
 * application selection, key authentication and file reads. The enums name the options these
 * methods and the file settings encodings use.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * A MIFARE DESFire EV1 card.
 */
public interface IDESFireEV1 {
    enum AuthType {
        Native, ISO, AES
    }

    enum CommandSet {
        Native, ISO
    }

    enum CommunicationType {
        Plain, MACed, Enciphered
    }

    IReader getReader();

    byte[] getVersion();

    void setCommandSet(CommandSet commandSet);

    void selectApplication(byte[] applicationId);

    void authenticate(int keyNumber, AuthType authType, KeyType keyType, IKeyData keyData);

    String getAuthStatus();

    byte[] readData(int fileNumber, int offset, int length);
}
