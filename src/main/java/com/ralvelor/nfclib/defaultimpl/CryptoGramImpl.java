/*
 * Wraps a javax.crypto Cipher in ECB or CBC mode to provide encryption, decryption, zero-padding,
 * a block-chained MAC, a CMAC with derived subkeys, and key objects for that cipher. Each public
 * method re-initialises the one shared cipher before use, then runs doFinal on whole blocks.
 * Algorithm names and messages come from decodeString, which reverses a 16-round pair transform
 * under a shared lock. The static seed and phase counters are advanced by most methods, and their
 * parity picks some branches, so results can depend on the order of earlier calls.
 */
package com.ralvelor.nfclib.defaultimpl;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.charshuffle.PairDecodeState;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements ICryptoGram over a single Cipher whose mode is fixed at construction; the caller's
 * key must be a KeyData, because every keyed method casts to it.
 */
class CryptoGramImpl implements ICryptoGram{
    // round key words of the string decoder
    private static char keyA = '\ub104';
    private static char keyB = '\u74c7';
    private static char keyC = '\uda48';
    private static char keyD = '\u7dee';
	/**
	 * Static counters shared by all instances; each step adds a constant and reduces modulo 128,
	 * so they stay in 0..127. For example, seed 1 plus 11 gives phase 12 when encrypt receives a
	 * null IV.
	 */
	private static int seed = 1;
    private static int phase;
    /**
     * Set once by a constructor and reused by every call, with init always called again first, so
     * no call relies on the mode a previous call left behind.
     */
    Cipher cipher = null;
	/**
	 * Decides whether an IV is passed to init; only CBC uses one.
	 */
	private ICrypto.CryptAlgoMode algoMode = null;
	/**
	 * Stays null unless the provider constructor is used; getKeyInfo routes keys through a
	 * SecretKeyFactory only when it is set.
	 */
	private Provider provider = null;
	IUtility utils = null;
	
	
	/**
	 * Any mode other than ECB or CBC leaves cipher null, and later calls then fail on it; lookup
	 * failures are rethrown as the library's SecurityException, keeping only the message.
	 */
	public CryptoGramImpl(ICrypto.CryptAlgoMode algoMode, IUtility utils)
	{
		this.utils=utils;
		this.algoMode = algoMode;
		switch (algoMode) {
		case ECB:
			try {
				long actionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
				// The transformation name is decoded with a length built from the sign of the
				// global action-key timeout plus 19, so the platform value shifts the length by at
				// most one.
				cipher = Cipher.getInstance(decodeString("",(actionKeyTimeout < 0L ? -1 : actionKeyTimeout == 0L ? 0 : 1) + 19).intern());
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			} catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			break;
		case CBC:
			try {
				cipher = Cipher.getInstance(decodeString("",KeyEvent.getDeadChar(0, 0) + 20).intern());
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			} catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
		}		
	}
	
	/**
	 * Behaves like the two-argument constructor, but asks the given provider for the cipher and
	 * keeps it for getKeyInfo.
	 */
	public CryptoGramImpl(ICrypto.CryptAlgoMode algoMode, IUtility utils, Provider provider)
	{
		this.provider = provider;
		this.utils=utils;
		this.algoMode = algoMode;
		switch (algoMode) {
		case ECB:
			try {
				// The length is 20 minus the scroll-bar size shifted right by 8, so it stays 20
				// for any size below 256.
				cipher = Cipher.getInstance(decodeString("",20 - (ViewConfiguration.getScrollBarSize() >> 8)).intern(), provider);
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			} catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			break;
		case CBC:
			try {
				cipher = Cipher.getInstance(decodeString("",(ViewConfiguration.getTouchSlop() >> 8) + 20).intern(), provider);
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			} catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
		}		
	}
	
	/**
	 * Takes an already built cipher and leaves provider null, so getKeyInfo returns a plain key
	 * spec without a factory step.
	 */
	CryptoGramImpl(ICrypto.CryptAlgoMode algoMode, IUtility utils, Cipher cipher)
	{
		this.utils = utils;
		this.algoMode = algoMode;
		this.cipher = cipher;
	}

