package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * A MIFARE Identity card; its application is not part of the terminal's jobs.
 */
class MIFAREIdentity implements IMIFAREIdentity {
    private final CustomModules modules;

    MIFAREIdentity(CustomModules modules) {
        this.modules = modules;
    }

    @Override
    public IReader getReader() {
        return modules.getReader();
    }

    @Override
    public byte[] selectMIFAREIdentityAppAndReturnFCI() {
        throw new UnsupportedOperationException("the MIFARE Identity application is not part of the terminal's jobs");
    }
}
