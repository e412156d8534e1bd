/*
 * Stores the terminal's local data in one SQLite database with five tables: users, access events,
 * work schedules, holidays and a single settings row. Most public methods open the database
 * through the helper, run one query or change, and close the handle before returning, so callers
 * hold no connection between calls. Users and events travel as User and Event objects whose fields
 * are read by column position. Schedules and holidays go in and out as JSON objects. A version
 * change drops every table and recreates them. The settings row that onCreate inserts is the one
 * that getSettings and updateSettings address by id 1.
 */
package com.jalvizo.percoterminal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes onUpgrade drop and rebuild every table, which discards all stored
	 * rows.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "perco_1_0.db";
	private static final String TABLE_USERS = "users";
	private static final String TABLE_SETTINGS = "settings";
	private static final String TABLE_EVENTS = "events";
	private static final String TABLE_SCHEDULE = "schedules";
	private static final String TABLE_HOLIDAYS = "holidays";

	private static final String KEY_EVENT_ID = "id";
	private static final String KEY_EVENT_USER_ID = "user_id";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_TYPE = "type";
	private static final String KEY_DIVISION = "division";
	private static final String KEY_CARDS = "cards";
	private static final String KEY_END_DATE = "end_datetime";
	private static final String KEY_ACCESS_TEMPLATE_ID = "access_template_id";
	private static final String KEY_SCHEDULE_TYPE_ID = "schedule_type_id";
	private static final String KEY_SCHEDULE_ID = "schedule_id";
	private static final String KEY_PHOTO = "photo";
	private static final String KEY_EVENT_TYPE = "type";
	private static final String KEY_EVENT_SEND = "send";
	private static final String KEY_EVENT_CARD = "card";
	private static final String KEY_EVENT_DATE = "date";

	/**
	 * Uses the same column order as the users table in onCreate, so position i here matches the
	 * cursor index that the user getters read.
	 */
	private static final String[] COLUMNS = { KEY_ID, KEY_TYPE, KEY_NAME, KEY_DIVISION, KEY_CARDS, KEY_END_DATE,
			KEY_ACCESS_TEMPLATE_ID, KEY_SCHEDULE_TYPE_ID, KEY_SCHEDULE_ID, KEY_PHOTO };

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Пользователи
		String CREATE_USERS_TABLE = "CREATE TABLE " + TABLE_USERS + " ( " + KEY_ID + " INTEGER, " // 0
				+ KEY_TYPE + " TEXT, " // 1
				+ KEY_NAME + " TEXT, " // 2
				+ KEY_DIVISION + " TEXT, " // 3
				+ KEY_CARDS + " TEXT, " // 4
				+ KEY_END_DATE + " TEXT, " // 5
				+ KEY_ACCESS_TEMPLATE_ID + " INTEGER, " // 6
				+ KEY_SCHEDULE_TYPE_ID + " INTEGER, " // 7
				+ KEY_SCHEDULE_ID + " INTEGER, " // 8
				+ KEY_PHOTO + " TEXT" // 9
				+ " )";
		// users.id has no PRIMARY KEY or UNIQUE constraint, so inserting an id that already exists
		// adds a second row rather than failing.
		db.execSQL(CREATE_USERS_TABLE);

		// События
		String CREATE_EVENTS_TABLE = "CREATE TABLE " + TABLE_EVENTS + " ( " + KEY_EVENT_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_EVENT_TYPE + " INTEGER DEFAULT 0, "
				+ KEY_EVENT_USER_ID + " INTEGER, " + KEY_EVENT_SEND + " INTEGER DEFAULT 0, " + KEY_EVENT_CARD
				+ " TEXT, " + KEY_EVENT_DATE + " TEXT" + " )";
		// AUTOINCREMENT keeps event ids rising and never reuses a deleted id, which lets
		// deleteEvents remove only events at or below a given id.
		db.execSQL(CREATE_EVENTS_TABLE);

		// Настройки
		String CREATE_SETTINGS_TABLE = "CREATE TABLE " + TABLE_SETTINGS + " ( " + "id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + "pw_host" + " TEXT" + " )";
		db.execSQL(CREATE_SETTINGS_TABLE);

		// График работы
		String CREATE_SCHEDULES_TABLE = "CREATE TABLE " + TABLE_SCHEDULE + " ( id INTEGER PRIMARY KEY, " + "type" + " INTEGER DEFAULT 0, "// тип графика
				+ "begin_date" + " TEXT" + ", "// Дата начала графика
				+ "intervals" + " TEXT" + ")";
		// Schedule ids come from the caller rather than being generated, and intervals holds a
		// JSON array serialized as text.
		db.execSQL(CREATE_SCHEDULES_TABLE);

		// Праздники
		String CREATE_HOLIDAYS_TABLE = "CREATE TABLE " + TABLE_HOLIDAYS + " ( id INTEGER PRIMARY KEY, day"
				+ " INTEGER DEFAULT 0, " + "month" + " INTEGER DEFAULT 0, "
				+ "day_type" + " INTEGER DEFAULT 0)";
		// addHoliday identifies a holiday by its day and month pair, while id is assigned by
		// SQLite on insert.
		db.execSQL(CREATE_HOLIDAYS_TABLE);

		// In the freshly created, empty table this row receives id 1, which is the id that
		// getSettings reads and updateSettings targets.
		String default_settings = "INSERT INTO " + TABLE_SETTINGS + " (pw_host) VALUES ('')";
		db.execSQL(default_settings);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped whatever oldVersion and newVersion are, so any upgrade loses
		// users, events and the stored pw_host before onCreate rebuilds the schema.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHEDULE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HOLIDAYS);
		onCreate(db);
	}

	/**
	 * Empties users, events, schedules and holidays but leaves the settings table alone, so the
	 * configured pw_host survives.
	 */
	public void clearAll() {
		SQLiteDatabase db = this.getReadableDatabase();

		String clearusers = "delete from " + TABLE_USERS;
		db.execSQL(clearusers);

		String clearevents = "delete from " + TABLE_EVENTS;
		db.execSQL(clearevents);

		String clearschedules = "delete from " + TABLE_SCHEDULE;
		db.execSQL(clearschedules);

		String clearholidays = "delete from " + TABLE_HOLIDAYS;
		db.execSQL(clearholidays);

		db.close();
	}

	// Настройки

	public Settings getSettings() {
		// Reads only the row with id 1, the single row inserted by onCreate, and returns null when
		// that row is absent.
		String query = "SELECT * FROM " + TABLE_SETTINGS + " WHERE id = 1";
		Cursor cursor = this.getReadableDatabase().rawQuery(query, null);

		if (null != cursor && cursor.moveToFirst()) {
			Settings user = new Settings();
			try {
				// getColumnIndex looks the column up by name, so this read does not depend on the
				// order of the settings columns.
				user.setPWHost(cursor.getString(cursor.getColumnIndex("pw_host")));
				return user;
			} catch (NullPointerException e) {
				e.getMessage();
				return null;
			} finally {
				cursor.close();
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the number of rows changed. settings.getId() is always 1, so a result of 0 means the
	 * default settings row is missing.
	 */
	public int updateSettings(Settings settings) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("pw_host", settings.getPWHost());

		int i = db.update(TABLE_SETTINGS, // Таблица
				values, // Столбцы/значения
				KEY_ID + " = ?", // колонка
				new String[] { String.valueOf(settings.getId()) }); // Значения

		db.close();

		return i;

	}

	// Пользователи
	public void addUser(User user) {
		// Inserts one user row whose id is supplied by the caller. Open errors and SQL errors are
		// printed and not rethrown, so the caller gets no signal that the insert did not happen.
		SQLiteDatabase db;
		try {
			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();

			values.put(KEY_ID, user.id);
			values.put(KEY_TYPE, user.type);
			values.put(KEY_NAME, user.name);
			values.put(KEY_DIVISION, user.division);
			values.put(KEY_CARDS, user.cards);
			values.put(KEY_END_DATE, user.end_datetime);
			values.put(KEY_ACCESS_TEMPLATE_ID, user.access_template_id);
			values.put(KEY_SCHEDULE_TYPE_ID, user.schedule_type_id);
			values.put(KEY_SCHEDULE_ID, user.schedule_id);
			values.put(KEY_PHOTO, user.photo);

			try {
				db.insert(TABLE_USERS, // таблица
						null, // nullColumnHack
						values); // пара ключ/значение

				db.close();
			} catch (SQLiteCantOpenDatabaseException je) {
				System.out.println("SQL OPEN ERROR!!! - " + je);
				this.close();
			} catch (Exception e) {
				e.getStackTrace();
				db.close();
			}
		} catch (SQLiteCantOpenDatabaseException e) {
			System.out.println("SQL OPEN ERROR!!! - " + e);
		} catch (SQLException e) {
			System.out.println("SQL ERROR!!! - " + e);
		}
	}

	/**
	 * Returns the first row with the given id, or null. With an empty result, moveToFirst leaves
	 * the cursor on no row, so the first getInt throws and the inner catch returns null after
	 * closing the cursor and the database.
	 */
	public User getUser(int id) {
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_USERS + " WHERE id = " + id, null);

		if ((cursor != null) && (!cursor.isClosed())) {
			try {
				cursor.moveToFirst();
				User user = new User();
				try {
					// Indexes 0 to 9 follow the users column order fixed in onCreate. Reordering
					// that schema means changing every positional read here and in the list
					// methods.
					user.id = cursor.getInt(0);
					user.type = cursor.getString(1);
					user.name = cursor.getString(2);
					user.division = cursor.getString(3);
					user.cards = cursor.getString(4);
					user.end_datetime = cursor.getString(5);
					user.access_template_id = cursor.getInt(6);
					user.schedule_type_id = cursor.getInt(7);
					user.schedule_id = cursor.getInt(8);
					user.photo = cursor.getString(9);
				} catch (Exception e) {
					cursor.close();
					db.close();
					return null;
				}

				cursor.close();
				db.close();

				return user;
			} catch (CursorIndexOutOfBoundsException i) {
				i.getStackTrace();
			} catch (Exception e) {
				e.getStackTrace();
			}
			cursor.close();
			db.close();
			return null;
		} else {
			db.close();
			return null;
		}
	}

	/**
	 * Collects every user id into a JSON array of integers, for example [3, 8, 15]. An empty table
	 * yields an empty array, and an exception yields null.
	 */
	public JSONArray getAllIds() {

		JSONArray ids = new JSONArray();

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_USERS, // Таблица
				new String[] { KEY_ID }, // Выбор столбцов
				null, // Колонка для where clause.
				null, // Значения для where clause
				null, // group by
				null, // having
				null); // order by

		try {
			if (cursor.moveToFirst()) {
				do {
					ids.put(cursor.getInt(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			return ids;
		} catch (CursorIndexOutOfBoundsException i) {
			i.getStackTrace();
		} catch (Exception e) {
			e.getStackTrace();
		}
		cursor.close();
		db.close();
		return null;
	}

	/**
	 * Loads every user row. An empty table returns an empty list, while a failure during reading
	 * returns null after closing the cursor and the database.
	 */
	public List<User> getAllUsers() {
		List<User> users = new ArrayList<User>();

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_USERS, null);

		if (null == cursor)
			return null;

		try {
			if (cursor.moveToFirst()) {
				do {
					User user = new User();

					user.id = cursor.getInt(0);
					user.type = cursor.getString(1);
					user.name = cursor.getString(2);
					user.division = cursor.getString(3);
					user.cards = cursor.getString(4);
					user.end_datetime = cursor.getString(5);
					user.access_template_id = cursor.getInt(6);
					user.schedule_type_id = cursor.getInt(7);
					user.schedule_id = cursor.getInt(8);
					user.photo = cursor.getString(9);

					users.add(user);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			return users;
		} catch (CursorIndexOutOfBoundsException i) {
			i.getStackTrace();
		} catch (Exception e) {
			e.getStackTrace();
		}
		cursor.close();
		db.close();
		return null;
	}

	/**
	 * Returns every user whose cards list contains cardid as a whole entry. With cards "12,345,6",
	 * a search for " 345 " is trimmed to the pattern "%,345,%", which matches ",12,345,6,", while
	 * "34" does not match. The wrapping commas let the first and last entries match too. LIKE
	 * treats % and _ inside cardid as wildcards and ignores ASCII case, and the result may hold
	 * zero, one or many users.
	 */
	public List<User> getUserCardId(String cardid) {
		List<User> users = new LinkedList<User>();

		SQLiteDatabase db = this.getWritableDatabase();

		// cards holds a comma-separated list, so the card id is matched between commas
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_USERS + " WHERE  ','||cards||',' LIKE ?",
				new String[] { "%," + cardid.trim() + ",%" });

		if (null == cursor)
			return null;

		if (cursor.moveToFirst()) {
			do {
				User user = new User();
				user.id = cursor.getInt(0);
				user.type = cursor.getString(1);
				user.name = cursor.getString(2);
				user.division = cursor.getString(3);
				user.cards = cursor.getString(4);
				user.end_datetime = cursor.getString(5);
				user.access_template_id = cursor.getInt(6);
				user.schedule_type_id = cursor.getInt(7);
				user.schedule_id = cursor.getInt(8);
				user.photo = cursor.getString(9);

				users.add(user);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return users;
	}

	/**
	 * The id is left out of the values and used only in the WHERE clause, so it cannot change.
	 * Every row that shares that id receives the same new data, and the return value counts those
	 * rows.
	 */
	public int updateUser(User user) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_TYPE, user.type);
		values.put(KEY_NAME, user.name);
		values.put(KEY_DIVISION, user.division);
		values.put(KEY_CARDS, user.cards);
		values.put(KEY_END_DATE, user.end_datetime);
		values.put(KEY_ACCESS_TEMPLATE_ID, user.access_template_id);
		values.put(KEY_SCHEDULE_TYPE_ID, user.schedule_type_id);
		values.put(KEY_SCHEDULE_ID, user.schedule_id);
		values.put(KEY_PHOTO, user.photo);

		int i = db.update(TABLE_USERS, // Таблица
				values, // Столбцы/значения
				KEY_ID + " = ?", // колонка
				new String[] { String.valueOf(user.getId()) }); // Значения

		db.close();

		return i;

	}

	/**
	 * Removes every users row whose id equals the user's id. The Integer overload below does the
	 * same from a bare id.
	 */
	public void deleteUser(User user) {

		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_USERS, // Таблица
				KEY_ID + " = ?", // where
				new String[] { String.valueOf(user.getId()) }); // Значения

		db.close();

	}

	public void deleteUser(Integer usetrid) {

		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_USERS, // Таблица
				KEY_ID + " = ?", // where
				new String[] { String.valueOf(usetrid) }); // Значения

		db.close();

	}

	// графики
	public void addSchedule(JSONObject schedule) {

		// Replaces a schedule by id: updateSchedule first deletes any existing row through the
		// same open handle, then the JSON is inserted fresh. A missing id, type, begin_date or
		// intervals key throws JSONException, which is printed. If that key is read after the
		// delete, the old row is already gone.
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			String query = "SELECT * FROM " + TABLE_SCHEDULE + " WHERE id = " + schedule.getInt("id");
			Cursor cursor = db.rawQuery(query, null);

			if ((null != cursor) && (cursor.getCount() > 0)) {
				// updateSchedule removes the old row rather than changing it, which clears the way
				// for the insert below.
				updateSchedule(db, schedule);
			}
			cursor.close();

			ContentValues values = new ContentValues();

			values.put("id", schedule.getInt("id"));
			values.put("type", schedule.getInt("type"));
			values.put("begin_date", schedule.getString("begin_date"));
			// The intervals array is saved as its JSON string, and getSchedule parses it back with
			// new JSONArray.
			values.put("intervals", schedule.getJSONArray("intervals").toString());

			try {
				db.insert(TABLE_SCHEDULE, // таблица
						null, // nullColumnHack
						values); // пара ключ/значение
			} catch (Exception e) {
				System.out.println(e);
				e.getStackTrace();
			}

			db.close();

		} catch (JSONException e) {
			System.out.println(e);
			e.getStackTrace();
		}
	}

	/**
	 * Takes the caller's open database, so addSchedule can delete and insert without reopening. A
	 * JSONException from a missing id is ignored, and nothing is deleted.
	 */
	public void updateSchedule(SQLiteDatabase Db, JSONObject schedule) {

		try {
			Db.delete(TABLE_SCHEDULE, // Таблица
					"id = " + schedule.getInt("id"), // where
					null); // Значения
		} catch (JSONException e) {
		}
	}

	/**
	 * Rebuilds the schedule JSON from columns 0 to 3. An unknown id leaves the cursor on no row,
	 * so the read throws and null is returned. The finally block closes the cursor and the
	 * database on every path.
	 */
	public JSONObject getSchedule(int id) {
		// 1. build the query
		String query = "SELECT * FROM " + TABLE_SCHEDULE + " WHERE id = " + id;

		// 2. get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();

		// 3. execute query
		Cursor cursor = db.rawQuery(query, null);

		if ((null != cursor) && (!cursor.isClosed())) {
			try {
				cursor.moveToFirst();

				JSONObject schedule = new JSONObject();

				try {
					schedule.put("id", cursor.getInt(0));
					schedule.put("type", cursor.getInt(1));
					schedule.put("begin_date", cursor.getString(2));
					schedule.put("intervals", new JSONArray(cursor.getString(3)));
				} catch (Exception e) {
					System.out.println(e);
					return null;
				}
				return schedule;
			} catch (CursorIndexOutOfBoundsException i) {
				i.getStackTrace();
				return null;
			} catch (Exception e) {
				e.getStackTrace();
				return null;
			} finally {
				cursor.close();
				db.close();
			}
		} else {
			db.close();
			return null;
		}
	}

	// праздники
	public void addHoliday(JSONObject holiday) {

		// Through this method a date gets at most one row. When a row for that day and month
		// exists, its id goes to updateHoliday and the method returns; otherwise a new row is
		// inserted. For example, {day: 1, month: 5, day_type: 2} with stored row 7 for day 1,
		// month 5 rewrites row 7 with day_type 2.
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			String query = "SELECT * FROM " + TABLE_HOLIDAYS + " WHERE day = " + holiday.getInt("day") + " AND month = "
					+ holiday.getInt("month");
			Cursor cursor = db.rawQuery(query, null);

			if ((null != cursor) && (cursor.getCount() > 0)) {
				cursor.moveToFirst();
				updateHoliday(holiday, cursor.getInt(0));
				cursor.close();
				return;
			}
			cursor.close();

			ContentValues values = new ContentValues();

			values.put("day", holiday.getInt("day"));
			values.put("month", holiday.getInt("month"));
			values.put("day_type", holiday.getInt("day_type"));

			try {
				db.insert(TABLE_HOLIDAYS, // таблица
						null, // nullColumnHack
						values); // пара ключ/значение
				db.close();
			} catch (Exception e) {
				System.out.println(e);
				System.out.println(e.getStackTrace());
			}

		} catch (JSONException e) {
			System.out.println(e);
			System.out.println(e.getStackTrace());
		}
	}

	/**
	 * Overwrites day, month and day_type of the row with the given id. A missing JSON key ends the
	 * method silently with nothing written.
	 */
	public void updateHoliday(JSONObject schedule, int id) {

		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("day", schedule.getInt("day"));
			values.put("month", schedule.getInt("month"));
			values.put("day_type", schedule.getInt("day_type"));

			db.update(TABLE_HOLIDAYS, // Таблица
					values, // Столбцы/значения
					"id = ?", // колонка
					new String[] { String.valueOf(id) }); // Значения

			db.close();

		} catch (JSONException e) {
		}
	}

	/**
	 * Returns all holidays as JSON objects whose day, month and day_type come from columns 1 to 3,
	 * leaving out the row id. An empty table gives an empty array.
	 */
	public JSONArray getHolidays() {
		String query = "SELECT * FROM " + TABLE_HOLIDAYS;

		// 2. get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();

		// 3. execute query
		Cursor cursor = db.rawQuery(query, null);

		if ((null != cursor) && (!cursor.isClosed())) {
			try {
				JSONArray array = new JSONArray();

				if (cursor.moveToFirst()) {
					do {
						JSONObject holiday = new JSONObject();
						holiday.put("day", cursor.getInt(1));
						holiday.put("month", cursor.getInt(2));
						holiday.put("day_type", cursor.getInt(3));
						array.put(holiday);
					} while (cursor.moveToNext());
				}
				return array;
			} catch (CursorIndexOutOfBoundsException i) {
				i.getStackTrace();
				return null;
			} catch (Exception e) {
				e.getStackTrace();
				return null;
			} finally {
				cursor.close();
				db.close();
			}
		} else {
			db.close();
			return null;
		}
	}

	// События
	public Event addEvent(Event item) {

		// 1. get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();

		// 2. create ContentValues to add key "column"/value
		ContentValues values = new ContentValues();
		// The event id is not supplied, so SQLite assigns the next AUTOINCREMENT value.
		values.put(KEY_EVENT_TYPE, item.type);
		values.put(KEY_EVENT_USER_ID, item.user_id);
		values.put(KEY_EVENT_SEND, item.send);
		values.put(KEY_EVENT_DATE, item.date);
		values.put(KEY_EVENT_CARD, item.card);

		// 3. insert
		Long id = db.insert(TABLE_EVENTS, // table
				null, // nullColumnHack
				values); // key/value -> keys = column names/ values = column
							// values

		// 4. close
		db.close();

		// insert returns the new row id, or -1 when the insert fails. That value is written back
		// so the caller can later delete this exact event.
		item.setId(id);

		return item;
	}

	/**
	 * Lists events whose send flag is not 1, so an event stored with the default 0 appears here.
	 * The query has no ORDER BY, so the row order is whatever SQLite returns.
	 */
	public List<Event> getAllEvents() {
		List<Event> items = new LinkedList<Event>();

		// 2. build query
		String query = "SELECT  * FROM " + TABLE_EVENTS + " WHERE " + KEY_EVENT_SEND + " != 1";

		// 3. get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();

		// 4. execute query
		Cursor cursor = db.rawQuery(query, null);

		if (null == cursor)
			return items;

		// 5. loop
		if (cursor.moveToFirst()) {
			do {
				Event item = new Event();

				// Positions 0 to 5 follow the events column order in onCreate: id, type, user_id,
				// send, card, date.
				item.id = cursor.getLong(0);
				item.type = cursor.getInt(1);
				item.user_id = cursor.getInt(2);
				item.send = cursor.getInt(3);
				item.card = cursor.getString(4);
				item.date = cursor.getString(5);

				// 6. add to list
				items.add(item);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return items;
	}

	/**
	 * Deletes the event whose id matches. An event carrying -1 from a failed insert matches
	 * nothing.
	 */
	public void deleteEvent(Event event) {

		// 1. get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();

		// 2. delete
		db.delete(TABLE_EVENTS, KEY_EVENT_ID + " = ?", new String[] { String.valueOf(event.getId()) });

		// 3. close
		db.close();
	}

	/**
	 * Deletes every event with an id at most maxid, whatever its send flag. With maxid 57, ids 1
	 * to 57 are removed, and an event added afterwards as 58 stays.
	 */
	public void deleteEvents(Long maxid) {

		// 1. get reference to DB
		SQLiteDatabase db = this.getReadableDatabase();

		// 2. delete
		db.delete(TABLE_EVENTS, KEY_EVENT_ID + " <= ?", new String[] { String.valueOf(maxid) });

		// 3. close
		db.close();
	}

}