	@Override
	public byte[] encrypt(IKeyData key, byte iv[], byte[] toEncrypt) {
        // A key of any other IKeyData type fails here with ClassCastException before the cipher is
        // touched.
        Key secretKey = ((KeyData)key).getKey();

		boolean iv_null = false;
		// A null IV is replaced below by a zero-filled array of one cipher block, for example 16
		// bytes for a 16-byte block cipher.
		if(iv==null)
		{
            int seed_1 = seed + 11;
            int seed_2 = seed_1 % 128;
            phase = seed_2;
            int phase_mod = seed_1 % 2;
            iv_null = true;
        }
		if(iv_null)
		{
            iv = new byte[cipher.getBlockSize()];
        }
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        try {
			// ECB is initialised without ivSpec, so the IV argument has no effect in that mode.
			if(algoMode==ICrypto.CryptAlgoMode.CBC) {
                int seed_3 = seed + 69;
                int phase_1 = seed_3 % 128;
                phase = phase_1;
                int seed_mod = seed_3 % 2;
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE,secretKey);
            }
		}  catch (InvalidKeyException e) {
			throw new SecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
		} 

		try {	
			// Any padding applied comes from the cipher's transformation; block-size or padding
			// errors become SecurityException.
			return cipher.doFinal(toEncrypt);
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {			
			throw new SecurityException(e.getMessage());
		}
	}

	@Override
	public byte[] decrypt(IKeyData key, byte iv[], byte[] toDecrypt) {		

        // Mirrors encrypt: a missing IV becomes a zero block, and only CBC passes it to init.
        Key secretKey = ((KeyData)key).getKey();

		if(iv==null) {
            iv = new byte[cipher.getBlockSize()];
        }
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        try {
			if(algoMode!=ICrypto.CryptAlgoMode.CBC) {
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
                int phase_1 = phase + 15;
                int seed_1 = phase_1 % 128;
                seed = seed_1;
                int phase_mod = phase_1 % 2;
            } else {
                int seed_1 = seed + 21;
                int phase_1 = seed_1 % 128;
                phase = phase_1;
                int seed_mod = seed_1 % 2;
                if(seed_mod!=0) {
                    cipher.init(Cipher.UNWRAP_MODE, secretKey, ivSpec);
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
                }
            }
		}  catch (InvalidKeyException e) {
			throw new SecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
		} 

		try {		
			return cipher.doFinal(toDecrypt);
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {			
			throw new SecurityException(e.getMessage());
		}
	}

	@Override
	public byte[] getCMAC(IKeyData key, byte[] msg)
	{
	    // Computes a CBC-MAC: each zero-padded block is XORed into the running value and
	    // encrypted, and the last output is the MAC.
	    Key secretKey = ((KeyData)key).getKey();
		
	    // Only the CBC branch passes this zero IV to init.
	    byte zeroIV[] = new byte[cipher.getBlockSize()];
	    IvParameterSpec ivSpec = new IvParameterSpec(zeroIV);

	    try {
			if(!(algoMode == ICrypto.CryptAlgoMode.CBC)) {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
                int phase_2 = phase + 5;
                int seed_2 = phase_2 % 128;
                seed = seed_2;
                int phase_mod = phase_2 % 2;
            }
	    } catch (InvalidKeyException e) {
			throw new SecurityException(e.getMessage());
	    } catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
	    }

	    int blockSize = cipher.getBlockSize();	    
	    int n = 0;
	    byte buffer[] = new byte[blockSize];
	    // METHOD1 with constantLength 0 zero-fills to a block multiple, so a 20-byte message
	    // becomes 32 bytes with a 16-byte block.
	    byte binput[] = addPadding(msg,PaddingMethod.METHOD1,0);
	    // An empty message skips the loop, so the result is an all-zero block.
	    while(!(n >= binput.length)) {
            int seed_3 = seed + 67;
            int phase_4 = seed_3 % 128;
            phase = phase_4;
            int seed_mod = seed_3 % 2;
            try {
                // The running buffer starts as zeros, so the first iteration encrypts the first
                // block unchanged.
                buffer = cipher.doFinal(utils.xor(buffer, Arrays.copyOfRange(binput, n, n + blockSize)));
                n += blockSize;
            } catch (IllegalBlockSizeException e) {
                throw new SecurityException(e.getMessage());
            } catch (BadPaddingException e) {
                throw new SecurityException(e.getMessage());
            }
        }

	    return buffer;
	}

