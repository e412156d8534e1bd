/*
 * Holds the single settings row, fixed at id 1, with its pw_host value; the getter returns that
 * value with surrounding whitespace trimmed.
 */
package com.jalvizo.percoterminal.db;

public class Settings {
	private int id = 1;
	private String pw_host = "";

	public int getId() {
		return id;
	}

	public String getPWHost() {
		return pw_host.trim();
	}

	public void setPWHost(String pw_host) {
		System.out.println(pw_host);
		this.pw_host = pw_host;
	}

	@Override
	public String toString() {
		return "User [id=" + id + ", pw_host=" + pw_host + "]";
	}
}
