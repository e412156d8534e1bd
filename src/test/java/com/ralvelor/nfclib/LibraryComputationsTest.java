/*
 * Robolectric tests check nfclib's computations and commands against known values and simulated
 * cards: CRC-16 and CRC-32 with their checks, AES ECB and CBC with the NIST CMAC, NxpLogger's
 * levels on java.util.logging, the Classic UID check, ISO select and external authenticate, and
 * the Plus and card-type probes. Simulated cards build android Tag objects that CustomModules
 * wraps, so the library's commands reach the simulation.
 */
package com.ralvelor.nfclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;

import com.jalvizo.percoterminal.Utils;
import com.jalvizo.percoterminal.cards.IsoCard;
import com.jalvizo.percoterminal.cards.PlusCard;
import com.jalvizo.percoterminal.cards.SimulatedCard;
import com.jalvizo.percoterminal.cards.UltralightCard;
import com.ralvelor.nfclib.clonedetection.ClassicCloneDetection;
import com.ralvelor.nfclib.defaultimpl.Crypto;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.defaultimpl.NxpLogger;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryComputationsTest {
	/**
	 * A seven-byte UID shared by several simulated cards.
	 */
	private static final byte[] UID = { 4, 1, 2, 3, 4, 5, 6 };
	private final ICrypto crypto = new Crypto(CustomModules.getUtility());

	/**
	 * Wraps raw hex key bytes as an AES SecretKeySpec inside KeyData.
	 */
	private static KeyData aes(String hex) {
		KeyData key = new KeyData();
		key.setKey(new SecretKeySpec(Utils.hexStringToByteArray(hex), "AES"));
		return key;
	}

	@Test
	public void crcsAndTheirChecks() {
		// CRC_A of two zero bytes, sent least significant byte first
		assertEquals(0x1EA0, crypto.crc16(new byte[] { 0, 0 }));
		// The check takes the data followed by its two CRC bytes, least significant first; a
		// changed CRC byte fails.
		assertTrue(crypto.checkCRC16(new byte[] { 0, 0, (byte) 0xA0, 0x1E }));
		assertFalse(crypto.checkCRC16(new byte[] { 0, 0, (byte) 0xA0, 0x1F }));
		// Two bytes with no data before them do not pass the check.
		assertFalse(crypto.checkCRC16(new byte[] { 0, 0 }));
		// CRC-32 without the final inversion, as DESFire sends it
		assertEquals(0x340BC6D9, crypto.crc32("123456789".getBytes()));
		// ASCII "123456789" followed by its CRC, least significant byte first; changing the last
		// byte fails the check.
		assertTrue(crypto.checkCRC32(Utils.hexStringToByteArray("313233343536373839D9C60B34")));
		assertFalse(crypto.checkCRC32(Utils.hexStringToByteArray("313233343536373839D9C60B35")));
	}

	@Test
	public void aesCryptogramEncryptsAndMacs() {
		ICryptoGram ecb = crypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB);
		KeyData fips = aes("000102030405060708090A0B0C0D0E0F");
		// ECB takes no IV, so null is passed.
		byte[] cipher = ecb.encrypt(fips, null, Utils.hexStringToByteArray("00112233445566778899AABBCCDDEEFF"));
		assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", Utils.bin2hex(cipher));
		assertEquals("00112233445566778899AABBCCDDEEFF", Utils.bin2hex(ecb.decrypt(fips, null, cipher)));

		KeyData rfc4493 = aes("2B7E151628AED2A6ABF7158809CF4F3C");
		// SP 800-38A F.2.1, first block
		ICryptoGram cbc = crypto.getAESCrypto(ICrypto.CryptAlgoMode.CBC);
		byte[] iv = Utils.hexStringToByteArray("000102030405060708090A0B0C0D0E0F");
		cipher = cbc.encrypt(rfc4493, iv, Utils.hexStringToByteArray("6BC1BEE22E409F96E93D7E117393172A"));
		assertEquals("7649ABAC8119B246CEE98E9B12E9197D", Utils.bin2hex(cipher));
		assertEquals("6BC1BEE22E409F96E93D7E117393172A", Utils.bin2hex(cbc.decrypt(rfc4493, iv, cipher)));
		// The CMAC of one whole block; the 40-byte and empty messages that follow end in a partial
		// block and take the padded path.
		assertEquals("070A16B46B4D4144F79BDD9DD04A287C", Utils.bin2hex(ecb.getNISTCMAC(rfc4493,
				Utils.hexStringToByteArray("6BC1BEE22E409F96E93D7E117393172A"))));
		assertEquals("DFA66747DE9AE63030CA32611497C827", Utils.bin2hex(ecb.getNISTCMAC(rfc4493, Utils.hexStringToByteArray(
				"6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E5130C81C46A35CE411"))));
		assertEquals("BB1D6929E95937287FA37D129B756746", Utils.bin2hex(ecb.getNISTCMAC(rfc4493, new byte[0])));
	}

	@Test
	public void loggerWritesTheEnabledLevels() {
		List<LogRecord> records = new ArrayList<>();
		// Collects every record written to the logger, so levels and messages can be compared.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// NxpLogger writes to the java.util.logging logger named after its class.
		Logger.getLogger(NxpLogger.class.getName()).addHandler(handler);
		ILogger logger = new NxpLogger();
		logger.log(ILogger.LogLevel.INFO, "tag", "info");
		logger.log(ILogger.LogLevel.WARNING, "tag", "warning");
		logger.log(ILogger.LogLevel.DEBUG, "tag", "debug");
		logger.disableLogging(ILogger.LogLevel.INFO);
		logger.log(ILogger.LogLevel.INFO, "tag", "disabled");
		logger.enableLogging(ILogger.LogLevel.INFO);
		logger.log(ILogger.LogLevel.ERROR, "tag", "error", new RuntimeException("cause"));
		// The handler is removed before the checks, so records from other tests do not reach it.
		Logger.getLogger(NxpLogger.class.getName()).removeHandler(handler);
		// a warning is written twice, with its tag and as a plain warning; debug and disabled levels not at all
		assertEquals(Arrays.asList(Level.INFO, Level.WARNING, Level.WARNING, Level.SEVERE),
				records.stream().map(LogRecord::getLevel).collect(Collectors.toList()));
		// An info record holds only the message, without its tag.
		assertEquals("info", records.get(0).getMessage());
		String error = records.get(3).getMessage();
		// The error record starts with the tag, holds the message and ends with the throwable's
		// message.
		assertTrue(error, error.startsWith("tag") && error.contains("error") && error.endsWith("cause"));
	}

	@Test
	public void classicCloneCheckTellsNxpUids() {
		// A UID starting with 0x04 gives false, one starting with 0x08 gives true.
		assertFalse(ClassicCloneDetection.checkNxpCard(new byte[] { 0x04, 1, 2, 3 }));
		assertTrue(ClassicCloneDetection.checkNxpCard(new byte[] { 0x08, 1, 2, 3 }));
	}

	@Test
	public void isoSelectReachesTheCard() {
		// An ISO card with this UID that answers selects of this application name.
		CustomModules modules = new CustomModules(new IsoCard(new byte[] { 4, 1, 2, 3, 4, 5, 6 },
				Utils.hexStringToByteArray("D2760000850101")).tag());
		// Passes if the plain select throws nothing.
		new ISOCommands(modules).isoSelect(Utils.hexStringToByteArray("D2760000850101"));
		// without a key the select is the plain one alone
		assertNull(new ISOCommands(modules).isoSelect(Utils.hexStringToByteArray("D2760000850101"), null));
	}

	@Test
	public void isoSelectWithAKeyAndExternalAuthenticate() {
		byte[] name = Utils.hexStringToByteArray("D2760000850101");
		KeyData key = aes("2B7E151628AED2A6ABF7158809CF4F3C");
		// withKey gives the simulated card the key bytes, so it can answer the keyed select and
		// the authentication; the test passes if neither call throws.
		ISOCommands iso = new ISOCommands(new CustomModules(new IsoCard(UID, name).withKey(key.getKey().getEncoded()).tag()));
		iso.isoSelect(name, key);
		iso.isoExternalAuthenticate(key);
	}

	@Test
	public void plusProbeTellsSl3FromSl0AndOtherIsoCards() {
		// The last PlusCard argument is the security level: 3 is reported as PlusSL3 and 0 as
		// PlusSL0, while a plain ISO card is UnknownCard.
		assertEquals(CardType.PlusSL3, probe(new PlusCard(UID, 0x18, 3)));
		assertEquals(CardType.PlusSL0, probe(new PlusCard(UID, 0x18, 0)));
		assertEquals(CardType.UnknownCard, probe(new IsoCard(UID)));
	}

	@Test
	public void cardTypeDetectorPassesCardsThatItTakesForNoClone() {
		// a UID whose first byte is 0x34 has its page 0x13 read and checked
		Tag tag = new UltralightCard(new byte[] { 0x34, 1, 2, 3, 4, 5, 6 }, 48, null).tag();
		// Both this Ultralight tag and the following Plus SL3 tag come back from CardTypeDetector
		// as UnknownCard.
		assertEquals(CardType.UnknownCard, new CardTypeDetector().on(tag).detectCardType(new CustomModules(tag)));
		tag = new PlusCard(UID, 0x18, 3).tag();
		assertEquals(CardType.UnknownCard, new CardTypeDetector().on(tag).detectCardType(new CustomModules(tag)));
	}

	/**
	 * Hands the card's tag to a new PlusCardProbe and returns the type it detects.
	 */
	private static CardType probe(SimulatedCard card) {
		Tag tag = card.tag();
		return new PlusCardProbe().on(tag).detectCardType(new CustomModules(tag));
	}
}
