package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;

/**
 * Hands out the Plus SL3 object and tells Plus EV1 and EV2 cards by their version.
 */
public class PlusFactory {
    private static PlusFactory instance;

    public static PlusFactory getInstance() {
        if (instance == null)
            instance = new PlusFactory();
        return instance;
    }

    public IPlusSL3 getPlusSL3(CustomModules modules) {
        return new PlusSL3Card(modules);
    }

    public byte[] getVersion(CustomModules modules) {
        throw new UnsupportedOperationException("Plus GET_VERSION belongs to J6 (MIFARE Plus SL3)");
    }

    public boolean isCardPlusEV1(CustomModules modules) {
        throw new UnsupportedOperationException("Plus EV1 detection belongs to J6 (MIFARE Plus SL3)");
    }

    /**
     * A Plus EV2 names hardware type 0x02 (Plus) and major version 0x22.
     */
    public boolean isCardPlusEV2(byte[] version) {
        return version != null && version.length >= 4 && version[1] == 0x02 && version[3] == 0x22;
    }
}
