/*
 * A Plus in SL3: authenticate first, then read blocks; resetAuth ends the session.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IKeyData;

public interface IPlusSL3 extends IPlus {
    enum ReadMode {
        /**
         * Plain data, with MACs on both the command and the response.
         */
        Plain_ResponseMACed_CommandMACed
    }

    IPlus.CardDetails getCardDetails();

    void authenticateFirst(int keyNumber, IKeyData keyData, byte[] pcdCap2);

    void resetAuth();

    byte[] read(ReadMode mode, int block);
}
