/*
 * Robolectric tests of MySQLiteHelper over the application's database: users found by card number,
 * updated and deleted; unsent events and deleting them up to an id; schedules replaced by id;
 * holidays updated by day and month; and settings that survive clearAll.
 */
package com.jalvizo.percoterminal.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySQLiteHelperTest {
	/**
	 * The helper is built on the Robolectric application context.
	 */
	private final MySQLiteHelper db = new MySQLiteHelper(RuntimeEnvironment.getApplication());

	/**
	 * Builds a user with a fixed division; cards is a comma-separated list of numbers.
	 */
	private static User user(int id, String name, String cards) {
		User user = new User();
		user.id = id;
		user.name = name;
		user.division = "Office";
		user.cards = cards;
		return user;
	}

	@Test
	public void usersAreStoredFoundByWholeCardNumberUpdatedAndDeleted() {
		db.addUser(user(1, "Ivan", "12,345"));
		db.addUser(user(2, "Olga", "34"));

		assertEquals("Ivan", db.getUser(1).name);
		assertNull(db.getUser(9));
		assertEquals(2, db.getAllUsers().size());
		assertEquals(2, db.getAllIds().length());
		// The lookup trims its argument and matches whole list entries, so " 345 " finds Ivan.
		List<User> found = db.getUserCardId(" 345 ");
		assertEquals(1, found.size());
		assertEquals("Ivan", found.get(0).name);
		assertEquals("Olga", db.getUserCardId("34").get(0).name);
		// "45" is only part of "345", so it finds no one; "34" finds only Olga for the same
		// reason.
		assertEquals(0, db.getUserCardId("45").size());

		User olga = user(2, "Olga Petrova", "34,77");
		// updateUser returns one changed row, and the new card 77 can be looked up.
		assertEquals(1, db.updateUser(olga));
		assertEquals("Olga Petrova", db.getUserCardId("77").get(0).name);
		db.deleteUser(olga);
		// deleteUser takes either a User or an Integer id.
		db.deleteUser(Integer.valueOf(1));
		assertEquals(0, db.getAllUsers().size());
	}

	@Test
	public void eventsListTheUnsentAndDeleteUpToAnIdKeepsLaterOnes() {
		Event first = new Event();
		first.card = "100";
		Event sent = new Event();
		// An event with send = 1 counts as sent, so getAllEvents lists only the other two.
		sent.send = 1;
		Event last = new Event();
		last.card = "300";
		db.addEvent(first);
		db.addEvent(sent);
		db.addEvent(last);

		assertEquals(2, db.getAllEvents().size());
		// Deleting up to the sent event's id removes the first event too and keeps the later one;
		// this needs addEvent to have set the id on the object.
		db.deleteEvents(sent.getId());
		List<Event> left = db.getAllEvents();
		assertEquals(1, left.size());
		assertEquals("300", left.get(0).card);
		db.deleteEvent(left.get(0));
		assertEquals(0, db.getAllEvents().size());
	}

	@Test
	public void schedulesAreReplacedAndHolidaysUpdatedInPlace() throws Exception {
		db.addSchedule(new JSONObject("{id:5,type:1,begin_date:'2026-01-01',intervals:[1,2]}"));
		// A schedule with an existing id replaces the stored one instead of adding a row.
		db.addSchedule(new JSONObject("{id:5,type:2,begin_date:'2026-02-01',intervals:[3]}"));
		JSONObject schedule = db.getSchedule(5);
		assertEquals(2, schedule.getInt("type"));
		assertEquals(3, schedule.getJSONArray("intervals").getInt(0));
		assertNull(db.getSchedule(6));

		db.addHoliday(new JSONObject("{day:1,month:5,day_type:1}"));
		// A holiday with the same day and month updates the stored row, so three adds leave two
		// rows.
		db.addHoliday(new JSONObject("{day:1,month:5,day_type:2}"));
		db.addHoliday(new JSONObject("{day:9,month:5,day_type:1}"));
		JSONArray holidays = db.getHolidays();
		assertEquals(2, holidays.length());
		assertEquals(2, holidays.getJSONObject(0).getInt("day_type"));
	}

	@Test
	public void settingsKeepTheHostAndClearAllLeavesThem() throws Exception {
		Settings settings = db.getSettings();
		// The host is stored trimmed.
		settings.setPWHost(" 192.0.2.1 ");
		assertEquals(1, db.updateSettings(settings));
		db.addUser(user(1, "Ivan", "1"));
		db.addHoliday(new JSONObject("{day:1,month:1,day_type:1}"));

		// clearAll empties users and holidays but keeps the settings row.
		db.clearAll();

		assertEquals("192.0.2.1", db.getSettings().getPWHost());
		assertEquals(0, db.getAllUsers().size());
		assertEquals(0, db.getHolidays().length());
	}
}
