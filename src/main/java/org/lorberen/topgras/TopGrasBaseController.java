/*
 * Carries out the app's actions synchronously against TopGrasNetworkController and keeps
 * TopGrasDataModel in step with the results. Each failure throws a TopGrasException with a message
 * for the user. Each success updates the model and then notifies its observers with a
 * TopGrasMessageTypes code. init stores the Context that login and logout need for the "togras1"
 * preferences, so init must run first. When called through the async controller, init runs again
 * every idle minute, reloading data and logging in again from saved credentials unless logout set
 * loggedOut.
 */
package org.lorberen.topgras;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lorberen.topgras.data.Person;
import org.lorberen.topgras.data.Quote;
import org.lorberen.topgras.data.TopGrasDataModel;

public class TopGrasBaseController implements TopGrasController {

	private static volatile TopGrasBaseController _instance;
	public static TopGrasBaseController getInstance() {
		if(_instance == null) {
			synchronized(TopGrasBaseController.class) {
				if(_instance == null) {
					_instance =
							new TopGrasBaseController(
									TopGrasDataModel.getInstance()
							);
				}
			}
		}
		return _instance;
	}
	TopGrasDataModel dm;
	TopGrasNetworkController nc;
	private Context ctx;
	// set by logout: the kept login then waits for the next start of the app
	private boolean loggedOut;
	
	private TopGrasBaseController(TopGrasDataModel dm) {
		this.dm = dm;
		nc = new TopGrasNetworkController();
		
		// Until a login or getUserInfos reports a count, the model shows no votes left.
		this.dm.setRemainingVotes(0);
	}
	
	@Override
	public void plusOne(Quote q) throws TopGrasException {
		if(dm.getMe() ==null) {
			throw new TopGrasException("vous devez être enregistré pour voter");
		}
		// Both checks run before any network call, so a rejected vote changes nothing.
		if(dm.getRemainingVotes() <=0) {
			throw new TopGrasException("plus de votes disponibles aujourd'hui");
		}
		
		if(!nc.vote(q.getId(), false)) {
			throw new TopGrasException("le vote n'a pas pu être pris en compte");
		}
		// The count is changed locally rather than reloaded, e.g. a quote at 4 with 2 votes left
		// becomes 5 with 1 left.
		q.setVotes(q.getVotes()+1);
		dm.setRemainingVotes(dm.getRemainingVotes()-1);
		dm.notifyObservers(TopGrasMessageTypes.QUOTE_UPDATED,q.getId());
		dm.notifyObservers(TopGrasMessageTypes.VOTE_COUNTER_UPDATED);
	}

	@Override
	public void minusOne(Quote q) throws TopGrasException {
		if(dm.getMe() ==null) {
			throw new TopGrasException("vous devez être enregistré pour voter");
		}
		if(dm.getRemainingVotes() <=0) {
			throw new TopGrasException("plus de votes disponibles aujourd'hui");
		}
		
		// minusOne passes true where plusOne passes false; the update below is otherwise the same
		// except that it subtracts.
		if(!nc.vote(q.getId(), true)) {
			throw new TopGrasException("le vote n'a pas pu être pris en compte");
		}
		q.setVotes(q.getVotes()-1);
		dm.setRemainingVotes(dm.getRemainingVotes()-1);
		dm.notifyObservers(TopGrasMessageTypes.QUOTE_UPDATED, q.getId());
		dm.notifyObservers(TopGrasMessageTypes.VOTE_COUNTER_UPDATED);
	}

	@Override
	public void denounce(Person author, String quote) throws TopGrasException {
		
		// post the quote and get the quote id
		int qid = nc.postQuote(author, quote);
		// postQuote signals failure with -1; any other value is taken as the new quote's id.
		if(-1 == qid) {
			throw new TopGrasException("mer je suie fou, sa na par marcher");
		}
		
		//create the corresponding quote
		Quote q = new Quote(qid, author, dm.getMe(), quote, 0);
		dm.addQuote(q);
		dm.notifyObservers(TopGrasMessageTypes.QUOTE_UPDATED, q.getId());
	}


	@Override
	public void login(String username, String password) throws TopGrasException {
		JSONObject res = nc.login(username, password);
		if(res == null) {
			throw new TopGrasException("Noo noNonoNO no no ONoNonono");
		}
		
		int votes;
		String userid;
		try {
			votes = res.getInt("votes");
			userid = res.getString("userid");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new TopGrasException("c'est grave, merci d'appeler le service client");
		}

		// The vote count is stored before the user lookup, so it stays set even when the lookup
		// below throws.
		dm.setRemainingVotes(votes);
		// userid must match a person already loaded by loadUsers, otherwise login fails here after
		// the server has accepted it.
		Person me = dm.getPerson(userid);
		if(me == null) {
			throw new TopGrasException("Erreur totalement pas attendue mais formidablement bien gérée");
		}
		dm.setPassword(password);
		dm.setMe(me);	
		// Clearing the flag lets init's auto-login work again after a later logout.
		loggedOut = false;

		// save the configuration data
		SharedPreferences.Editor outPreferences=ctx.getSharedPreferences("togras1", Context.MODE_PRIVATE).edit();
		if(dm.isRememberMe() && dm.getMe()!=null) {
			outPreferences.putString("login", username);
			outPreferences.putString("password", password);	
		} else {
			// Writing null leaves getString returning null, so init will not attempt an
			// auto-login.
			outPreferences.putString("login", null);
			outPreferences.putString("password", null);				
		}
		outPreferences.commit();

		//notify
		dm.notifyObservers(TopGrasMessageTypes.AUTHENTICATION_UPDATED);
}

