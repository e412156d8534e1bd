/*
 * Sends raw command APDUs through a pluggable IApduHandler and parses the replies, with a single
 * shared instance in INS. The static block sets key before creating INS, and setAPDUHandler must
 * be called before transceive, since transceive uses that handler straight away. Each exchange
 * logs the command bytes as hex, passes them to apduExchange, logs the reply as hex and parses it
 * with ResponseAPDU.parse.
 */
package com.ralvelor.nfclib.desfire;

import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.charshuffle.runtime.XorCipherState;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ILogger;

class MIFAREPrimeAPDUHandler implements IMIFAREPrimeAPDUHandler {
    public static final MIFAREPrimeAPDUHandler INS;
    private final String TAG = this.getClass().getSimpleName();
    // counter and index only drive the control-flow checks
    private static int counter;
    private IApduHandler iApduHandler;
    private final ILogger mLogger;
    private static int index = 1;
    private static long key;

    static void prepare() {
        // key feeds every decodeString call, so it is set first in the static block, before
        // anything can decode.
        key = 3466265286200394836L;
    }

    static {
        prepare();
        INS = new MIFAREPrimeAPDUHandler();
        int next = counter + 121;
        index = next % 128;
        if ((next % 2 == 0 ? 51 : 35) == 51) {
            try {
                ((MIFAREPrimeAPDUHandler) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * The constructor is protected so INS stays the instance normally used; it takes its logger
     * from the DESFireLightContext singleton.
     */
    protected MIFAREPrimeAPDUHandler() {
        mLogger = DESFireLightContext.getInstance().getLogger();
    }

    void setAPDUHandler(IApduHandler iApduHandler) {
        int next = counter + 45;
        index = next % 128;
        int even = next % 2 == 0 ? 1 : 0;
        // Replaces any earlier handler; later transceive calls go to the new one.
        this.iApduHandler = iApduHandler;
        if (even != 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public ResponseAPDU transceive(CommandAPDU apdu) {
        // Each log line is a decoded prefix followed by the hex form of the bytes.
        logDebug(decodeString("",
                ViewConfiguration.getScrollDefaultDelay() >> 16).intern() + CustomModules.getUtility().byteToHexString(apdu.getBytes()));
        // The handler gets the full serialized command and must return the whole reply, status
        // bytes included, for parse to work on.
        byte[] response = iApduHandler.apduExchange(apdu.getBytes());
        logDebug(decodeString("",
                TextUtils.getCapsMode("", 0, 0)).intern() + CustomModules.getUtility().byteToHexString(response));
        ResponseAPDU responseAPDU = ResponseAPDU.parse(response);
        int next = counter + 43;
        index = next % 128;
        if ((next % 2 == 0 ? 1 : 0) != 0) {
            try {
                ((MIFAREPrimeAPDUHandler) null).superHashCode();
                return responseAPDU;
            } catch (Throwable e) {
                throw e;
            }
        }
        return responseAPDU;
    }

    void logDebug(String string) {
        int next = index + 109;
        counter = next % 128;
        if ((next % 2 != 0 ? 0 : 1) != 0) {
            mLogger.log(ILogger.LogLevel.DEBUG, TAG, string);
        } else {
            mLogger.log(ILogger.LogLevel.DEBUG, TAG, string);
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        int after = index + 39;
        counter = after % 128;
        if ((after % 2 != 0 ? 53 : 94) != 53) {
            return;
        }
        try {
            ((MIFAREPrimeAPDUHandler) null).superHashCode();
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Decodes an obfuscated string; the first four decoded characters form the XOR pad and are dropped.
     */
    private static String decodeString(String string, int n) {
        char[] chars = string != null ? string.toCharArray() : null;
        String result;
        // XorCipherState.index and counter are shared static fields, so the lock keeps concurrent
        // decodes from overwriting each other's loop state.
        synchronized (XorCipherState.lock) {
            char[] decoded = XorCipherState.prepare(key, chars, n);
            XorCipherState.index = 4;
            while (XorCipherState.index < decoded.length) {
                XorCipherState.counter = XorCipherState.index - 4;
                // Characters from index 4 on are XORed with one of the first four characters
                // (index % 4) and with (index - 4) * key; the long result is cast to char, which
                // keeps its low 16 bits, so index 6 uses decoded[2] and 2 * key.
                decoded[XorCipherState.index] = (char) (decoded[XorCipherState.index]
                        ^ decoded[XorCipherState.index % 4] ^ XorCipherState.counter * key);
                XorCipherState.index++;
            }
            // The first four characters serve only as the XOR pad and are left out of the returned
            // string.
            result = new String(decoded, 4, decoded.length - 4);
        }
        return result;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
