/*
 * Holds one shared store of session data: the remaining vote count, a list of persons with the
 * current user among them, the password, a remember-me flag and an ordered list of quotes. Callers
 * reach it through getInstance and read or replace each value directly.
 */
package org.lorberen.topgras.data;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.lorberen.android.event.MessageEmitter;

public class TopGrasDataModel extends MessageEmitter {

	/**
	 * Volatile so the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile TopGrasDataModel _instance = null;
	
	public static TopGrasDataModel getInstance() {
		if ( _instance == null ) {
			synchronized (TopGrasDataModel.class) {
				// The second check stops two threads that both saw null from each creating an
				// instance.
				if ( _instance == null )
					_instance = new TopGrasDataModel();
			}
		}
		return _instance;
	}
	
	private int remainingVotes = 0;
	private Vector<Person> persons = new Vector<Person>();
	private Person me = null;
	private String password = null;
	private LinkedList<Quote> quotes = new LinkedList<Quote>();
	private boolean rememberMe;

	public int getRemainingVotes() { return remainingVotes; }
	public void setRemainingVotes(int remainingVotes) {	this.remainingVotes = remainingVotes; }

	/**
	 * Returns the live vector, so callers' changes alter the model.
	 */
	public Vector<Person> getPersons() { return persons; }
	public void setPersons(Vector<Person> persons) { this.persons = persons; }

	/**
	 * Linear scan returning the first person whose login equals username, or null if none; a null
	 * username throws once the list is non-empty.
	 */
	public Person getPerson(String username) { 
		Person res = null;
		for(Person p: persons) {
			if ( username.equals(p.getLogin()) ) {
				res = p;
				break;
			}
		}
		return res; 
	}
	public void addPerson(Person p) { persons.add(p); }

	public Person getMe() { return me; }
	public void setMe(Person me) { this.me = me; }

	/**
	 * Returns the first quote with a matching id, or null.
	 */
	public Quote getQuote(int id) { 
		Quote res = null;
		for(Quote q: quotes) {
			if ( id == q.getId() ) {
				res = q;
				break;
			}
		}
		return res; 
	}
	public void addQuote(Quote q) { quotes.add(q); }
	public List<Quote> getQuotes() { return quotes; }

	public String getPassword() {return password;}
	public void setPassword(String password) {this.password = password;}

	public boolean isRememberMe() { return this.rememberMe; }
	public void setRememberMe(boolean rememberMe) { this.rememberMe = rememberMe; }
}
