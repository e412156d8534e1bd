/*
 * Bundles the modules for one tap: the constructor picks the tag's reader through AndroidReader.of
 * and wraps it in an AndroidApduHandler, so APDU exchanges and direct reader calls share one
 * connection. The utility is static and shared by every instance and by each instance's crypto,
 * while the logger and the crypto are new for each instance.
 */
package com.ralvelor.nfclib;

import android.nfc.Tag;

import com.ralvelor.nfclib.defaultimpl.Crypto;
import com.ralvelor.nfclib.defaultimpl.NxpLogger;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.utils.Utilities;

/**
 * The modules that the card objects of one tapped tag share: its reader, the APDU handler over
 * it, the logger and the crypto.
 */
public class CustomModules {
    private static final IUtility utility = new Utilities();
    private final IReader reader;
    private final IApduHandler transceive;
    private final ILogger logger = new NxpLogger();
    private final ICrypto crypto = new Crypto(utility);

    public CustomModules(Tag tag) {
        this.reader = AndroidReader.of(tag);
        // This needs the reader from the line above, which is why the reader is assigned first.
        this.transceive = new AndroidApduHandler(reader);
    }

    public static IUtility getUtility() {
        return utility;
    }

    public IReader getReader() {
        return reader;
    }

    public IApduHandler getTransceive() {
        return transceive;
    }

    public ILogger getLogger() {
        return logger;
    }

    public ICrypto getCrypto() {
        return crypto;
    }
}
