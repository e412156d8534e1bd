/*
 * Lazily created singleton that hands out the SL1 object as a PlusEV1SL1Wrapper. One overload
 * builds it from the Android MifareClassic through the Classic object from ClassicFactory. The
 * other builds it from the modules alone.
 */
package com.ralvelor.nfclib.plus;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.ClassicFactory;

/**
 * Hands out the Plus SL1 object: the EV1 wrapper over the card's Classic object.
 */
public class PlusSL1Factory {
    private static PlusSL1Factory instance;

    public static PlusSL1Factory getInstance() {
        if (instance == null)
            instance = new PlusSL1Factory();
        return instance;
    }

    /**
     * The Android tag is first turned into the library's Classic object, and the wrapper is built
     * around that.
     */
    public IPlusSL1 getPlusSL1(CustomModules modules, MifareClassic mifareClassic) {
        return new PlusEV1SL1Wrapper(modules, ClassicFactory.getInstance().getClassic(mifareClassic));
    }

    public IPlusSL1 getPlusSL1(CustomModules modules) {
        return new PlusEV1SL1Wrapper(modules);
    }
}
