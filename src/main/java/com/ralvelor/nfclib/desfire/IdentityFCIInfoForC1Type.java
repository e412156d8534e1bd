/*
 * Parses a file control information (FCI) response whose byte at offset 2 is the tag 0xC1, keeping
 * a private copy and decoding it once at construction into fields the getters return. Bytes 4 to 6
 * hold the token size and key versions, byte 7 holds diversification, identity-type and
 * offline-allowed bits, and byte 8 holds capability bits. Flags not set by a bit keep their false
 * defaults, and identityType stays empty unless its bits are clear.
 */
package com.ralvelor.nfclib.desfire;

import android.graphics.Color;
import android.view.KeyEvent;

import com.charshuffle.XorDecodeState;
import com.ralvelor.nfclib.exceptions.UsageException;

public class IdentityFCIInfoForC1Type {

	private int mstTokenSize = 0;
	private byte mstAccessKeyVersion = 0x00;
	private byte offlineTransactionKeyVersion = 0x00;
	private boolean isSecureMessagingSupported = false;
	private boolean isStaticKeyBasedDynamicEncryptionSupported = false;
	private boolean isMSTStaticallySigned = false;
	private boolean isECCDynamicAuthenticationSupported = false;
	private boolean isOfflineTransactionKeyIsDiversified = false;
	private boolean isMSTAccessKeyIsDiversified = false;
	private String identityType = "";
	private boolean isOfflineTransactionIsAllowed = false;
	private final byte[] fciData;

	public IdentityFCIInfoForC1Type(byte[] fciData) {
		this.fciData = new byte[fciData.length];
		System.arraycopy(fciData, 0, this.fciData, 0, fciData.length);
		// The mask is needed because Java bytes are signed, so 0xC1 reads as -63. Input shorter
		// than 3 bytes throws before this check, and decoding reads up to index 8.
		if ((fciData[2] & 0xFF) != 0xC1) {
			throw new UsageException(decryptString("",
					56983 - KeyEvent.keyCodeFromString("")).intern());
		}
		decodeFCIData();
	}
	private static long xorKey = 4830965018929473829L;

	// Decodes an obfuscated string constant with a position-dependent XOR.
	private static String decryptString(String encoded, int key) {
		// Each char is XORed with index times key and with the low 16 bits of xorKey. The index
		// and key live in shared XorDecodeState fields, so the lock keeps concurrent decodes
		// apart.
		char[] strArray = (encoded != null) ? encoded.toCharArray() : null;
		synchronized(XorDecodeState.lock)
		{
			XorDecodeState.key = key;
			char[] str = new char[strArray.length];
			XorDecodeState.index = 0;
			while (XorDecodeState.index < strArray.length)
			{
				str[XorDecodeState.index] = (char) (strArray[XorDecodeState.index] ^ 
								(XorDecodeState.index * XorDecodeState.key) ^
										(xorKey));
				XorDecodeState.index++;
			}
			String strKey = new String(str);
			return strKey;
		}
	}

	private void decodeFCIData() {
		// A signed byte widens with sign extension, so 0x90 gives a token size of -112.
		mstTokenSize = fciData[4];
		mstAccessKeyVersion = fciData[5];
		offlineTransactionKeyVersion = fciData[6];
		
		if ((fciData[8] & 0x01) == 0x01) {
			isSecureMessagingSupported = true;
		}
		
		if ((fciData[8] & 0x02) == 0x02) {
			isStaticKeyBasedDynamicEncryptionSupported = true;
		}

		if ((fciData[8] & 0x10) == 0x10) {
			isMSTStaticallySigned = true;
		}

		if ((fciData[8] & 0x20) == 0x20) {
			isECCDynamicAuthenticationSupported = true;
		}

		// For example, byte 7 = 0x81 marks the offline key as diversified, sets identityType
		// because bits 0x3C are clear, and allows offline transactions.
		if ((fciData[7] & 0x01) == 0x01) {
			isOfflineTransactionKeyIsDiversified =  true;
		}

		if ((fciData[7] & 0x02) == 0x02) {
			isMSTAccessKeyIsDiversified = true;
		}

		// Any set bit among 0x04 to 0x20 leaves identityType as the empty default.
		if ((fciData[7] & 0x3C) == 0x00) {
			identityType = decryptString("", 9257 - Color.red(0)).intern();
		}

		if ((fciData[7] & 0x80) == 0x80) {
			isOfflineTransactionIsAllowed = true;
		}
	}

	public int getMstTokenSize() {
		return mstTokenSize;
	}

	public byte getMstAccessKeyVersion() {
		return mstAccessKeyVersion;
	}

	public byte getOfflineTransactionKeyVersion() {
		return offlineTransactionKeyVersion;
	}

	public boolean isSecureMessagingSupported() {
		return isSecureMessagingSupported;
	}

	public boolean isStaticKeyBasedDynamicEncryptionSupported() {
		return isStaticKeyBasedDynamicEncryptionSupported;
	}

	public boolean isMSTStaticallySigned() {
		return isMSTStaticallySigned;
	}

	public boolean isECCDynamicAuthenticationSupported() {
		return isECCDynamicAuthenticationSupported;
	}

	public boolean isOfflineTransactionKeyIsDiversified() {
		return isOfflineTransactionKeyIsDiversified;
	}

	public boolean isMSTAccessKeyIsDiversified() {
		return isMSTAccessKeyIsDiversified;
	}

	public String getIdentityType() {
		return identityType;
	}

	public boolean isOfflineTransactionIsAllowed() {
		return isOfflineTransactionIsAllowed;
	}
}
