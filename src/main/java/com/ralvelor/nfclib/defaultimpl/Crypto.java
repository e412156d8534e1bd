/*
 * Provides the library's checksums, random bytes, cipher factories and ECDSA verification.
 * checkCRC16 and checkCRC32 recompute crc16 or crc32 over all but the trailing checksum bytes and
 * compare them low byte first. getAESCrypto and getTripleDESCrypto pass the optional provider on
 * to the cryptogram they build. ECDSA verification runs getEcPubKey to turn a 66-character hex key
 * into a key spec, then checkEcdsaSignature, which converts the 32-byte raw signature with
 * derEncodeSignature. Every decode call shares the static XorDecodeState fields under its lock.
 */
package com.ralvelor.nfclib.defaultimpl;

import android.graphics.PointF;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.charshuffle.XorDecodeState;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

public class Crypto implements ICrypto {

	/**
	 * Mixed into every decoded character, together with the per-call key.
	 */
	private static long decodeKey = 4121674504483084604L;
	/**
	 * Stays null with the one-argument constructor, so the cryptogram factories then use the
	 * constructors without a provider.
	 */
	private Provider provider = null;
	private IUtility utility = null;
	public Crypto(IUtility utility) {
		this.utility = utility;
	}

	public Crypto(IUtility utility, Provider provider) {
		this.utility = utility;
		this.provider = provider;
	}

	@Override
	public boolean checkCRC16(byte[] theBuffer) {
		// Needs at least one payload byte plus two CRC bytes, with the low byte first; for [0x41,
		// lo, hi], crc16 runs over [0x41] only.
		return ((theBuffer != null
				&& theBuffer.length >= 3)
				&& ((byte) crc16(Arrays.copyOfRange(theBuffer, 0, theBuffer.length - 2)) == theBuffer[theBuffer.length - 2]) 
				&&
				((byte) (crc16(Arrays.copyOfRange(theBuffer, 0, theBuffer.length - 2)) >> 8) == theBuffer[theBuffer.length - 2 + 1]));
	}

	@Override
	public boolean checkCRC32(byte[] theBuffer) {
		// Same check with a four-byte little-endian trailer, so at least five bytes; the top byte
		// uses >>> so its sign bit shifts in as zero.
		return (theBuffer == null || theBuffer.length < 5) ? false :
			(((byte) crc32(Arrays.copyOfRange(theBuffer, 0, theBuffer.length - 4)) == theBuffer[theBuffer.length - 4] )
					&& ((byte) (crc32(Arrays.copyOfRange(theBuffer, 0, theBuffer.length - 4)) >> 8) == theBuffer[theBuffer.length - 4+1])
					&& ((byte) (crc32(Arrays.copyOfRange(theBuffer, 0, theBuffer.length - 4)) >> 16) == theBuffer[theBuffer.length - 4+2])
					&& ((byte) (crc32(Arrays.copyOfRange(theBuffer, 0, theBuffer.length - 4)) >>> 24) == theBuffer[theBuffer.length - 4+3]));
	}

	@Override
	public int crc16(byte[] theBuffer) {
		// Starts from 0x6363, so an empty buffer returns 0x6363; each byte is folded into the
		// register without bit loops.
		int w_Crc = 0x6363, i, w_Byte;
		for (i = 0; i < theBuffer.length; i++) {
			w_Byte = (0x00FF & theBuffer[i]) ^ w_Crc;
			w_Byte = 0x00FF & w_Byte;
			w_Byte = w_Byte ^ (w_Byte << 4);
			w_Byte = 0x00FF & w_Byte;
			w_Crc = (w_Crc >> 8) ^ (w_Byte << 8) ^ (w_Byte << 3) ^ (w_Byte >> 4);
		}
		// The shifts above can push bits past bit 15, so only the low 16 bits are returned.
		w_Crc = 0xFFFF & w_Crc;
		return w_Crc;
	}

