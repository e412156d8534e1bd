/*
 * Eager singleton: one instance and its NxpLogger exist from class loading, so every caller of
 * getInstance shares the same logger.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.defaultimpl.NxpLogger;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * What the MIFARE Prime commands share: the logger.
 */
class DESFireLightContext {
    private static final DESFireLightContext instance = new DESFireLightContext();
    private final ILogger logger = new NxpLogger();

    static DESFireLightContext getInstance() {
        return instance;
    }

    ILogger getLogger() {
        return logger;
    }
}
