/*
 * Logging sink with a switch for each level; the value loggers print a byte array under a label as
 * ASCII, binary or hex.
 */
package com.ralvelor.nfclib.interfaces;

public interface ILogger {
    enum LogLevel {
        INFO, WARNING, ERROR, DEBUG
    }

    void log(LogLevel level, String tag, String message);

    void log(LogLevel level, String tag, String message, Throwable e);

    void enableLogging(LogLevel level);

    void disableLogging(LogLevel level);

    void logAsciiValue(LogLevel level, String value, byte[] array);

    void logBinaryValue(LogLevel level, String value, byte[] array);

    void logHexValue(LogLevel level, String value, byte[] array);

    boolean isLoggingEnabled(LogLevel level);
}
