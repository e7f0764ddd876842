/*
 * Holds one quote with both people already resolved to Person objects; only the vote count can
 * change after construction, so a refreshed count replaces the old one in place.
 */
package org.lorberen.topgras.data;

/**
 * A denounced quote: who said it, who denounced it, its text and its vote count.
 */
public class Quote {

	private final int id;
	private final Person author;
	private final Person denouncer;
	private final String quote;
	private int votes;

	public Quote(int id, Person author, Person denouncer, String quote, int votes) {
		this.id = id;
		this.author = author;
		this.denouncer = denouncer;
		this.quote = quote;
		this.votes = votes;
	}

	public int getId() { return id; }

	public Person getAuthor() { return author; }

	public Person getDenouncer() { return denouncer; }

	public String getQuote() { return quote; }

	public int getVotes() { return votes; }
	public void setVotes(int votes) { this.votes = votes; }
}