	@Override
	public int crc32(byte[] theBuffer) {
		int CRC32_POLYNOMIAL = 0xEDB88320;
		// Bit-reflected CRC over polynomial 0xEDB88320; the register is returned without a final
		// complement, so an empty buffer gives 0xFFFFFFFF (-1).
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < theBuffer.length; i++) {
			// Sign extension of negative bytes is harmless because the next steps keep only the
			// low 8 bits.
			int b = theBuffer[i];
			b = b ^ crc;
			b = b & 0xFF;
			for (int out_cnt = 0; out_cnt < 8; out_cnt++) {
				if ((b & 1) == 1) {
					b = CRC32_POLYNOMIAL ^ (b >>> 1);
				} else {
					b = b >>> 1;
				}
			}
			crc = (crc >>> 8) ^ b;
		}
		return crc;
	}

	@Override
	public byte[] generateRandom(int sizeInBytes) {
		// A negative size throws here, before the generator is looked up.
		byte[] bytes = new byte[sizeInBytes];
		try {
			SecureRandom secureRand = SecureRandom.getInstance(
					decode("", KeyEvent.getDeadChar(0, 0) + 52127).intern());
			secureRand.nextBytes(bytes);
		} catch (NoSuchAlgorithmException e) {
			e.getStackTrace();
		}
		return bytes;
	}

	@Override
	public ICryptoGram getAESCrypto(CryptAlgoMode algoMode) {
		if (provider == null) {
			return new AesCryptogram(algoMode, utility); 
		} else {
			return new AesCryptogram(algoMode, utility,provider);
		}
	}

	@Override
	public ICryptoGram getTripleDESCrypto(CryptAlgoMode algoMode) {
		if(this.provider == null)
			return new CryptoGramImpl(algoMode, utility);
		
		return new CryptoGramImpl(algoMode, utility, provider);
	}

	@Override
	public IAsymmetricCryptoGram getECDSASecp192CryptoGram() {
		return new ECDSASecp192Cryptogram();
	}

	@Override
	public IAsymmetricCryptoGram getECDSASecp128CryptoGram() {
		return new EcdsaSecp128Cryptogram();
	}

	@Override
	public IAsymmetricCryptoGram getECDSASecp224CryptoGram() {
		return new ECDSASecp224Cryptogram();
	}

	public static ECPublicKeySpec getEcPubKey(String pubkey, ECParameterSpec params) {
		// Extract X and Y coordinates
		if (pubkey != null && pubkey.length() == 66) {
			if (!pubkey.startsWith(decode("", 39607 - (ViewConfiguration.getLongPressTimeout() >> 16)).intern())) {
				return null;
			}
			java.math.BigInteger x = new java.math.BigInteger(pubkey.substring(2, 34), 16);
			java.math.BigInteger y = new java.math.BigInteger(pubkey.substring(34, 66), 16);
			java.security.spec.ECPoint ecPoint = new java.security.spec.ECPoint(x, y);
			java.security.spec.ECPublicKeySpec pubSpec = new java.security.spec.ECPublicKeySpec(ecPoint, params);
			return pubSpec;
		} else {
			return null;
		}
	}

	/**
	 * Returns false on signature, key-spec or key errors, but a NoSuchAlgorithmException from the
	 * fallback factory lookup or the Signature lookup reaches the caller.
	 */
	public static boolean checkEcdsaSignature(ECPublicKeySpec pubSpec, byte[] rawSignSpec, byte[] name_buffer)
			throws NoSuchAlgorithmException {
		java.security.KeyFactory keyFactory;
		try {
			float zeroLength = PointF.length(0.0F, 0.0F);
			keyFactory = java.security.KeyFactory.getInstance(decode("",
					53189 - (zeroLength > 0.0F ? 1 : zeroLength == 0.0F ? 0 : -1)).intern());
		} catch (NoSuchAlgorithmException e) {
			float zeroValue = TypedValue.complexToFloat(0);
			// Runs only when the first factory lookup fails, and uses a second algorithm name.
			keyFactory = java.security.KeyFactory.getInstance(decode("",
					37181 - (zeroValue > 0.0F ? 1 : zeroValue == 0.0F ? 0 : -1)).intern());
		}
		if (keyFactory != null) {
			try {
				// Generate public key
				java.security.PublicKey publicKey = keyFactory.generatePublic(pubSpec);
				long uptimeMillis = android.os.SystemClock.uptimeMillis();
				java.security.Signature signature = java.security.Signature
						.getInstance(decode("", (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 40486).intern());

				// Init and verify signature
				signature.initVerify(publicKey);
				signature.update(name_buffer);

				// Get der encoded signature
				byte[] derencsig = derEncodeSignature(rawSignSpec);

				// verify expects DER, so the raw r‖s pair is converted first.
				boolean dsa_success = signature.verify(derencsig);
				return dsa_success;
			} catch (java.security.SignatureException | java.security.spec.InvalidKeySpecException
					| java.security.InvalidKeyException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Bytes 0–15 are r and bytes 16–31 are s. A value whose top bit is set gets a leading 0x00 so
	 * the DER INTEGER stays positive. For r[0]=0x85 and s[0]=0x12: kRlen=17, kSlen=16, a 38-byte
	 * array, total length 36, r copied at 5 after the 0x00 at 4, s tag at 21, length at 22, and s
	 * copied at 23.
	 */
	public static byte[] derEncodeSignature(byte[] rawSignSpec) {
		// Use der encoding to encode r and s values properly
		byte[] rSignSpec = Arrays.copyOfRange(rawSignSpec, 0, 16);
		byte[] sSignSpec = Arrays.copyOfRange(rawSignSpec, 16, 32);

		int kRlen = rSignSpec.length;
		int kSlen = sSignSpec.length;
		if ((rSignSpec[0] & 0x80) == 0x80)
			kRlen += 1;
		if ((sSignSpec[0] & 0x80) == 0x80)
			kSlen += 1;

		byte[] encodedSig = new byte[6 + kRlen + kSlen];
		// SEQUENCE type and length
		encodedSig[0] = 0x30;
		// Length of the rest of the byte block
		encodedSig[1] = (byte) (4 + kRlen + kSlen);
		// Type r value
		encodedSig[2] = 0x02;
		// Length of Next Value
		encodedSig[3] = (byte) kRlen;
		// Type s value
		encodedSig[4 + kRlen] = 0x02;
		encodedSig[5 + kRlen] = (byte) kSlen;
		// Fill r and s values into final der signature
		encodedSig[4] = 0x00;
		encodedSig[6 + kRlen] = 0x00;
		java.lang.System.arraycopy(rSignSpec, 0, encodedSig, 4 + kRlen - rSignSpec.length, rSignSpec.length);
		java.lang.System.arraycopy(sSignSpec, 0, encodedSig, 6 + kRlen + kSlen - sSignSpec.length, sSignSpec.length);
		return encodedSig;
	}

	// Decodes an obfuscated string constant
	private static String decode(String encoded, int key) {
		char[] chars = encoded != null ? encoded.toCharArray() : null;
		String decoded;
		// The key and index are static fields of XorDecodeState, so the lock keeps other callers
		// from changing them mid-loop.
		synchronized (XorDecodeState.lock) {
			XorDecodeState.key = key;
			char[] result = new char[chars.length];
			XorDecodeState.index = 0;
			while (XorDecodeState.index < chars.length) {
				result[XorDecodeState.index] = (char) (chars[XorDecodeState.index]
						^ XorDecodeState.index * XorDecodeState.key ^ decodeKey);
				XorDecodeState.index++;
			}
			decoded = new String(result);
		}
		return decoded;
	}
}
