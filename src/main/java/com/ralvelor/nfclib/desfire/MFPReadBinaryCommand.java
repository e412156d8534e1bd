/*
 * Builds an ISO 7816 READ BINARY request (instruction byte 0xB0) and keeps the bytes the card
 * sends back. generateAPDU checks offset and length, then chooses P1 from either a short file
 * identifier or the high bits of the offset. The command only runs unauthenticated: both
 * communication-mode getters return Plain and throw UsageException when asked for an authenticated
 * mode. handleResponse must run before returnResponse, which otherwise yields null.
 * decodeBlowfishString builds the exception messages and takes BlowfishCipher.lock because it
 * works through that class's static fields.
 */
package com.ralvelor.nfclib.desfire;

import com.charshuffle.BlowfishCipher;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

class MFPReadBinaryCommand extends AbstractMIFAREPrimeCommand {


	/**
	 * Used as the Le byte and as the P1/P2 offset, and only checked once generateAPDU runs, so the
	 * constructor accepts any values.
	 */
	private final int length;
	private final int offset;
	/**
	 * A non-null, non-empty id switches to short-file addressing and must then hold at least two
	 * bytes, because index 1 is read after the reversal.
	 */
	private byte[] fileId;
	/**
	 * Stays null until handleResponse has stored the card's data bytes.
	 */
	private byte[] isoReadResponse;
	/**
	 * Cloned on each decode, so the cipher rounds never change the shared table.
	 */
	private static int[] cipherKeyTable = {};
	// rolling counters advanced on every call
	private static int nextSequence = 1 
	, sequence;

	MFPReadBinaryCommand(byte[] fileID, int offset, int length) {
		fileId = fileID;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(
			MFPCard.APDUFormat format) {
		// The counters are static and shared by every instance; each update keeps them in 0..127,
		// and they never change what a method returns.
		nextSequence = ( sequence + 47 ) % 128;

		if(offset < 0){
			throw new UsageException(decodeBlowfishString(new int[]{}, 40).intern());
		}

		if(length <= 0){
			throw new UsageException(decodeBlowfishString(new int[]{}, 36).intern());
		}

		byte msb;

		// A null or empty id falls back to plain offset addressing, where P1 carries the offset's
		// high byte.
		if(null != fileId){
			nextSequence = ( sequence + 31 ) % 128;
			if(fileId.length != 0){
				fileId = CustomModules.getUtility().reverseBytes(fileId);
				// Bit 7 set in P1 marks short-file addressing, and the low five bits carry the id;
				// if the reversed id has 0x05 at index 1, P1 is 0x85.
				msb = (byte) (( fileId[1] & 0x1F ) | 0x80);
			}
			else{
				// Offset 0x0123 gives P1 0x01 and P2 0x23; bit 7 is masked off so P1 cannot be
				// taken as a short file id.
				msb = (byte) ((offset >> 8) & 0x7F);
			}
		}
		else{
			msb = (byte) ((offset >> 8) & 0x7F);
		}



		// The byte casts keep only the low eight bits, so a length of 256 is sent as Le 0x00 and
		// offset 0x0123 as P2 0x23.
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0
				, (byte) 0xB0
				, msb
				, (byte)offset
				, (byte) length);
		sequence = ( nextSequence + 101 ) % 128;
		return apdu;
	}

