/*
 * Creates one shared factory lazily, and getClassic wraps each MifareClassic it is given in a new
 * MFClassic.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.tech.MifareClassic;

/**
 * Hands out the MIFARE Classic object over Android's MifareClassic.
 */
public class ClassicFactory {
    /**
     * Set on first use, with no locking.
     */
    private static ClassicFactory instance;

    public static ClassicFactory getInstance() {
        if (instance == null)
            instance = new ClassicFactory();
        return instance;
    }

    public IMFClassic getClassic(MifareClassic mifareClassic) {
        return new MFClassic(mifareClassic);
    }
}
