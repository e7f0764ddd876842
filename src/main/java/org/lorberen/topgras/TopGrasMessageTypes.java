/*
 * Message what codes sent by the data model; each javadoc states the arg1 value.
 */
package org.lorberen.topgras;

public final class TopGrasMessageTypes {
	/** Message arg1 = 0 */
	public static final int QUOTE_LIST_UPDATED = 1;
	
	/** Message arg1 = Quote id */
	public static final int QUOTE_UPDATED = 2; 
	
	/** Message arg1 = 0 */
	public static final int VOTE_COUNTER_UPDATED = 3;
	
	/** Message arg1 = 0 */
	public static final int AUTHENTICATION_UPDATED = 4;
}
