package com.jalvizo.percoterminal.db;

/**
 * A user as the users table holds it; cards is a comma-separated list of card numbers.
 */
public class User {
	public int id;
	public String type;
	public String name;
	public String division;
	public String cards;
	public String end_datetime;
	public int access_template_id;
	public int schedule_type_id;
	public int schedule_id;
	public String photo;

	public int getId() {
		return id;
	}
}
