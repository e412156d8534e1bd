package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * MIFARE DESFire EV1 on the tapped card's modules.
 */
public class DESFireEV1 implements IDESFireEV1 {
    private static final String J7 = " belongs to J7 (DESFire EV1)";
    protected final CustomModules modules;
    protected CommandSet commandSet = CommandSet.Native;

    DESFireEV1(CustomModules modules) {
        this.modules = modules;
    }

    @Override
    public IReader getReader() {
        return modules.getReader();
    }

    @Override
    public void setCommandSet(CommandSet commandSet) {
        this.commandSet = commandSet;
    }

    @Override
    public byte[] getVersion() {
        throw new UnsupportedOperationException("GET_VERSION" + J7);
    }

    @Override
    public void selectApplication(byte[] applicationId) {
        throw new UnsupportedOperationException("selectApplication" + J7);
    }

    @Override
    public void authenticate(int keyNumber, AuthType authType, KeyType keyType, IKeyData keyData) {
        throw new UnsupportedOperationException("authenticate" + J7);
    }

    @Override
    public String getAuthStatus() {
        throw new UnsupportedOperationException("getAuthStatus" + J7);
    }

    @Override
    public byte[] readData(int fileNumber, int offset, int length) {
        throw new UnsupportedOperationException("readData" + J7);
    }
}
