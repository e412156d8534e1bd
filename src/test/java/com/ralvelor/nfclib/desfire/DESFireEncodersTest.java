package com.ralvelor.nfclib.desfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalvizo.percoterminal.Utils;
import com.ralvelor.nfclib.KeyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DESFireEncodersTest {

	@Test
	public void applicationKeySettingsGoToBytesAndBack() {
		EV2ApplicationKeySettings settings = new EV2ApplicationKeySettings(new byte[] { 0x1B, (byte) 0xA5 });
		assertEquals(KeyType.AES128, settings.getKeyTypeOfApplicationKeys());
		assertEquals(5, settings.getMaxNumberOfApplicationKeys());
		assertArrayEquals(new byte[] { 0x1B, (byte) 0xA5 }, settings.toByteArray());
		EV1ApplicationKeySettings built = new EV1ApplicationKeySettings.Builder().setAppMasterKeyChangeable(true)
				.setAuthenticationRequiredForFileManagement(true).setAuthenticationRequiredForDirectoryConfigurationData(false)
				.setMaxNumberOfApplicationKeys(3).setKeyTypeOfApplicationKeys(KeyType.THREE_KEY_THREEDES).build();
		assertArrayEquals(new byte[] { 0x05, 0x43 }, built.toByteArray());
	}

	@Test
	public void piccConfigurationsAndFileSettingsEncode() {
		EV1PICCConfigurationSettings ev1 = new EV1PICCConfigurationSettings();
		ev1.setRandomIDAndFormatConfiguration(true, true);
		assertArrayEquals(new byte[] { 0, 3 }, ev1.toByteArray());
		EV3PICCConfigurationSettings ev3 = new EV3PICCConfigurationSettings();
		ev3.setATQA(new byte[] { 0x44, 0x00 });
		assertArrayEquals(new byte[] { 0x0C, 0x44, 0x00 }, ev3.toByteArray());
		ev3.setPCDCap((byte) 1, (byte) 2, (byte) 3, (byte) 4);
		assertEquals("0500000001000400000203", Utils.bin2hex(ev3.toByteArray()));
		assertArrayEquals(new byte[] { 0x0B, 0x01 },
				MFPSetConfigDataHelper.generateHardwareConfigData(MFPCard.HardwareOption.StrongBackModulation));
		// file option, access rights (read-write and change, read and write), size of three bytes
		assertEquals("002312200000", Utils.bin2hex(DESFireEV3CFile.StdEV3CDataFileSettings.toByteArray(
				new DESFireEV3CFile.StdEV3CDataFileSettings(IDESFireEV1.CommunicationType.Plain, (byte) 1, (byte) 1,
						(byte) 2, (byte) 3, 32))));
	}

	@Test
	public void lrpEncryptionRoundTrips() throws Exception {
		byte[] key = Utils.hexStringToByteArray("567826B8DA8E768432A9548DBE4AA3A0");
		byte[] counter = { 0x13, 0x59, 0x00, 0x00 };
		byte[] data = "card number 4660 and more".getBytes();
		byte[] encrypted = new Lrp_LRICB(key, 1).doEnc(counter, 8, data, true);
		assertEquals(32, encrypted.length);
		assertArrayEquals(data, new Lrp_LRICB(key, 1).doDec(counter, 8, encrypted, true));
	}
}