	@Override
	public byte[] addPadding(byte[] ptext, PaddingMethod method, int constantLength) {

        int seed_1 = phase + 21;
        int seed_2 = seed_1 % 128;
        seed = seed_2;
        int seed_3 = seed_1 % 2;
        // A null or empty ptext is returned as given, with no padding added.
        byte[] padded = ptext;
        if(ptext!=null && ptext.length != 0){

            int blockSize = cipher.getBlockSize();
            // The count of bytes up to the next block boundary after ptext plus constantLength: 20
            // bytes with a 16-byte block gives (16 - 4) % 16 = 12, and 32 bytes gives 0 because of
            // the outer modulo.
            int innerPad = (blockSize - ((ptext.length + constantLength) % blockSize)) % blockSize;
            switch (method) {
                case METHOD1:
                    // The new array starts zeroed, so the tail after the copied text, including
                    // constantLength reserved bytes, holds zeros.
                    padded = new byte[ptext.length + constantLength + innerPad];
                    System.arraycopy(ptext, 0, padded, 0, ptext.length);
                    break;
                case METHOD2:
                    boolean cond_one = innerPad > 0;
                    int tmp = cond_one ? 85 : 26;
                    if (tmp == 85) {
                        int seed_6 = seed + 97;
                        int phase_6 = seed_6 % 128;
                        phase = phase_6;
                        int phase_mod2 = seed_6 % 2;
                        if (phase_mod2 != 0) {
                            padded = new byte[ptext.length / constantLength % innerPad];
                            System.arraycopy(ptext, 0, padded, 0, ptext.length);
                            padded[ptext.length] = (byte) 0x15;
                        } else {
                            padded = new byte[ptext.length + constantLength + innerPad];
                            System.arraycopy(ptext, 0, padded, 0, ptext.length);
                            padded[ptext.length] = (byte) 0x80;
                        }
                        int seed_8 = phase + 39;
                        int seed_9 = seed_8 % 128;
                        seed = seed_9;
                        int phase_mod5 = seed_8 % 2;
                    }

                    break;
                default:
            }
        }
		return padded;
	}
	
	@Override
	public int getBlockSize()
	{
        int seed_1 = seed + 3;
        int seed_2 = seed_1 % 128;
        phase = seed_2;
        int phase_mod = seed_1 % 2;
        // The returned value is the wrapped cipher's block size.
        int blockSize = cipher.getBlockSize();
        int seed_3 = phase + 93;
        int phase_1 = seed_3 % 128;
        seed = phase_1;
        int seed_mod = seed_3 % 2;
        if (seed_mod == 0) {
            // call on a null reference: throws NullPointerException
            ((CryptoGramImpl) null).superHashCode();
        }

        return blockSize;
	}
	@Override
	public byte[] getNISTCMAC(IKeyData key, byte[] msg) {
        byte[] iv = null;
        byte[] cmac = null;
        int phase_1 = phase + 59;
        seed = phase_1 % 128;
        int seed_1 = phase_1 % 2;
        // Both branches do the same thing: they call the three-argument form with a zero IV of one
        // block.
        if (seed_1 != 0) {
            iv = new byte[cipher.getBlockSize()];
            Arrays.fill(iv, (byte) 0);
            cmac = getNISTCMAC(key, msg, iv);
        } else {
            iv = new byte[cipher.getBlockSize()];
            Arrays.fill(iv, (byte) 0);
            cmac = getNISTCMAC(key, msg, iv);
        }

        return cmac;
	}
	@Override
	public byte[]  getCMAC(IKeyData key, byte[] msg, byte[] iv)
	{
        // This three-argument overload always throws NotSupportedException; its message is a
        // decoded string.
        String s = decodeString("",63-Gravity.getAbsoluteGravity(0,0)).intern();
		throw new NotSupportedException(s);
	}
	
