/*
 * Robolectric tests read file 1 of a simulated DESFire card through DESFireEV1 in the app reader's
 * order: connect, set the timeout, select the application, authenticate with AES key 0, then read.
 * Each card gets one application with one AES key and one file whose communication setting varies.
 */
package com.ralvelor.nfclib.desfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.jalvizo.percoterminal.Utils;
import com.jalvizo.percoterminal.cards.DESFireCard;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.exceptions.PICCException;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DESFireReadTest {
	private static final byte[] AID = { 1, 0, 0 };
	private static final byte[] KEY = Utils.hexStringToByteArray("000102030405060708090A0B0C0D0E0F");
	/**
	 * 0x3039, which is 12345, least significant byte first.
	 */
	private static final byte[] NUMBER = Utils.hexStringToByteArray("39300000");

	private static DESFireCard card(byte[] aid, byte[] key, int communication, byte[] data) {
		// A fixed UID and version bytes, so every card built here reports the same identity.
		DESFireCard card = new DESFireCard(new byte[] { 4, 0x52, 0x21, 0x1A, 0x36, 0x5C, (byte) 0x80 },
				Utils.hexStringToByteArray("04010101001805040101010018050452211A365C80BA34597000000000"));
		card.addApplication(aid, key);
		card.addFile(aid, 1, communication, data);
		return card;
	}

	/** The calls of the app's DESFire reader, on a DESFireEV1 made behind the licence check. */
	private static byte[] read(DESFireCard card, byte[] aid, byte[] key) {
		IDESFireEV1 mf = new DESFireEV1(new CustomModules(card.tag()));
		mf.getReader().connect();
		mf.getReader().setTimeout(2000);
		mf.selectApplication(aid);
		KeyData keyData = new KeyData();
		keyData.setKey(new SecretKeySpec(key, "AES"));
		mf.authenticate(0, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData);
		// The status text after an AES authentication with key 0.
		assertEquals("Authenticated with AES key 0", mf.getAuthStatus());
		// Offset 0 and length 0, which in DESFire reads the whole file.
		return mf.readData(1, 0, 0);
	}

	@Test
	public void fileOneIsReadAfterAesAuthenticationPlainMacedOrEnciphered() {
		byte[] otherAid = { 0x0A, 0x0B, 0x0C };
		byte[] otherKey = Utils.hexStringToByteArray("F0E1D2C3B4A5968778695A4B3C2D1E0F");
		byte[] otherData = Utils.hexStringToByteArray("D4310100000000000000000000000000000000000000");
		// Communication settings 0, 1 and 3 cover plain, MACed and enciphered reads, and each must
		// return the stored bytes.
		assertArrayEquals(NUMBER, read(card(AID, KEY, 0, NUMBER), AID, KEY));
		assertArrayEquals(otherData, read(card(otherAid, otherKey, 1, otherData), otherAid, otherKey));
		assertArrayEquals(otherData, read(card(otherAid, otherKey, 3, otherData), otherAid, otherKey));
	}

	@Test
	public void aWrongKeyOrApplicationIsRefusedByTheCard() {
		// An all-zero key or an application the card lacks ends in PICCException.
		assertThrows(PICCException.class, () -> read(card(AID, KEY, 1, NUMBER), AID, new byte[16]));
		assertThrows(PICCException.class, () -> read(card(AID, KEY, 1, NUMBER), new byte[] { 2, 0, 0 }, KEY));
	}
}
