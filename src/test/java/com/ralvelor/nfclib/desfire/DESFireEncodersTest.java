/*
 * Robolectric tests pin the byte encodings of the DESFire, NTAG 413 DNA and MIFARE Plus helpers:
 * key settings, file settings and their parsing, FCI identity info, PICC configuration,
 * SetConfiguration option data, and an LRP encrypt and decrypt round trip. Most expected values
 * are compared through Utils.bin2hex, which writes uppercase bytes in array order.
 */
package com.ralvelor.nfclib.desfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvizo.percoterminal.Utils;
import com.ralvelor.nfclib.KeyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DESFireEncodersTest {

	@Test
	public void applicationKeySettingsGoToBytesAndBack() {
		// Raw key-setting bytes come back unchanged from toByteArray.
		EV2ApplicationKeySettings settings = new EV2ApplicationKeySettings(new byte[] { 0x1B, (byte) 0xA5 });
		assertArrayEquals(new byte[] { 0x1B, (byte) 0xA5 }, settings.toByteArray());
		// The builder's flags, two keys and the AES type encode to three bytes.
		EV3ApplicationKeySettings ev3 = new EV3ApplicationKeySettings.Builder().setAppDeletionWithAppMasterKey(true)
				.setAppKeySettingsChangeable(true).setMaxNumberOfApplicationKeys(2)
				.setKeyTypeOfApplicationKeys(KeyType.AES128).build();
		assertEquals("0E9210", Utils.bin2hex(ev3.toByteArray()));
	}

	@Test
	public void fileSettingsAndIdentityInformationAreParsed() {
		// standard file, SDM on, full mode; rights RW=E, change=0, read=E, write=1 (bytes 2 and 3); 32 bytes;
		// SDM options: UID and counter mirroring; SDM rights; UID, counter, MAC input and MAC offsets
		NTag413DNAFileSettings settings = new NTag413DNAFileSettingHelper(Utils.hexStringToByteArray(
				"0043E0E1200000C1F1E1100000200000300000400000")).create();
		assertEquals(INTag413DNA.FileType.StandardData, settings.getFileType());
		assertEquals(INTag413DNA.CommunicationMode.FULL, settings.getCommunicationMode());
		assertEquals(32, settings.getFileSize());
		assertEquals(0x0E, settings.getReadAccess());
		assertEquals(0x01, settings.getWriteAccess());
		assertEquals(0x10, settings.getUIDOffset());
		assertEquals(0x20, settings.getNfcCtrOffset());
		assertEquals(0x30, settings.getMacInputOffset());
		assertEquals(0x40, settings.getMacOffset());
		// Three bytes are too few to parse, so create returns null.
		assertEquals(null, new NTag413DNAFileSettingHelper(new byte[3]).create());
		// sizes and offsets of three bytes keep their high bits
		settings = new NTag413DNAFileSettingHelper(Utils.hexStringToByteArray("0043E0E1000100C1F1E1100000200000300000F00000")).create();
		// Size bytes 00 01 00, least significant first, make 0x000100, which is 256.
		assertEquals(256, settings.getFileSize());
		// A MAC offset of F0 00 00 keeps 0xF0.
		assertEquals(0xF0, settings.getMacOffset());

		// The MST token size 8 and key version 2 appear as plain bytes in the input; the flag
		// bytes set all four checked flags.
		IdentityFCIInfoForC1Type fci = new IdentityFCIInfoForC1Type(Utils.hexStringToByteArray("AA00C10008020381130000"));
		assertEquals(8, fci.getMstTokenSize());
		assertEquals(2, fci.getMstAccessKeyVersion());
		assertTrue(fci.isSecureMessagingSupported());
		assertTrue(fci.isMSTStaticallySigned());
		assertTrue(fci.isOfflineTransactionIsAllowed());
		assertTrue(fci.isOfflineTransactionKeyIsDiversified());
		// With other flag bytes the same getters give false; this card has token size 16 and key
		// version 1.
		IdentityFCIInfoForC1Type unflagged = new IdentityFCIInfoForC1Type(Utils.hexStringToByteArray("AA0AC10010010204000000"));
		assertFalse(unflagged.isSecureMessagingSupported());
		assertFalse(unflagged.isMSTStaticallySigned());
		assertFalse(unflagged.isOfflineTransactionIsAllowed());
	}

	@Test
	public void piccConfigurationsAndFileSettingsEncode() {
		EV1PICCConfigurationSettings ev1 = new EV1PICCConfigurationSettings();
		ev1.setRandomIDAndFormatConfiguration(true, true);
		// Option byte 0, then one byte with both low bits set for the two flags.
		assertArrayEquals(new byte[] { 0, 3 }, ev1.toByteArray());
		EV3PICCConfigurationSettings ev3 = new EV3PICCConfigurationSettings();
		ev3.setATQA(new byte[] { 0x44, 0x00 });
		// The ATQA goes after option 0x0C.
		assertArrayEquals(new byte[] { 0x0C, 0x44, 0x00 }, ev3.toByteArray());
		ev3.setPCDCap((byte) 1, (byte) 2, (byte) 3, (byte) 4);
		// The later setter replaces the output, which now starts with option 0x05.
		assertEquals("0500000001000400000203", Utils.bin2hex(ev3.toByteArray()));
		assertArrayEquals(new byte[] { 0x0B, 0x01 },
				MFPSetConfigDataHelper.generateHardwareConfigData(MFPCard.HardwareOption.StrongBackModulation));
		// file option, access rights (read-write and change, read and write), size of three bytes
		assertEquals("002312200000", Utils.bin2hex(DESFireEV3CFile.StdEV3CDataFileSettings.toByteArray(
				new DESFireEV3CFile.StdEV3CDataFileSettings(IDESFireEV1.CommunicationType.Plain, (byte) 1, (byte) 1,
						(byte) 2, (byte) 3, 32))));
		// a transaction MAC file keeps its own key option, key and version
		DESFireEV3CFile.EV3CTransactionMacFileSettings first = new DESFireEV3CFile.EV3CTransactionMacFileSettings(
				IDESFireEV1.CommunicationType.Plain, (byte) 1, (byte) 1, (byte) 2, (byte) 3, (byte) 2, new byte[] { 0x11, 0x22 }, (byte) 1);
		// A second file settings object is built after the first, and the first one's encoding
		// must stay unchanged.
		new DESFireEV3CFile.EV3CTransactionMacFileSettings(IDESFireEV1.CommunicationType.Plain, (byte) 2, (byte) 1, (byte) 2,
				(byte) 3, (byte) 3, new byte[] { 0x33, 0x44 }, (byte) 2);
		// The first object's encoding ends with its own key option 02, key 1122 and version 01.
		assertTrue(Utils.bin2hex(DESFireEV3CFile.EV3CTransactionMacFileSettings.toByteArray(first)).endsWith("02112201"));
	}

	@Test
	public void setConfigurationGeneratorsEncodeTheirOptions() throws Exception {
		// option 0x0A: signature support, then both counters in two bytes, LSB first
		assertEquals("0A010A000500", Utils.bin2hex(MFPSetConfigDataHelper.generateFailedAuthenticationCounterConfig(true, 10, 5)));
		// option 0x09: file, lower and upper limit, value, then the access option of the two flags
		assertEquals("0903F6FFFFFF6400000032000000" + "03", Utils.bin2hex(MFPSetConfigDataHelper
				.generateSetConfigDataForValueFile(new ValueFileConfigurationStructure(3, -10, 100, 50, true, true))));
		// Characters from 28 on are the access byte: the second flag alone gives 01 and both flags
		// give 03.
		assertEquals("01", Utils.bin2hex(MFPSetConfigDataHelper.generateSetConfigDataForValueFile(
				new ValueFileConfigurationStructure(3, 0, 1, 0, false, true))).substring(28));
		// The legacy random ID sets 0x20 on top of the ISO-compliant encoding.
		assertEquals("0022", Utils.bin2hex(MFPSetConfigDataHelper.generatePICCConfiguration(true, MFPCard.RandomIDType.LegacyRandomID)));
		assertEquals("0002", Utils.bin2hex(MFPSetConfigDataHelper.generatePICCConfiguration(true, MFPCard.RandomIDType.ISOCompliantRandomID)));
		// Secure messaging on or off changes only the last byte, 04 against 00.
		assertEquals("040004", Utils.bin2hex(MFPSetConfigDataHelper.generateSecureMessagingConfig(true)));
		assertEquals("040000", Utils.bin2hex(MFPSetConfigDataHelper.generateSecureMessagingConfig(false)));
		// Tamper on, with its value 5, after option 07.
		assertEquals("070105", Utils.bin2hex(MFPSetConfigDataHelper.generateTagTamperConfigData(true, (byte) 5)));
		// The two capability bytes end the encoding.
		assertEquals("0500000000020000004478", Utils.bin2hex(
				MFPSetConfigDataHelper.generateCapabilityDataConfig(true, new byte[] { 0x44, 0x78 })));
	}

	@Test
	public void lrpEncryptionRoundTrips() throws Exception {
		byte[] key = Utils.hexStringToByteArray("567826B8DA8E768432A9548DBE4AA3A0");
		byte[] counter = { 0x13, 0x59, 0x00, 0x00 };
		byte[] data = "card number 4660 and more".getBytes();
		// With the padding flag set, the 25 data bytes are padded to 32, two 16-byte blocks, and
		// decryption gives the original bytes back.
		byte[] encrypted = new Lrp_LRICB(key, 1).doEnc(counter, 8, data, true);
		assertEquals(32, encrypted.length);
		assertArrayEquals(data, new Lrp_LRICB(key, 1).doDec(counter, 8, encrypted, true));
	}
}
