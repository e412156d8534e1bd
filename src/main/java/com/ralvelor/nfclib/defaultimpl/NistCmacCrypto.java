package com.ralvelor.nfclib.defaultimpl;

import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.charshuffle.PlayfairCipher;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

final class NistCmacCrypto extends CryptoGramImpl {

	private static int dispatchCounter;
	private static int nextState = 1;
	private final IUtility utility = utils;

	public NistCmacCrypto(ICrypto.CryptAlgoMode cryptAlgoMode,IUtility apdu) {
		super(cryptAlgoMode, apdu);
	}
	
	public NistCmacCrypto(ICrypto.CryptAlgoMode cryptAlgoMode,IUtility apdu,Provider provider) {
		super(cryptAlgoMode, apdu, provider);	
	}
		
	@Override
	public final byte[] getNISTCMAC(IKeyData key, byte[] toCMAC, byte[] initVector)	{
		 Key dataKey = ((KeyData)key).getKey();
		 int blockSize = cipher.getBlockSize();

		byte[] iv = null;
		if (initVector != null) {
		    iv = initVector;
		}else {
			nextState = (dispatchCounter + 13) % 128;
		    // null treat as zeros
		    iv = new byte[cipher.getBlockSize()];
		    Arrays.fill(iv, (byte) 0x00);
		}
		
		byte[] defaultArray = null;
		if (toCMAC == null || toCMAC.length == 0) {
		    // null treat as zeros
		    defaultArray = new byte[16];
		}else {
			defaultArray = toCMAC;
		}
		
		byte[] cmacData = null;

		if (defaultArray.length % 16 != 0) {
			byte paddStart=54;
			byte paddStop=16;
			int state = dispatchCounter + 109;
			nextState = state % 128;
			int paddValue;
			if (state % 2 == 0){
				paddValue = paddStart >> defaultArray.length;
			}else{
				paddValue = paddStop - defaultArray.length % paddStop;
			}
		    cmacData = addPadding(defaultArray, ICryptoGram.PaddingMethod.METHOD1, paddValue);
		}else {
		    cmacData = new byte[defaultArray.length];
		    System.arraycopy(defaultArray, 0, cmacData, 0, defaultArray.length);
		}

		byte[] subkey1 = new byte[blockSize];
		byte[] subkey2 = new byte[blockSize];

		try {

		    cipher.init(Cipher.ENCRYPT_MODE, dataKey);
		} catch (InvalidKeyException e1) {
		    throw new SecurityException(e1.getMessage());
		}

		
		try {
		    /*K1 and K2 are obtained through the following procedures:
		    L = CIPHK(0b);
		    if MSB1(L) = 0, then K1 = L << 1;
		    else K1 = (L << 1) ⊕ Rb;
		    if MSB1(K1) = 0, then K2 = K1 << 1;
		    else K2 = (K1 << 1) ⊕ Rb;*/
		    byte[] l = cipher.doFinal(new byte[blockSize]);
		    AudioTrack.getMaxVolume();
		    ViewConfiguration.getTapTimeout();
		    utility.dumpBytes(l);
		    System.arraycopy(utility.shiftOneBitLeft(l), 0, subkey1, 0, blockSize);
		    
		    int rb = 0x1B;
		    
		    if ((l[0] & 0x80) != 0) {
		    	dispatchCounter = (nextState + 79) % 128;
		    	int rbK1;
		    	if (blockSize == 16) {
		    		dispatchCounter = (nextState + 13) % 128;
		    		rbK1 = 0x87;
		    	} else {
		    		rbK1 = rb;
		    	}
		        subkey1[blockSize - 1] = (byte) (rbK1 ^ subkey1[blockSize - 1]);
		        dispatchCounter = (nextState + 27) % 128;
		    }

		    ImageFormat.getBitsPerPixel(0);
		    View.MeasureSpec.getMode(0);
		    utility.dumpBytes(subkey1);

		    if (defaultArray.length % 16 == 0) {
		    	/*A complete last block is masked with K1*/
		    	System.arraycopy(
		    			utility.xor(Arrays.copyOfRange(cmacData,
		    					cmacData.length - blockSize,
		    					cmacData.length), subkey1),
		    			0, cmacData,
		    			cmacData.length - blockSize,
		    			blockSize);
		    	Process.getThreadPriority(0);
		    	ExpandableListView.getPackedPositionChild(0L);
		    	ViewConfiguration.getFadingEdgeLength();
		    	ViewConfiguration.getScrollBarSize();
		    	utility.dumpBytes(subkey2);
		    } else {
		    	// the padding of an incomplete last block starts with the 0x80 marker
		    	cmacData[defaultArray.length] = (byte) 0x80;
		    	ExpandableListView.getPackedPositionForChild(0, 0);
		    	ViewConfiguration.getEdgeSlop();
		    	/*K2 is constructed in a similar manner by using K1 rather than L as input */
		    	System.arraycopy(utility.shiftOneBitLeft(subkey1), 0, subkey2, 0, blockSize);
		    	if ((subkey1[0] & 0x80) != 0) {
		    		dispatchCounter = (nextState + 121) % 128;
		    		subkey2[blockSize - 1] ^= blockSize == 16 ? 0x87 : rb;
		    	}
		    	Process.myPid();
		    	ViewConfiguration.getTouchSlop();
		    	utility.dumpBytes(subkey2);

		    	byte[] temp1 = Arrays.copyOfRange(cmacData,
		    			cmacData.length - blockSize,
		    			cmacData.length);

		    	/*A padded last block is masked with K2*/
		    	System.arraycopy(
		    			utility.xor(temp1,
		    					subkey2),
		    			0, cmacData,
		    			cmacData.length - blockSize,
		    			blockSize);
		    	KeyEvent.keyCodeFromString("");
		    	KeyEvent.keyCodeFromString("");
		    	utility.dumpBytes(cmacData);
		    }

		    for (int i = 0; i < cmacData.length; i += blockSize) {
		    	nextState = (dispatchCounter + 35) % 128;
		        iv = cipher.doFinal(utility.xor(
		                iv, Arrays.copyOfRange(cmacData, i, i
		                        + blockSize)));
		        dispatchCounter = (nextState + 31) % 128;
		    }
		} catch (IllegalBlockSizeException e) {
		    throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
		    throw new SecurityException(e.getMessage());
		}

		int state = dispatchCounter + 17;
		nextState = state % 128;
		if (state % 2 == 0) {
			KeyEvent.getDeadChar(1, 1);
		} else {
			KeyEvent.getDeadChar(0, 0);
		}
		Process.myTid();
		utility.dumpBytes(iv);
		return iv;
	}
	
