package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;

/**
 * Hands out the Ultralight objects of the tapped tag.
 */
public class UltralightFactory {
    private static UltralightFactory instance;

    public static UltralightFactory getInstance() {
        if (instance == null)
            instance = new UltralightFactory();
        return instance;
    }

    public IUltralight getUltralight(CustomModules modules) {
        throw new UnsupportedOperationException("the Ultralight EV1 read belongs to J3");
    }

    public IUltralightC getUltralightC(CustomModules modules) {
        throw new UnsupportedOperationException("the Ultralight C read belongs to J4");
    }
}
