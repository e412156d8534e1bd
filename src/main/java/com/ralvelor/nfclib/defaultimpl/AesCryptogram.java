/*
 * Chooses an AES cipher from the mode and hands it to CryptoGramImpl: CBC gets AES/CBC/NoPadding,
 * and every other mode gets AES/ECB/NoPadding. Because neither pads, input must come in whole
 * 16-byte blocks. A provider, when given, decides which JCE provider supplies the cipher.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;

/**
 * The AES cryptogram: CryptoGramImpl's encryption, CMAC and padding on an AES cipher.
 */
class AesCryptogram extends CryptoGramImpl {

	AesCryptogram(ICrypto.CryptAlgoMode algoMode, IUtility utils) {
		super(algoMode, utils, cipher(algoMode, null));
	}

	AesCryptogram(ICrypto.CryptAlgoMode algoMode, IUtility utils, Provider provider) {
		super(algoMode, utils, cipher(algoMode, provider));
	}

	private static Cipher cipher(ICrypto.CryptAlgoMode algoMode, Provider provider) {
		String transformation = algoMode == ICrypto.CryptAlgoMode.CBC ? "AES/CBC/NoPadding" : "AES/ECB/NoPadding";
		try {
			return provider == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, provider);
		} catch (GeneralSecurityException e) {
			// A JCE failure, such as an unknown transformation or provider, is rethrown as the
			// library's SecurityException with only its message.
			throw new SecurityException(e.getMessage());
		}
	}
}
