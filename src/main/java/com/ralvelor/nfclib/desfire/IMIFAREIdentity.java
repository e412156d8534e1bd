/*
 * Declares access to the card's reader and selection of the Identity application returning FCI
 * bytes.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.IReader;

public interface IMIFAREIdentity {
    IReader getReader();

    byte[] selectMIFAREIdentityAppAndReturnFCI();
}
