/*
 * Robolectric tests pin Utils' card-number conversions, hex helpers, hash and preference access.
 * toDec reads the first byte as the least significant, toReversedDec and toWiegand26 read it as
 * the most significant, and the Wiegand string splits a value into its high byte and its low 16
 * bits.
 */
package com.jalvizo.percoterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void cardNumbersConvert() {
		assertEquals(513, Utils.toDec(new byte[] { 1, 2 }));
		// 0x0102 is 258, while toDec on the same bytes gives 0x0201, which is 513.
		assertEquals(258, Utils.toReversedDec(new byte[] { 1, 2 }));
		assertEquals(0, Utils.toDec(new byte[0]));
		// after eight bytes the factor wraps to zero
		assertEquals(1, Utils.toDec(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 5 }));
		// 0x112233 is 1122867; toReversedWiegand26 gives 0x332211.
		assertEquals(1122867, Utils.toWiegand26(new byte[] { 0x11, 0x22, 0x33 }));
		byte[] card = { 0x11, 0x22, 0x33 };
		assertEquals(3351057, Utils.toReversedWiegand26(card));
		// toReversedWiegand26 reverses the caller's array in place.
		assertArrayEquals(new byte[] { 0x33, 0x22, 0x11 }, card);
		// 1234567 is 0x12D687: 0x12 is 18 and 0xD687 is 54919.
		assertEquals("18/54919", Utils.toWiegand26String(1234567));
	}

	@Test(expected = NumberFormatException.class)
	public void wiegandOfNoBytesThrows() {
		// An empty array ends in NumberFormatException instead of 0.
		Utils.toWiegand26(new byte[0]);
	}

	@Test
	public void hexHelpersAndHash() {
		// toHex writes lowercase, space-separated bytes in reverse order; bin2hex writes uppercase
		// bytes in order without separators.
		assertEquals("ff 0a", Utils.toHex(new byte[] { 0x0A, (byte) 0xFF }));
		assertEquals("000A", Utils.bin2hex(new byte[] { 0, 0x0A }));
		// A trailing odd digit is dropped, and both letter cases are accepted.
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, Utils.hexStringToByteArray("0aFF1"));
		byte[] odd = { 1, 2, 3 };
		// reverse works in place, and the middle byte of an odd length stays where it is.
		Utils.reverse(odd);
		assertArrayEquals(new byte[] { 3, 2, 1 }, odd);
		// The SHA-256 digest of "abc".
		assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
				Utils.bin2hex(Utils.getHash("abc")));
	}

	@Test
	public void theTwoPreferenceStoresAreApart() {
		Context context = RuntimeEnvironment.getApplication();
		// A missing key reads as an empty string.
		assertEquals("", Utils.getStringFromSP(context, Utils.KEY_HOST));
		Utils.saveStringnSP(context, Utils.KEY_HOST, "perco.local");
		Utils.saveBooleanInSP(context, Utils.KEY_FIRST_UPDATE, true);
		assertEquals("perco.local", Utils.getStringFromSP(context, Utils.KEY_HOST));
		assertTrue(Utils.getBooleanFromSP(context, Utils.KEY_FIRST_UPDATE));
		// The SP helpers use a store apart from the default preferences, where the same key is
		// missing and the "none" default comes back.
		assertEquals("none", Utils.readStringPreferences(context, Utils.KEY_HOST));

		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("k", "v")
				.putBoolean("off", false).commit();
		assertEquals("v", Utils.readStringPreferences(context, "k"));
		// A missing boolean returns the given default, and a stored false wins over it.
		assertTrue(Utils.readBooleanPreferences(context, "missing", true));
		assertFalse(Utils.readBooleanPreferences(context, "off", true));
	}
}
