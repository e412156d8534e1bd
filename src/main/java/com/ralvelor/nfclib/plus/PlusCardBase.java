package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * What the Plus SL0 and SL3 cards share: the reader, the card's details and its SL3 session.
 */
abstract class PlusCardBase implements IPlus {
    private static final String J6 = " belongs to J6 (MIFARE Plus SL3)";
    protected final CustomModules modules;
    protected TotalMemSize totalMemSize;
    protected IPlus.SecurityLevel securityLevel;

    PlusCardBase(CustomModules modules) {
        this.modules = modules;
    }

    @Override
    public IReader getReader() {
        return modules.getReader();
    }

    @Override
    public IPlus.SubType getPlusType() {
        throw new UnsupportedOperationException("the Plus sub type" + J6);
    }

    String getDeliveryType() {
        throw new UnsupportedOperationException("the delivery type" + J6);
    }

    String getCardName() {
        throw new UnsupportedOperationException("the card name" + J6);
    }

    IPlus.SecurityLevel readSecurityLevel() {
        throw new UnsupportedOperationException("the security level" + J6);
    }

    public void authenticateFirst(int keyNumber, IKeyData keyData, byte[] pcdCap2) {
        throw new UnsupportedOperationException("AES authentication" + J6);
    }

    public void resetAuth() {
        throw new UnsupportedOperationException("the authentication reset" + J6);
    }

    public byte[] read(IPlusSL3.ReadMode mode, int block) {
        throw new UnsupportedOperationException("the MACed read" + J6);
    }
}
