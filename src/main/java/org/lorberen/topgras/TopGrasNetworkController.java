/*
 * Each public call names an HTTP method and a path and hands them to answer, which does the whole
 * exchange and returns the parsed JSON value. Callers only cast that value or compare it with
 * null. The cookie is the only state kept between calls, and it stays null until a 200 answer
 * carries Set-Cookie. So login has to succeed before the calls that act for a user send a session.
 */
package org.lorberen.topgras;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.lorberen.topgras.data.Person;

/**
 * Talks to the quote server: form-encoded requests, JSON answers. The server's base URL is the
 * system property topgras.server; the login session is kept as a cookie between calls. Every
 * method answers null, false or -1 when the server refuses or can't be reached.
 */
public class TopGrasNetworkController {

	/**
	 * Paths are appended with no separator, so the value must end with a slash, as the default
	 * does.
	 */
	private final String server;
	/**
	 * Only the name=value part of the latest Set-Cookie; answer never clears it, not even on
	 * logout.
	 */
	private String cookie;

	public TopGrasNetworkController() {
		server = System.getProperty("topgras.server", "http://localhost:8080/");
	}

	/** @return [{username, pubname}] */
	public JSONArray loadUsers() {
		return (JSONArray) answer("GET", "users");
	}

	/** @return [{id, authorid, delatorid, quote, rate}], authorid and delatorid being usernames */
	public JSONArray loadQuotes() {
		return (JSONArray) answer("GET", "quotes");
	}

	/** @return {userid, votes}, or null when refused */
	public JSONObject login(String username, String password) {
		return (JSONObject) answer("POST", "login", "login", username, "password", password);
	}

	/** @return {votes}, or null when no one is logged in */
	public JSONObject getUserInfos() {
		return (JSONObject) answer("GET", "me");
	}

	/** @return true when the vote was counted */
	public boolean vote(int id, boolean minus) {
		return answer("POST", "vote", "id", String.valueOf(id), "minus", String.valueOf(minus)) != null;
	}

	/** @return the new quote's id, or -1 when refused */
	public int postQuote(Person author, String quote) {
		JSONObject res = (JSONObject) answer("POST", "quotes",
				"author", author == null ? "" : author.getLogin(), "quote", quote);
		return res == null ? -1 : res.optInt("id", -1);
	}

	/** @return true when done */
	public boolean logout() {
		return answer("POST", "logout") != null;
	}

	/**
	 * Sends the request, with the parameters as name, value pairs, and returns the parsed JSON
	 * answer, or null unless the server answered 200.
	 */
	private Object answer(String method, String path, String... params) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
			c.setRequestMethod(method);
			if(cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			if(method.equals("POST")) {
				StringBuilder form = new StringBuilder();
				// Pairs are read two at a time, so an odd last name is skipped; only values are
				// URL-encoded, e.g. id=7&minus=true.
				for(int i=0; i+1 < params.length; i+=2) {
					form.append(i == 0 ? "" : "&").append(params[i]).append('=')
						.append(URLEncoder.encode(params[i+1], "UTF-8"));
				}
				c.setDoOutput(true);
				c.getOutputStream().write(form.toString().getBytes("UTF-8"));
			}
			// This call sends the request; on any other status the cookie is left as it was.
			if(c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			String session = c.getHeaderField("Set-Cookie");
			if(session != null) {
				// Keeps session=abc out of session=abc; Path=/.
				cookie = session.split(";")[0];
			}
			// \A makes the whole body one token; an empty body becomes an empty string, which
			// throws JSONException and so yields null.
			Scanner body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
			return new JSONTokener(body.hasNext() ? body.next() : "").nextValue();
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
