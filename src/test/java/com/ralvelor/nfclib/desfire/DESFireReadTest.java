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
	private static final byte[] NUMBER = Utils.hexStringToByteArray("39300000");

	private static DESFireCard card(int communication) {
		DESFireCard card = new DESFireCard(new byte[] { 4, 0x52, 0x21, 0x1A, 0x36, 0x5C, (byte) 0x80 },
				Utils.hexStringToByteArray("04010101001805040101010018050452211A365C80BA34597000000000"));
		card.addApplication(AID, KEY);
		card.addFile(AID, 1, communication, NUMBER);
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
		assertEquals("Authenticated with AES key 0", mf.getAuthStatus());
		return mf.readData(1, 0, 0);
	}

	@Test
	public void fileOneIsReadAfterAesAuthenticationPlainMacedOrEnciphered() {
		for (int communication : new int[] { 0, 1, 3 })
			assertArrayEquals(NUMBER, read(card(communication), AID, KEY));
	}

	@Test
	public void aWrongKeyOrApplicationIsRefusedByTheCard() {
		assertThrows(PICCException.class, () -> read(card(1), AID, new byte[16]));
		assertThrows(PICCException.class, () -> read(card(1), new byte[] { 2, 0, 0 }, KEY));
	}
}
