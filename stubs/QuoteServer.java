/*
 * Stand-in for the real quote server, which can't be had here: a small working server on the
 * JDK's com.sun.net.httpserver that answers what TopGrasNetworkController asks, in JSON.
 * Registered users and the first quotes come from a data file; quotes, votes and sessions then
 * live in memory. Each user has VOTES_PER_DAY votes a day.
 * Run: java stubs/QuoteServer.java PORT stubs/data.txt
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QuoteServer {

	static final int VOTES_PER_DAY = 3;

	static class User {
		String password, pubname;
		int votes;
		LocalDate day;
	}

	static class Quote {
		int id, rate;
		String author, denouncer, text;
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final List<Quote> quotes = new ArrayList<>();
	final Map<String, String> sessions = new HashMap<>();
	int lastId;

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("quote server on port " + args[0]);
	}

	/** Serves the users and quotes of the data file on the loopback address, at the given port. */
	public static HttpServer start(int port, Path data) throws IOException {
		QuoteServer s = new QuoteServer();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", 5);
			if (f[0].equals("user")) {
				User u = new User();
				u.password = f[2];
				u.pubname = f[3];
				s.users.put(f[1], u);
			} else if (f[0].equals("quote")) {
				s.add(f[1], f[2], f[4]).rate = Integer.parseInt(f[3]);
			}
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", s::handle);
		http.start();
		return http;
	}

	/** A new quote with the next id and no votes, listed first. */
	Quote add(String author, String denouncer, String text) {
		Quote q = new Quote();
		q.id = ++lastId;
		q.author = author;
		q.denouncer = denouncer;
		q.text = text;
		quotes.add(0, q);
		return q;
	}

	/** The user's votes left today: a new day gives a full count again. */
	int votesLeft(User u) {
		if (!LocalDate.now().equals(u.day)) {
			u.day = LocalDate.now();
			u.votes = VOTES_PER_DAY;
		}
		return u.votes;
	}

	void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		String token = cookie == null ? null : cookie.replaceFirst(".*session=([^;]*).*", "$1");
		String me = sessions.get(token);
		String answer = null;
		switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath()) {
		case "GET /users": {
			List<String> list = new ArrayList<>();
			users.forEach((login, u) -> list.add("{\"username\":" + str(login) + ",\"pubname\":" + str(u.pubname) + "}"));
			answer = "[" + String.join(",", list) + "]";
			break;
		}
		case "GET /quotes": {
			List<String> list = new ArrayList<>();
			for (Quote q : quotes) {
				list.add("{\"id\":" + q.id + ",\"authorid\":" + str(q.author) + ",\"delatorid\":" + str(q.denouncer)
						+ ",\"quote\":" + str(q.text) + ",\"rate\":" + q.rate + "}");
			}
			answer = "[" + String.join(",", list) + "]";
			break;
		}
		case "POST /login": {
			User u = users.get(form.get("login"));
			if (u != null && u.password.equals(form.get("password"))) {
				token = UUID.randomUUID().toString();
				sessions.put(token, form.get("login"));
				ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
				answer = "{\"userid\":" + str(form.get("login")) + ",\"votes\":" + votesLeft(u) + "}";
			}
			break;
		}
		case "GET /me":
			if (me != null) {
				answer = "{\"votes\":" + votesLeft(users.get(me)) + "}";
			}
			break;
		case "POST /vote":
			for (Quote q : quotes) {
				if (me != null && String.valueOf(q.id).equals(form.get("id")) && votesLeft(users.get(me)) > 0) {
					users.get(me).votes--;
					q.rate += "true".equals(form.get("minus")) ? -1 : 1;
					answer = "{\"rate\":" + q.rate + "}";
				}
			}
			break;
		case "POST /quotes":
			if (me != null && users.containsKey(form.get("author"))) {
				answer = "{\"id\":" + add(form.get("author"), me, form.getOrDefault("quote", "")).id + "}";
			}
			break;
		case "POST /logout":
			sessions.remove(token);
			answer = "{}";
			break;
		default:
			break;
		}
		byte[] body = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(answer == null ? 403 : 200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** A JSON string. */
	static String str(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return b.append('"').toString();
	}
}
