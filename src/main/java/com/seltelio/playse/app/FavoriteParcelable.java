package com.seltelio.playse.app;

/**
 * One favourite: its title (name) and its url (other).
 */
public class FavoriteParcelable {
	private String name;
	private String other;

	public String getname() {
		return name;
	}

	public void setname(String name) {
		this.name = name;
	}

	public String getother() {
		return other;
	}

	public void setother(String other) {
		this.other = other;
	}
}
