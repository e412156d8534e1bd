/*
 * Reads a fixed-size block from the card and checks that exactly 56 bytes come back. The APDU is
 * fixed and carries a one-byte command header. The authenticated flag passed to either
 * communication-mode getter picks Plain or Encrypted and is stored, so a getter must run before
 * handleResponse for it to know whether to strip padding. handleResponse checks the status word,
 * removes padding for encrypted replies, then checks the length before marking the command
 * finished. decodePlayfairString builds the length-error message under PlayfairCipher.lock.
 */
package com.ralvelor.nfclib.desfire;

import com.charshuffle.PlayfairCipher;
import com.ralvelor.nfclib.exceptions.UsageException;

class MFPReadSignatureCommand extends AbstractMIFAREPrimeCommand {

	private byte[] readSignatureResponse;
	/**
	 * Written by both communication-mode getters, so the most recent call decides how
	 * handleResponse treats the data.
	 */
	private boolean isAuthenticated;
	// rolling counters advanced on every call
	private static int nextSequence = 1 
	, sequence;
	private static char[] playfairKeyTable = {};
	private static char keyTableDimension = 5;

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU(
				(byte) 0x90, (byte) 0x3C, (byte) 0, (byte) 0);

		// A one-byte header of 0x00 is attached after construction, so each request sends the same
		// bytes.
		byte tableOfCommandHeader[] = {(byte) 00};
		apdu.setCommandHeader(tableOfCommandHeader);
		sequence = ( nextSequence + 5 ) % 128;
		return apdu;
	}

	@Override
	public boolean isAuthenticationRequired() {
	nextSequence = ( sequence + 91 ) % 128;
	nextSequence = ( sequence + 87 ) % 128;
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
		// Authenticated sessions send the command encrypted; otherwise it goes plain.
		isAuthenticated = authenticated;
		if(authenticated){
			nextSequence = ( sequence + 31 ) % 128;
			return MFPCard.CommunicationMode.Encrypted;
		}
	nextSequence = ( sequence + 3 ) % 128;
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
	nextSequence = ( sequence + 99 ) % 128;
		isAuthenticated = authenticated;
		if(!authenticated){
			return MFPCard.CommunicationMode.Plain;
		}
	nextSequence = ( sequence + 125 ) % 128;
	return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public Object returnResponse() {
		sequence = ( nextSequence + 19 ) % 128;
		byte result[] = readSignatureResponse;
	sequence = ( nextSequence + 35 ) % 128;
		return result;
	}

	@Override
	public void handleResponse(ResponseAPDU apdu) {
	nextSequence = ( sequence + 75 ) % 128;
		Error.checkForISO7816Error(apdu.getResponseCode());
		readSignatureResponse = apdu.getResponseData();
		if(isAuthenticated){
			// Padding is removed only from encrypted replies, and the 56-byte check below runs on
			// the unpadded data.
			readSignatureResponse = CryptoUtil.removeMethod2Padding(readSignatureResponse);
		nextSequence = ( sequence + 57 ) % 128;
		}
		// Any other length throws before setExecutionOver, so the command is marked finished only
		// for a well-formed reply.
		if(readSignatureResponse.length != 56){
			throw new UsageException(decodePlayfairString((byte) 70, "", 55).intern());
		}
		setExecutionOver(true);
	sequence = ( nextSequence + 109 ) % 128;
	}


	/**
	 * Decodes the first s chars of s_string: chars are taken in pairs and mapped through
	 * playfairKeyTable laid out as a square grid with sides of keyTableDimension, then each result
	 * is XORed with a fixed mask; s_string needs at least s chars.
	 */
	static private String decodePlayfairString( byte k, String s_string, int s )
	{
		char[] plainChars = s_string != null ? s_string.toCharArray() : null;

		synchronized ( PlayfairCipher.lock )
		{
			char[] key = playfairKeyTable;
			char dimension = keyTableDimension;
			char plaintext[] = new char[ s ];
			// an odd trailing character is only shifted, the rest is decoded in pairs
			int pairLimit;
			// With s of 55, pairLimit is 54: chars 0 to 53 are decoded as 27 pairs, and char 54 is
			// only shifted down by k.
			if ( plaintext.length % 2 != 0 )
			{
				pairLimit = plaintext.length - 1;
				plaintext[ pairLimit ] = ( char ) ( plainChars[ pairLimit ] - k );
			}
			else
			{
				pairLimit = plaintext.length;
			}

			if ( pairLimit > 1 )
			{
				for ( PlayfairCipher.index = 0; PlayfairCipher.index < pairLimit; PlayfairCipher.index += 2 )
				{
					PlayfairCipher.first = plainChars[ PlayfairCipher.index ];
					PlayfairCipher.second = plainChars[ PlayfairCipher.index + 1 ];

					// A pair of equal chars has no grid position of its own, so both are only
					// shifted by k.
					if ( PlayfairCipher.first == PlayfairCipher.second )
					{
						plaintext[ PlayfairCipher.index ] = ( char ) ( PlayfairCipher.first - k );
						plaintext[ PlayfairCipher.index + 1 ] = ( char ) ( PlayfairCipher.second - k );
					}
					else
					{
						// Each char code is read as a grid position: with dimension 5, code 12 is
						// row 2, column 2.
						PlayfairCipher.row1 = PlayfairCipher.first / dimension;
						PlayfairCipher.col1 = PlayfairCipher.first % dimension;
						PlayfairCipher.row2 = PlayfairCipher.second / dimension;
						PlayfairCipher.col2 = PlayfairCipher.second % dimension;

						if ( PlayfairCipher.col1 == PlayfairCipher.col2 )
						{  // characters are in same column

							// Same column moves each row up one with wrap-around: row 0 becomes
							// row 4 when dimension is 5.
							PlayfairCipher.row1 = ( PlayfairCipher.row1 + dimension - 1 ) % dimension;
							PlayfairCipher.row2 = ( PlayfairCipher.row2 + dimension - 1 ) % dimension;
							int x = PlayfairCipher.row1 * dimension + PlayfairCipher.col1;
							int y = PlayfairCipher.row2 * dimension + PlayfairCipher.col2;
							plaintext[ PlayfairCipher.index ] = key[ x ];
							plaintext[ PlayfairCipher.index + 1 ] = key[ y ];
						}
						else if ( PlayfairCipher.row1 == PlayfairCipher.row2 )
						{     // characters are in same row

							// Same row moves each column left one, wrapping the same way.
							PlayfairCipher.col1 = ( PlayfairCipher.col1 + dimension - 1 ) % dimension;
							PlayfairCipher.col2 = ( PlayfairCipher.col2 + dimension - 1 ) % dimension;
							int x = PlayfairCipher.row1 * dimension + PlayfairCipher.col1;
							int y = PlayfairCipher.row2 * dimension + PlayfairCipher.col2;
							plaintext[ PlayfairCipher.index ] = key[ x ];
							plaintext[ PlayfairCipher.index + 1 ] = key[ y ];
						}
						else
						{                               // characters are not in same row or column

							// Otherwise each char keeps its row and takes the other char's column,
							// the rectangle's opposite corners.
							int x = PlayfairCipher.row1 * dimension + PlayfairCipher.col2;
							int y = PlayfairCipher.row2 * dimension + PlayfairCipher.col1;
							plaintext[ PlayfairCipher.index ] = key[ x ];
							plaintext[ PlayfairCipher.index + 1 ] = key[ y ];
						}
					}
				}
			}

			// The mask runs over all s chars, including the shifted odd one and shifted equal
			// pairs, after the grid step.
			for ( int location = 0; location < s; location++ )
			{
				plaintext[ location ] = ( char ) ( plaintext[ location ] ^ 0x359a );
			}

			return new String( plaintext );
		}

	}
}