	/*---------------charshuffle------------------------*/
	
	private static String decryptString(byte b, String string, final int length){
        char[] charArray = string != null ?  string.toCharArray() : null;
		    synchronized (PlayfairCipher.lock) 
		    {
		    	// Use the key char grid
		    	char[] grid = cipherGrid;
		        char gridDim = gridSize;
		        int charGridLen;
		        
		    	// The characters are processed as pairs (2-grams)
		    	char[] plaintext = new char[ length ];
		    	// We have to have an even length, if we have not
		    	// the last odd character is only shifted
		    	if( length % 2 != 0 )
		    	{
		    		charGridLen = length-1;
		    		plaintext[ charGridLen ] = (char)( charArray[ charGridLen ] - (int)b );
		    	}
		    	else
		    		charGridLen =  length;
		    	
		    	
		    	if( charGridLen > 1 )
		    	{
		    		for( PlayfairCipher.index = 0; PlayfairCipher.index < charGridLen; )
		    		{
		    			// Get the character at the current index
		    			PlayfairCipher.charA = charArray[ PlayfairCipher.index ];
		    			// Get the next character
		    			PlayfairCipher.charB = charArray[ PlayfairCipher.index + 1 ];
		    			if( PlayfairCipher.charA == PlayfairCipher.charB )
		    			{
		    				// Equal characters are only shifted
		    				plaintext[ PlayfairCipher.index ] = (char)( PlayfairCipher.charA - b ) ;
		    				plaintext[ PlayfairCipher.index + 1 ] = (char)( PlayfairCipher.charB - b ) ;
		    			}
		    			else
		    			{
		    				// Find their row and column coordinates
		    				PlayfairCipher.row1 = PlayfairCipher.charA/gridDim;
		    				PlayfairCipher.col1 = PlayfairCipher.charA%gridDim;
		    				PlayfairCipher.row2 = PlayfairCipher.charB/gridDim;
		    				PlayfairCipher.col2 = PlayfairCipher.charB%gridDim;
		    				// Playfair rule 1) on the same column:
		    				// 	=> character above in grid
		    				if( PlayfairCipher.col1 == PlayfairCipher.col2 )
		    				{
		    					PlayfairCipher.row1 = ( PlayfairCipher.row1 + gridDim - 1 ) % gridDim;
		    					PlayfairCipher.row2 = ( PlayfairCipher.row2 + gridDim - 1 ) % gridDim;
		    					int t1 =  PlayfairCipher.row1 * gridDim + PlayfairCipher.col1;
		    					int t2 =  PlayfairCipher.row2 * gridDim + PlayfairCipher.col2;
		    					// Output into the plaintext
		    					plaintext[ PlayfairCipher.index ] = grid[ t1 ];
		    					plaintext[ PlayfairCipher.index + 1 ] = grid[ t2 ];
		    				}
		    				else if( PlayfairCipher.row1 == PlayfairCipher.row2 ) // Same row
		    				{
		    					// Playfair rule 2) character to the left of grid space
		    					PlayfairCipher.col1 = ( PlayfairCipher.col1 + gridDim - 1 ) % gridDim;
		    					PlayfairCipher.col2 = ( PlayfairCipher.col2 + gridDim - 1 ) % gridDim;
		    					int t1 =  PlayfairCipher.row1 * gridDim + PlayfairCipher.col1;
		    					int t2 =  PlayfairCipher.row2 * gridDim + PlayfairCipher.col2;
		    					// Output into the plaintext
		    					plaintext[ PlayfairCipher.index ] = grid[ t1 ];
		    					plaintext[ PlayfairCipher.index + 1 ] = grid[ t2 ];
		    				}
		    				else // Playfair rule 3) Not on the same row or column, swap columns
		    				{
		    					int t1 =  PlayfairCipher.row1 * gridDim + PlayfairCipher.col2;
		    					int t2 =  PlayfairCipher.row2 * gridDim + PlayfairCipher.col1;
		    					// Output into the plaintext
		    					plaintext[ PlayfairCipher.index ] = grid[ t1 ];
		    					plaintext[ PlayfairCipher.index + 1 ] = grid[ t2 ];
		    				}
		    			}
		    			// Advance index two places
		    			PlayfairCipher.index = PlayfairCipher.index + 2;
		    		}
		    		
		    	}    	
		    	
		    	// Unmask every character
		        for (int i1 = 0; i1 < length ; i1++) 
		        {
		        	plaintext[ i1 ] ^= 13722;
		        }
		        
		        // Finally to string
		        String algoStr = new String( plaintext );
		        
		        return algoStr;
		    }
	}
	
	private static char[] cipherGrid = {};
	private static char gridSize = 4;
		
}
