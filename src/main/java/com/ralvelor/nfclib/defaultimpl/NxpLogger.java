/*
 * Routes the library's log calls to a java.util.logging Logger. Logging is switched per level by
 * static flags, so enabling or disabling a level affects every instance. DEBUG messages are never
 * written, and the byte-array log methods write nothing. decodeKey is set by the static
 * initializer before any decode call can run.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.charshuffle.core.KeyedShuffle;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NxpLogger implements ILogger {

	private static long decodeKey;
	private static boolean infoEnabled = true; 
	private static boolean warningEnabled = true; 
	private static boolean errorEnabled = true;
	
	/**
	 * The tag is passed as the record's parameter, which the formatter can insert where the
	 * message contains {0}.
	 */
	private Logger logger = Logger.getLogger(NxpLogger.class.getName()); 

	static {
		initDecodeKey();
	}
	
	@Override
	public void log(LogLevel level, String tag, String message) {
		
		switch (level){
		case INFO:{
			if ( infoEnabled == true) {
				logger.log(Level.INFO, message, String.valueOf(tag));
			}
			break;
		}
		case WARNING: {
			if(warningEnabled == true){
				// Warnings are emitted twice, once with the tag parameter and once plainly through
				// warning().
				logger.log(Level.WARNING, message, String.valueOf(tag));
				logger.warning(message);
			}
			break;
		}
		case ERROR: {
			if(errorEnabled == true){
				// For errors the tag is also written into the text, joined to the message by a
				// decoded separator.
				logger.log(Level.SEVERE, (String.valueOf(tag) + decode("", android.graphics.ImageFormat.getBitsPerPixel(0) + 1).intern() + message), String.valueOf(tag));
			}
			break;
		}
		case DEBUG:
			break;
		}
	}

	@Override
	public void enableLogging(LogLevel level) {
		
		switch (level){
		case INFO: {
			infoEnabled = true;
			break;
		}
		case WARNING: {
			warningEnabled = true;
			break;
		}
		case ERROR:{
			// Falls through to the DEBUG case, which only breaks, so no other flag changes.
			errorEnabled = true;
		}
		case DEBUG:
			break;
		
		}
		
	}

	@Override
	public void disableLogging(LogLevel level) {

		switch (level){
		case INFO:{
			infoEnabled = false;
			break;
		}
		case WARNING:{
			warningEnabled = false;
			break;
		}
		case ERROR:{
			errorEnabled = false;
			break;
		}
		case DEBUG:
			break;
		}
	}
	
	@Override
	public void log(LogLevel level, String tag, String message, Throwable e) {
		// Reuses the three-argument log, so level filtering still applies; the exception's message
		// is appended after a decoded separator.
		log(level, tag, ( message
				+ decode("", android.graphics.Color.argb(0, 0, 0, 0)).intern()  
				+
				e.getMessage()));
	}
	
	@Override
	public void logAsciiValue(LogLevel level, String value, byte[] array) {
		//Do Nothing
	}
	@Override
	public void logBinaryValue(LogLevel level, String value, byte[] array) {
		//Do Nothing
	}

	@Override
	public void logHexValue(LogLevel level, String value, byte[] array) {
		//Do Nothing
	}

	@Override
	public boolean isLoggingEnabled(LogLevel level) {
		
		switch (level){
		case INFO:{
			return infoEnabled;
		}
		case WARNING: {
			return warningEnabled;
		}
		case ERROR: {
			return errorEnabled;
		}
		case DEBUG: {
			return false;
		}
		}
		return false;
	}

	public static void save() {
	}

	static void initDecodeKey() {
		decodeKey = 8379617184927492596L;
	}

	// Decodes an obfuscated string constant
	private static String decode(String encoded, int key) {
		char[] chars = encoded != null ? encoded.toCharArray() : null;
		String decoded;
		synchronized (KeyedShuffle.lock) {
			// The first four characters of init's result act as a rolling key, XORed in by index
			// modulo 4, and they are cut from the returned string.
			char[] result = KeyedShuffle.init(decodeKey, chars, key);
			KeyedShuffle.index = 4;
			while (KeyedShuffle.index < result.length) {
				KeyedShuffle.offset = KeyedShuffle.index - 4;
				result[KeyedShuffle.index] = (char) (result[KeyedShuffle.index]
						^ result[KeyedShuffle.index % 4] ^ KeyedShuffle.offset * decodeKey);
				KeyedShuffle.index++;
			}
			decoded = new String(result, 4, result.length - 4);
		}
		return decoded;
	}
}
