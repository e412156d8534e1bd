package com.jalvizo.percoterminal.db;

/**
 * A passage to send to PERCo-WEB; send is 1 once it was sent.
 */
public class Event {
	public long id;
	public int type;
	public int user_id;
	public int send;
	public String card;
	public String date;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
