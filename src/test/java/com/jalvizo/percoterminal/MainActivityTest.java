/*
 * Robolectric tests drive MainActivity through Terminal, which loads a JSON card file, simulates a
 * tap and returns text of the outcome: "screen: name / division", a trailing "toast: …" or "tap
 * ended in …". Each test starts from the example card file and may load another one. The checks
 * cover the start prompt, Classic, Plus SL1 and SL3 and Ultralight EV1 reads, the events written
 * to the database, the progress dialog after failures, and how DESFire and Ultralight C taps end.
 */
package com.jalvizo.percoterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.widget.TextView;

import com.jalvizo.percoterminal.db.Event;
import com.jalvizo.percoterminal.db.MySQLiteHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Terminal terminal;

	@Before
	public void start() throws Exception {
		terminal = new Terminal("stubs/example.cards");
	}

	/**
	 * Builds the card at this index of the loaded file's "cards" array and taps it.
	 */
	private String tap(int card) throws Exception {
		return terminal.tap(Terminal.card(terminal.file.getJSONArray("cards").getJSONObject(card)));
	}


	@Test
	public void startOpensTheScreenAndAsksForACard() {
		MainActivity activity = terminal.controller.get();
		// The created activity is also published through the static MainActivity.instance.
		assertSame(activity, MainActivity.instance);
		assertEquals(activity.getString(R.string.tap_card),
				((TextView) activity.findViewById(R.id.user_name)).getText().toString());
	}

	@Test
	public void classicCardsShowTheirUserAndKeepThePassage() throws Exception {
		assertEquals("screen: Ivan Petrov / Security", tap(0));
		assertEquals("screen: Olga Sidorova / Accounting", tap(1));
		// A card with no matching user still shows its number, here 153, under the unknown-card
		// text.
		assertEquals("screen: Карта не известна / 153", tap(2));
		// Every tap is logged, the unknown card included; the first event holds card 4660 (0x1234)
		// and user 1.
		List<Event> events = new MySQLiteHelper(terminal.controller.get()).getAllEvents();
		assertEquals(3, events.size());
		assertEquals("4660", events.get(0).card);
		assertEquals(1, events.get(0).user_id);
		// The dialog is hidden again after successful reads as well.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// only whole zero bytes are cut: 0x12 0x30 is card 4656
		assertEquals("screen: Карта не известна / 4656", terminal.tap(Terminal.card(new JSONObject("{'family': 'Classic_1_KB',"
				+ " 'uid': '04A1B2C4', 'key_a': 'A0A1A2A3A4A5', 'key_b': 'FFFFFFFFFFFF', 'blocks': {'4': '1230'}}"))));
	}

	@Test
	public void failedReadsAndUnknownTagsToastVibrateAndHideTheDialog() throws Exception {
		Vibrator vibrator = (Vibrator) terminal.controller.get().getSystemService(Context.VIBRATOR_SERVICE);
		// Card 3 cannot be read: a toast appears and the phone vibrates.
		assertTrue(tap(3).endsWith("toast: Неудалось прочитать карту"));
		assertTrue(shadowOf(vibrator).isVibrating());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(tap(4).endsWith("toast: Неизвестный тип карты"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// without Classic settings no Classic reader is built
		terminal.file.getJSONObject("settings").remove("Classic_common");
		// Settings are read when a Terminal loads, so the edited JSON goes to a temporary file and
		// a fresh Terminal loads it.
		Path file = Files.createTempFile("cards", ".json");
		Files.write(file, terminal.file.toString().getBytes(StandardCharsets.UTF_8));
		terminal = new Terminal(file.toString());
		// The Classic card that was read before is now refused with a toast.
		assertTrue(tap(0).endsWith("toast: Данная карта не разрешена для чтения в PERCo-WEB"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aDesfireTapEndsInTheLicenceRefusal() throws Exception {
		// the licence stand-in refuses; the refusal's message is a hidden string, whose decoder throws
		String outcome = tap(5);
		// The outcome names the exception and the frame where it was thrown.
		assertTrue(outcome.contains("tap ended in java.io.UnsupportedEncodingException"));
		assertTrue(outcome.contains("at com.ralvelor.nfclib.desfire.DESFireFactory.decodeWithTable"));
	}

	@Test
	public void plusCardsInSl1AreReadByTheirOwnSettings() throws Exception {
		// A separate card file with its own SL1 settings; the third card fails to read.
		terminal = new Terminal("src/test/resources/plus_sl1.cards");
		assertEquals("screen: Anna Volkova / Lab", tap(0));
		assertEquals("screen: Petr Orlov / Garage", tap(1));
		assertTrue(tap(2).endsWith("toast: Неудалось прочитать карту"));
	}

	@Test
	public void plusCardsInSl3AuthenticateOnTheirKeyNumberAndReadMaced() throws Exception {
		terminal = new Terminal("src/test/resources/plus_sl3.cards");
		assertEquals("screen: Irina Zaitseva / Finance", tap(0));
		assertEquals("screen: Pavel Lebedev / Warehouse", tap(1));
		// 0x400A is past the ten key numbers tried: none authenticates
		assertTrue(tap(2).endsWith("toast: Неудалось прочитать карту"));
	}

	@Test
	public void ultralightEv1CardsAreReadAtTheirPage() throws Exception {
		// The first two cards of this file are Ultralight EV1.
		terminal = new Terminal("src/test/resources/ultralight.cards");
		assertEquals("screen: Sergei Ivanov / Warehouse", tap(0));
		assertEquals("screen: Maria Kuznetsova / Reception", tap(1));
	}

	@Test
	public void ultralightCStopsAtTheHiddenTripleDesCipherName() throws Exception {
		terminal = new Terminal("src/test/resources/ultralight.cards");
		// The third card is an Ultralight C, and its tap ends in this exception inside
		// CryptoGramImpl.
		assertTrue(tap(2).contains("tap ended in java.lang.StringIndexOutOfBoundsException: offset 0, count 20, length 0"
				+ " at com.ralvelor.nfclib.defaultimpl.CryptoGramImpl"));
	}
}