	@Override
	public void logout() throws TopGrasException {
		boolean res = nc.logout();
		if(!res) {
			throw new TopGrasException("la déloguation a foiré");
		}

		dm.setRemainingVotes(0);
		dm.setMe(null);
		// init is run again periodically, and this flag stops it from logging back in with saved
		// credentials for as long as this instance lives.
		loggedOut = true;

		// With rememberMe set, the saved credentials are kept, and only the flag above prevents
		// their reuse.
		if(!dm.isRememberMe()) {
			// save the configuration data
			SharedPreferences.Editor outPreferences=ctx.getSharedPreferences("togras1", Context.MODE_PRIVATE).edit();
			outPreferences.putString("login", null);
			outPreferences.putString("password", null);	

			outPreferences.commit();
		}
		
		dm.notifyObservers(TopGrasMessageTypes.AUTHENTICATION_UPDATED);
	}

	@Override
	public void loadQuotes() throws TopGrasException {
		// Users are loaded first so that the authorid and delatorid below resolve to Person
		// objects.
		loadUsers();
		JSONArray res = nc.loadQuotes();
		if(res == null ) {
			throw new TopGrasException("la récupération des phrases a échoué, pas de gras aujourd'hui");
		}
		// The list is cleared only after a successful fetch, so a failed fetch keeps the old
		// quotes.
		dm.getQuotes().clear();
		Quote q;
		for(int i=0; i< res.length(); i++) {
			try {
				JSONObject o = res.getJSONObject(i);
				q = new Quote( o.getInt("id"),
						dm.getPerson(o.getString("authorid")),
						dm.getPerson(o.getString("delatorid")),
						o.getString("quote"),
						o.getInt("rate")
						);
	
				dm.addQuote(q);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		dm.notifyObservers();   //TODO: basic notification, should be done by quote
	}

	@Override
	public void loadUsers() throws TopGrasException {
		JSONArray res = nc.loadUsers();
		if(res == null) {
			throw new TopGrasException("oui ben là ça mi-marche, sans la liste des utilisateurs");
		}
		// As in loadQuotes, a null response throws before this point, so the old list survives a
		// failed fetch.
		dm.getPersons().clear();
		Person p;
		for(int i=0; i< res.length(); i++) {
			try {
				JSONObject o = res.getJSONObject(i);
				p = new Person(
						o.getString("username"),
						o.getString("pubname")
						);
				dm.addPerson(p);
			} catch (JSONException e) {
				e.printStackTrace();
			}				
		}
		dm.notifyObservers();   //TODO: basic notification, should be done by person
	}

	@Override
	public void init(Context ctx) {
		this.ctx = ctx;
		
		try {
			// loadQuotes already calls loadUsers, and a throw in any step skips the steps after it
			// but still reaches the auto-login check below.
			loadQuotes();
			loadUsers();
			getUserInfos();
		} catch (TopGrasException e) {
			e.printStackTrace();
		}

		
		//login if needed
		SharedPreferences savedPreferences= ctx.getSharedPreferences("togras1", Context.MODE_PRIVATE);
				
		// Auto-login happens only when nobody is logged in, logout has not been called, and both
		// login and password were saved.
		if(dm.getMe()==null && !loggedOut && savedPreferences != null && savedPreferences.getString("login", null) != null && savedPreferences.getString("password", null) != null) {					

			try {
				// Credentials are saved only when rememberMe was on, so the flag is set again
				// before login writes them back.
				dm.setRememberMe(true);
				login(savedPreferences.getString("login", null),savedPreferences.getString("password", null));
			} catch (TopGrasException e) {
				e.printStackTrace();
			}
		}			
				
	}

	@Override
	public void getUserInfos() {
		JSONObject o = nc.getUserInfos();
		// A null response is treated as a lost session. The user is cleared only if one was set,
		// so an anonymous session sends no message.
		if(o == null) { //invalid login
			if(dm.getMe() != null) {
				//remove login and notify
				dm.setMe(null);
				dm.setRemainingVotes(0);
				dm.notifyObservers(TopGrasMessageTypes.AUTHENTICATION_UPDATED);
			}
			return;
		} 
		
		try {
			int votes = o.getInt("votes");
			// Observers are notified only when the count changes, e.g. going from 2 to 5 remaining
			// sends VOTE_COUNTER_UPDATED, while 2 to 2 sends nothing.
			if( votes != dm.getRemainingVotes() ) {
				dm.setRemainingVotes(votes);
				dm.notifyObservers(TopGrasMessageTypes.VOTE_COUNTER_UPDATED);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}


	
}
