/*
 * Holds a user as an immutable pair: the login is what requests send for this person, and toString
 * gives only the display name.
 */
package org.lorberen.topgras.data;

/**
 * A registered user: the login known to the server and the public name shown to everyone.
 */
public class Person {

	private final String login;
	private final String displayName;

	public Person(String login, String displayName) {
		this.login = login;
		this.displayName = displayName;
	}

	public String getLogin() { return login; }

	public String getDisplayName() { return displayName; }

	/** The public name, as the author spinner and the row header print it. */
	@Override
	public String toString() { return displayName; }
}