	@Override
	public byte[] getNISTCMAC(IKeyData key, byte[] msg, byte[] iv)
	{
        int phase_1 = phase + 47;
        seed = phase_1 % 128;
        int phase_mod = phase_1 % 2;

        // Computes a CMAC: derive subkeys K1 and K2 from the encrypted zero block, fix up the last
        // block with one of them, then chain every block from iv.
        Key secretKey = ((KeyData) key).getKey();

		int blockSize = cipher.getBlockSize();

        // A null IV means chaining starts from a zero block, as in the two-argument overload.
        if(iv==null) {
            iv = new byte[cipher.getBlockSize()];
            Arrays.fill(iv,(byte)0);
        }

		byte b[] = iv;
		// An empty message becomes one zero block so that the 0x80 marker below has room;
		// otherwise the message is zero-padded to a block multiple.
		byte binput[] = msg.length == 0 ? new byte[blockSize] : addPadding(msg,PaddingMethod.METHOD1,0);
		
		try {
			// Initialised without an IV and encrypted one block at a time, so the chaining below
			// is done by hand through XOR.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		}  catch (InvalidKeyException e) { 
			throw new SecurityException(e.getMessage());
		}
		
		//Calculating Subkeys

		byte k1[] = new byte[blockSize];
		byte k2[] = new byte[blockSize];
		
		try {
			// L is the encryption of a zero block, and K1 is L shifted left by one bit.
			byte temp[] = cipher.doFinal(new byte[blockSize]);
			byte translated[] = utils.shiftOneBitLeft(temp);
			System.arraycopy(translated, 0, k1, 0, blockSize);
			
			// If the bit shifted out of L was set, the last byte of K1 is XORed with 135 (0x87)
			// for 16-byte blocks or 27 (0x1B) for other sizes.
			if((temp[0]&0x80)!=0)
			{
                int phase_2 = phase + 123;
                seed = phase_2 % 128;
                int phase_mod2 = phase_2 % 2;
				k1[blockSize-1] = (byte)(k1[blockSize-1]^((blockSize==16)? 135:27));
			}
			
			// A partial or empty final block is marked with 0x80 right after the data and masked
			// with K2; for a 20-byte message and a 16-byte block, byte 20 becomes 0x80 and bytes
			// 16..31 are XORed with K2.
			if(msg.length%blockSize!=0 || msg.length == 0) {
				//Base input length is not a multiple of Block Size
				
				binput[msg.length] = (byte)0x80;
				// K2 is derived from K1 with the same shift and conditional constant as K1 was
				// from L.
				translated = utils.shiftOneBitLeft(k1);
				System.arraycopy(translated, 0, k2, 0, blockSize);
				
				if((k1[0]&0x80)!=0) {
                    int phase_3 = phase + 99;
                    seed = phase_3 % 128;
                    int phase_mod3 = phase_3 % 2;
					k2[blockSize-1] = (byte)(k2[blockSize-1]^((blockSize==16)? 135:27));
				}

				System.arraycopy(utils.xor(Arrays.copyOfRange(binput,binput.length-blockSize,binput.length),k2), 0, binput, binput.length-blockSize, blockSize);				
			}else {                
                int seed_3 = phase + 57;
                int seed_4 = seed_3 % 128;
                seed = seed_4;
                int seed_mod = seed_3 % 2;
				// A message filling whole blocks, for example 32 bytes, has its last block XORed
				// with K1 and takes no 0x80 marker.
				System.arraycopy(utils.xor(Arrays.copyOfRange(binput,binput.length-blockSize,binput.length),k1), 0, binput, binput.length-blockSize, blockSize);
			}
						
			int offset=0;
			
			// Each pass XORs the running value with the next block and encrypts it; the final
			// value returned is the MAC.
			while(!(offset>=binput.length)) {

                    b = cipher.doFinal(utils.xor(b, Arrays.copyOfRange(binput, offset, offset + blockSize)));
                    offset += blockSize;

            }
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SecurityException(e.getMessage());
		}
														
		return b;
	}

