/*
 * Forwards static debug and error calls, with their tag, to a single NxpLogger that is made when
 * the class loads and shared by every caller; the error form also passes its throwable on.
 */
package com.ralvelor.nfclib.utils;

import com.ralvelor.nfclib.defaultimpl.NxpLogger;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * Static logging through the library's logger.
 */
public class NxpLogUtils {
    private static final ILogger logger = new NxpLogger();

    public static void d(String tag, String message) {
        logger.log(ILogger.LogLevel.DEBUG, tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        logger.log(ILogger.LogLevel.ERROR, tag, message, e);
    }
}
