/*
 * Hands out Ultralight objects through one lazily created shared factory. Both getters build a new
 * UltralightCard over the given modules, so the plain and the C interface are served by the same
 * class.
 */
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
        return new UltralightCard(modules);
    }

    public IUltralightC getUltralightC(CustomModules modules) {
        return new UltralightCard(modules);
    }
}