	@Override
	public boolean isAuthenticationRequired() {
		nextSequence = ( sequence + 115 ) % 128;
		sequence = ( nextSequence + 47 ) % 128;
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
	sequence = ( nextSequence + 111 ) % 128;
		if(authenticated){
			throw new UsageException(decodeBlowfishString(new int[]{}, 46).intern());
		}
		nextSequence = ( sequence + 43 ) % 128;
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {

	nextSequence = ( sequence + 121 ) % 128;
		if(authenticated){
			throw new UsageException(decodeBlowfishString(new int[]{}, 46).intern());
		}
		sequence = ( nextSequence + 65 ) % 128;
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public Object returnResponse() {
		nextSequence = ( sequence + 105 ) % 128;
		Object isoFileResponse = isoReadResponse;
		return isoFileResponse;
	}

	@Override
	public void handleResponse(ResponseAPDU apdu) {
		sequence = ( nextSequence + 111 ) % 128;
		// The status check runs before the flag and data are set, so a failed read throws and
		// leaves both untouched.
		Error.checkForISO7816Error(((apdu.getResponseCode())));
		setExecutionOver(true);
		isoReadResponse = apdu.getResponseData();
	}

	/**
	 * Turns each pair of ints into four chars, so the buffer holds twice as many chars as key has
	 * ints; result_len then cuts the string to the message length.
	 */
	static private String decodeBlowfishString( int[] key, int result_len )
	{
		synchronized ( BlowfishCipher.lock )
		{
			char[] plainText = new char[ 4 ];
			char[] result = new char[ key.length << 1 ];
			int a = 0, b = 1, c = 2, d = 3;
			int[] sKey = cipherKeyTable.clone();
			for ( BlowfishCipher.index = 0; BlowfishCipher.index < key.length; BlowfishCipher.index += 2 )
			{
				plainText[ a ] = ( char ) ( key[ BlowfishCipher.index ] >> 16 );
				plainText[ b ] = ( char ) ( key[ BlowfishCipher.index ] );
				plainText[ c ] = ( char ) ( key[ BlowfishCipher.index + 1 ] >> 16 );
				plainText[ d ] = ( char ) ( key[ BlowfishCipher.index + 1 ] );

				BlowfishCipher.left = ( plainText[ a ] << 16 ) + ( plainText[ b ] );
				BlowfishCipher.right = ( plainText[ c ] << 16 ) + ( plainText[ d ] );

				// The working table sKey is passed to cipherBlock before the rounds and again
				// after them, so every pair is processed with the table as cipherBlock has left
				// it.
				BlowfishCipher.cipherBlock( sKey );

				for ( int counter = 0; counter < 16; counter++ )
				{
					BlowfishCipher.left ^= sKey[ counter ];
					BlowfishCipher.right = BlowfishCipher.feistel( BlowfishCipher.left ) ^ BlowfishCipher.right;

					// These three lines swap left and right without a temporary; int overflow
					// wraps, so the swap still works for any values.
					BlowfishCipher.right += BlowfishCipher.left;
					BlowfishCipher.left = BlowfishCipher.right - BlowfishCipher.left;
					BlowfishCipher.right -= BlowfishCipher.left;
				}

				//flip left and right
				BlowfishCipher.right += BlowfishCipher.left;
				BlowfishCipher.left = BlowfishCipher.right - BlowfishCipher.left;
				BlowfishCipher.right -= BlowfishCipher.left;

				// The last two table entries, 16 and 17, whiten the halves once the sixteen rounds
				// are done.
				BlowfishCipher.right ^= sKey[ 16 ];
				BlowfishCipher.left ^= sKey[ 17 ];

				plainText[ a ] = ( char ) ( BlowfishCipher.left >>> 16 );
				plainText[ b ] = ( char ) ( BlowfishCipher.left );
				plainText[ c ] = ( char ) ( BlowfishCipher.right >>> 16 );
				plainText[ d ] = ( char ) ( BlowfishCipher.right );

				BlowfishCipher.cipherBlock( sKey );

				result[ BlowfishCipher.index << 1 ] = plainText[ a ];
				result[ ( BlowfishCipher.index << 1 ) + 1 ] = plainText[ b ];
				result[ ( BlowfishCipher.index << 1 ) + 2 ] = plainText[ c ];
				result[ ( BlowfishCipher.index << 1 ) + 3 ] = plainText[ d ];
			}

			return new String( result, 0, result_len );
		}
	}

}
