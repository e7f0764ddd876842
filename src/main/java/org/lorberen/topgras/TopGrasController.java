/*
 * Actions the screens ask for. TopGrasBaseController runs them synchronously and throws
 * TopGrasException, while TopGrasAsynchronousController queues them on the background thread.
 */
package org.lorberen.topgras;

import android.content.Context;

import org.lorberen.topgras.data.Person;
import org.lorberen.topgras.data.Quote;

public interface TopGrasController {

	void plusOne(Quote q) throws TopGrasException;

	void minusOne(Quote q) throws TopGrasException;

	void denounce(Person author, String quote) throws TopGrasException;

	void login(String username, String password) throws TopGrasException;

	void logout() throws TopGrasException;

	void loadQuotes() throws TopGrasException;

	void loadUsers() throws TopGrasException;

	/**
	 * try to login with the currently saved
	 * information, if any 
	 */
	void init(Context ctx);

	/**
	 * This refreshes the remaining vote count and drops a session the server no longer accepts.
	 */
	void getUserInfos();

}
