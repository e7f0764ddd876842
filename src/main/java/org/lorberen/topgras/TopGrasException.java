/*
 * A checked error whose message is shown to the user through UserDisplayableException.
 */
package org.lorberen.topgras;

import org.lorberen.android.event.UserDisplayableException;

public class TopGrasException extends Exception implements UserDisplayableException{
	
	private static final long serialVersionUID = 8152819888733683250L;

	public TopGrasException(String message) {
		super(message);
	}
	
}
