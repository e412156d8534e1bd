/*
 * Checks that the factory's version test tells two 28-byte version answers apart as EV3 and EV3C,
 * and gives false for null.
 */
package com.ralvelor.nfclib.desfire;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvizo.percoterminal.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DESFireVersionTest {

	@Test
	public void ev3AndEv3cAreToldByTheirVersionBytes() {
		// the factory itself, behind the licence check that getInstance makes
		DESFireFactory factory = new DESFireFactory();
		// Each array is 7 + 7 + 14 bytes, 28 in all, because the substring keeps 28 hex digits.
		// The two arrays differ only at bytes 2 and 6 of the first part and byte 6 of the second.
		byte[] ev3 = Utils.hexStringToByteArray("04010233001805" + "04010133001805" + "04000000000000000000000000000000".substring(0, 28));
		byte[] ev3c = Utils.hexStringToByteArray("04010133001804" + "04010133001804" + "04000000000000000000000000000000".substring(0, 28));
		assertTrue(factory.isCardDESFireEV3(ev3));
		assertFalse(factory.isCardDESFireEV3(ev3c));
		assertFalse(factory.isCardDESFireEV3(null));
		assertTrue(factory.isCardDESFireEV3C(ev3c));
		assertFalse(factory.isCardDESFireEV3C(ev3));
	}
}