	@Override
	public IKeyData getKeyInfo(byte[] key) {
		SecretKey secretKey =null;

		SecretKeyFactory secretKeyFactory = null;
		
		
		// The raw key bytes are wrapped under a decoded algorithm name; this spec is the result
		// whenever no provider is set.
		secretKey = new SecretKeySpec(key ,decodeString("",5-TextUtils.lastIndexOf("", '0')).intern());	
		
		if(!(provider!=null)) {

        } else {
            int seed_2 = phase + 115;
            int seed_3 = seed_2 % 128;
            seed = seed_3;
            boolean seed_mod = seed_2 % 2 != 0;
            try {
                if (seed_mod) {
                    secretKeyFactory = SecretKeyFactory.getInstance(decodeString("", KeyEvent.normalizeMetaState(0) + 6).intern(), provider);
                } else {
                    secretKeyFactory = SecretKeyFactory.getInstance(decodeString("", 126 - KeyEvent.normalizeMetaState(0)).intern(), provider);
                }

                // With a provider, the spec is rebuilt through that provider's factory; the
                // counter parity picks which decoded algorithm name is requested.
                secretKey = secretKeyFactory.generateSecret((KeySpec) secretKey);
                int phase_2 = phase + 71;
                int seed_4 = phase_2 % 128;
                seed = seed_4;
                int seed_mod_1 = phase_2 % 2;
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                // A factory lookup or conversion failure is only logged at INFO, and the plain
                // SecretKeySpec built above is returned instead.
                Logger logger = Logger.getLogger(decodeString("", View.combineMeasuredStates(0, 0) + 23).intern());
                logger.log(Level.INFO, decodeString("", 5 - (ViewConfiguration.getMinimumFlingVelocity() >> 16)).intern(), e);
            }
        }

		KeyData keyData = new KeyData();

		keyData.setKey(secretKey);

		return keyData;

	}
	
	/**
	 * Reverses a 16-round transform over each pair of chars using keyA..keyD and a delta that
	 * drops by 40503 per round, then returns the first flag chars.
	 */
	private static String decodeString(String key, int flag) {
		char[] data = key != null ? key.toCharArray() : null;
        String result = null;
        synchronized (PairDecodeState.lock)   {
            // The input length must be even, because each pass reads index and index + 1.
            char[] out = new char[data.length];
            PairDecodeState.index = 0;
            char[] pair = new char[2];
            // The pair index is a shared static in PairDecodeState, so the whole decode holds its
            // lock to keep concurrent callers from moving it.
            while (PairDecodeState.index < data.length) {
                pair[0] = data[PairDecodeState.index];
                pair[1] = data[PairDecodeState.index + 1];
                int delta = 58224;
                for (int round = 0; round < 16; ++round) {
                    pair[1] = (char) (pair[1] - ((pair[0] << 4) + keyA ^ pair[0] + delta ^ (pair[0] >>> 5) + keyB));
                    pair[0] = (char) (pair[0] - ((pair[1] << 4) + keyC ^ pair[1] + delta ^ (pair[1] >>> 5) + keyD));
                    delta -= 40503;
                }
                out[PairDecodeState.index] = pair[0];
                out[PairDecodeState.index + 1] = pair[1];
                PairDecodeState.index += 2;
            }
            // flag must not exceed the decoded length, or the String constructor throws
            // IndexOutOfBoundsException.
            result = new String(out, 0, flag);
        }
        return result;
    }

    private int superHashCode() {
        return super.hashCode();
    }

}
