/*
 * Runs the app's screens under Robolectric against a quote server that each test starts afresh on
 * the loopback address, so every test begins with the quotes of stubs/data.txt and unspent votes.
 * Background work posts its results to the main looper, so each check that follows a user action
 * goes through waitFor, which idles the looper until the expected label, row or toast appears. The
 * data model and the task serializer are singletons that outlive a test, so tests reset or undo
 * what they change there. Screen contents are read only through StartApp's label and rows.
 */
package org.lorberen.topgras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONArray;
import org.lorberen.android.event.BackgroundTaskSerializer;
import org.lorberen.topgras.android.DelateActivity;
import org.lorberen.topgras.android.LoginActivity;
import org.lorberen.topgras.android.QuotesListActivity;
import org.lorberen.topgras.data.TopGrasDataModel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubs.QuoteServer;

/**
 * Drives the app's jobs through its screens, from the launcher activity, against the quote
 * server stand-in, which starts anew with stubs/data.txt for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotesListActivityTest {

	/**
	 * label() appends the count after a space, so JEAN + " 3" means three votes left.
	 */
	private static final String JEAN = "Jean Dupont : votes restants";
	/**
	 * Rows read header / quote / counter; FRITE is listed first.
	 */
	private static final String FRITE = "Jean Dupont dénoncé par Marie Martin / "
			+ "« Une frite sans mayonnaise, c'est une frite triste. » / 4 votes";
	private static final String BEURRE = "Marie Martin dénoncé par Jean Dupont / "
			+ "« Le beurre, c'est un légume. » / 1 votes";

	/** The stand-in keeps its first port, which the app was given, across the tests. */
	private static int port;
	/**
	 * A new one per test, stopped in stopServer.
	 */
	private HttpServer server;
	private QuotesListActivity main;

	@Before
	public void startApp() throws Exception {
		// The server has to be up before the main screen's first load; Remember me is reset
		// because the model keeps it from the previous test.
		startServer();
		TopGrasDataModel.getInstance().setRememberMe(false);
		main = StartApp.startMainScreen();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void startServer() throws IOException {
		server = QuoteServer.start(port, Paths.get("stubs/data.txt"));
		// Only the first test binds a free port; the property is set once, and every later server
		// reuses that port, so controllers built later still reach it.
		if(port == 0) {
			port = server.getAddress().getPort();
			System.setProperty("topgras.server", "http://127.0.0.1:" + port + "/");
		}
	}

	/** Runs what the background thread sent to the main looper until done, for 10 s at most. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while(true) {
			// Delivers what the background thread posted so far, so done sees the updated views.
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean()) {
				return;
			}
			// Fails the test with "timed out" once the deadline has passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private String label() {
		return StartApp.label(main);
	}

	/** The label and blank count shown while no one is logged in. */
	private String loggedOut() {
		// Ends with a space because label() joins label and count with one, and the count is blank
		// here.
		return main.getString(R.string.login_to_vote) + " ";
	}

	private void waitForToast(String message) throws InterruptedException {
		waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Picks the options menu item and builds the screen from the intent that the main screen sent. */
	private <T extends Activity> T open(int menuItem, Class<T> screen) {
		shadowOf(main).clickMenuItem(menuItem);
		// setup() runs the new screen through create, start and resume with the intent the click
		// produced.
		return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Logs in as jdupont, ticking Remember me first if asked; the box otherwise stays as shown. */
	private void login(String password, boolean rememberMe) {
		LoginActivity screen = open(R.id.LoginMenuItem, LoginActivity.class);
		((EditText) screen.findViewById(R.id.LoginTextBox)).setText("jdupont");
		((EditText) screen.findViewById(R.id.PasswordTextBox)).setText(password);
		if(rememberMe) {
			screen.findViewById(R.id.RememberMeCB).performClick();
		}
		screen.findViewById(R.id.LoginButton).performClick();
		// The login screen closes right away, before the server answers, so callers must wait for
		// the label.
		assertTrue(screen.isFinishing());
	}

	private void loginAsJean(boolean rememberMe) throws InterruptedException {
		login("rillettes", rememberMe);
		// Three is the count the server gives a user who has spent no votes today.
		waitFor(() -> label().equals(JEAN + " 3"));
	}

	private SharedPreferences kept() {
		// Where the app keeps login and password when Remember me is ticked.
		return main.getSharedPreferences("togras1", Context.MODE_PRIVATE);
	}

	/** Long-press on a row, then the context menu's "voter +1" (item 0) or "voter -1" (item 1). */
	private void vote(int position, int item) {
		// Calls the handler directly; the menu item's id chooses the vote, and getMenuInfo
		// supplies the row position, with no row view.
		main.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		});
	}

	private List<String> rows() {
		return StartApp.rows(main);
	}

	@Test
	public void startListsQuotesOfServer() {
		assertEquals(Arrays.asList(FRITE, BEURRE), rows());
		assertEquals(loggedOut(), label());
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void refreshLoadsQuotesAndVotesChangedOnServer() throws Exception {
		loginAsJean(false);
		// meanwhile, on another device of Jean's: a new quote and one vote
		TopGrasNetworkController other = new TopGrasNetworkController();
		other.login("jdupont", "rillettes");
		// Three is the next id after the two loaded quotes; the server lists the new quote first.
		assertEquals(3, other.postQuote(TopGrasDataModel.getInstance().getPerson("mmartin"), "Encore du lard !"));
		// Quote id 1 is the BEURRE row, which goes from 1 to 2 votes, and Jean's count goes from 3
		// to 2 on the server only, until the refresh below.
		assertTrue(other.vote(1, false));

		// The refresh has to bring back both the new quote list and the new vote count.
		shadowOf(main).clickMenuItem(R.id.RefreshMenuItem);
		waitFor(() -> rows().size() == 3 && label().equals(JEAN + " 2"));
		assertEquals(Arrays.asList("Marie Martin dénoncé par Jean Dupont / « Encore du lard ! » / 0 votes",
				FRITE, BEURRE.replace("1 votes", "2 votes")), rows());
	}

	@Test
	public void screenOpenedWhileBackgroundThreadNotifiesLeavesItRunning() throws Exception {
		// two listeners hold the background thread inside its notification loop until a screen opens
		CountDownLatch notifying = new CountDownLatch(1);
		CountDownLatch opened = new CountDownLatch(1);
		List<Handler> holding = new ArrayList<>();
		for(int i=0; i < 2; i++) {
			holding.add(new Handler(Looper.getMainLooper()) {
				@Override
				public boolean sendMessageAtTime(Message m, long uptimeMillis) {
					notifying.countDown();
					try {
						// Bounded, so a broken run times out instead of hanging the test.
						opened.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
					return super.sendMessageAtTime(m, uptimeMillis);
				}
			});
			BackgroundTaskSerializer.getInstance().addHandler(holding.get(i));
		}
		shadowOf(main).clickMenuItem(R.id.RefreshMenuItem);
		assertTrue(notifying.await(10, TimeUnit.SECONDS));
		main = Robolectric.buildActivity(QuotesListActivity.class).setup().get();
		opened.countDown();
		waitFor(() -> rows().size() == 2);
		// The serializer outlives the test, so these handlers must not stay registered.
		for(Handler h : holding) {
			BackgroundTaskSerializer.getInstance().removeHandler(h);
		}
	}

	@Test
	public void closedMainScreenNoLongerFollowsModel() throws Exception {
		// a rotation: the screen is closed and a new one built in its place
		ActivityController<QuotesListActivity> closed = Robolectric.buildActivity(QuotesListActivity.class).setup();
		// The new screen is built before the old one is destroyed, as in a rotation.
		main = StartApp.startMainScreen();
		closed.pause().stop().destroy();
		loginAsJean(false);
		// The destroyed screen keeps its logged-out label after the login.
		assertEquals(loggedOut(), StartApp.label(closed.get()));
	}

	@Test
	public void loginShowsVotesAndLocksLoginScreen() throws Exception {
		loginAsJean(false);
		// Without Remember me nothing is written to the preferences.
		assertNull(kept().getString("login", null));

		LoginActivity screen = open(R.id.LoginMenuItem, LoginActivity.class);
		assertEquals("jdupont", StartApp.text(screen.findViewById(R.id.LoginTextBox)));
		assertFalse(screen.findViewById(R.id.LoginTextBox).isEnabled());
		assertFalse(screen.findViewById(R.id.LoginButton).isEnabled());
		assertTrue(screen.findViewById(R.id.LogoutButton).isEnabled());
	}

	@Test
	public void loginWithWrongPasswordShowsControllerMessage() throws Exception {
		login("saindoux", false);
		waitForToast("Noo noNonoNO no no ONoNonono");
		assertEquals(loggedOut(), label());
	}

	@Test
	public void rememberedLoginLogsInAtNextStart() throws Exception {
		loginAsJean(true);
		assertEquals("jdupont", kept().getString("login", null));
		assertEquals("rillettes", kept().getString("password", null));

		// the next start of the app: no one logged in yet
		TopGrasDataModel.getInstance().setMe(null);
		TopGrasDataModel.getInstance().setRememberMe(false);
		main = StartApp.startMainScreen();
		assertEquals(JEAN + " 3", label());
	}

	@Test
	public void logoutDropsKeptLoginUnlessRememberMeTicked() throws Exception {
		loginAsJean(true);
		LoginActivity screen = open(R.id.LoginMenuItem, LoginActivity.class);
		// The login screen shows the box ticked from the kept login.
		assertTrue(((CheckBox) screen.findViewById(R.id.RememberMeCB)).isChecked());
		screen.findViewById(R.id.LogoutButton).performClick();
		waitFor(() -> label().equals(loggedOut()));
		// With the box ticked, logout keeps the saved login.
		assertEquals("jdupont", kept().getString("login", null));
		// the refresh runs init again (here from a new screen, as after a rotation): still logged out
		main = StartApp.startMainScreen();
		assertEquals(loggedOut(), label());

		loginAsJean(false);
		screen = open(R.id.LoginMenuItem, LoginActivity.class);
		// This click unticks the box, so the next logout drops the kept login.
		screen.findViewById(R.id.RememberMeCB).performClick();
		screen.findViewById(R.id.LogoutButton).performClick();
		waitFor(() -> label().equals(loggedOut()));
		assertNull(kept().getString("login", null));
	}

	@Test
	public void voteChangesCountUntilNoVotesLeft() throws Exception {
		loginAsJean(false);
		vote(0, 0);
		// +1 on row 0 takes FRITE from 4 to 5 and Jean from 3 to 2.
		waitFor(() -> label().equals(JEAN + " 2") && rows().get(0).endsWith("/ 5 votes"));
		// -1 on row 1 takes BEURRE from 1 to 0 and Jean from 2 to 1.
		vote(1, 1);
		waitFor(() -> label().equals(JEAN + " 1") && rows().get(1).endsWith("/ 0 votes"));
		// A new controller, with no cookie, checks that the server stored the counts, not only the
		// screen.
		JSONArray kept = new TopGrasNetworkController().loadQuotes();
		assertEquals(5, kept.getJSONObject(0).getInt("rate"));
		assertEquals(0, kept.getJSONObject(1).getInt("rate"));

		// The third vote spends the last one: FRITE reaches 6, Jean 0.
		vote(0, 0);
		waitFor(() -> label().equals(JEAN + " 0"));
		// A fourth vote is refused, and the row stays at 6.
		vote(0, 0);
		waitForToast("plus de votes disponibles aujourd'hui");
		assertTrue(rows().get(0).endsWith("/ 6 votes"));
	}

	@Test
	public void voteLoggedOutShowsControllerMessage() throws Exception {
		vote(0, 0);
		waitForToast("vous devez être enregistré pour voter");
		// A refused vote leaves the rows unchanged.
		assertEquals(Arrays.asList(FRITE, BEURRE), rows());
	}

	@Test
	public void denouncedQuoteIsPostedAndListedFirst() throws Exception {
		loginAsJean(false);
		DelateActivity screen = open(R.id.DelateMenuItem, DelateActivity.class);
		assertEquals(View.GONE, screen.findViewById(R.id.loginNeededInfo).getVisibility());
		((Spinner) screen.findViewById(R.id.authorSpinner)).setSelection(1);
		((EditText) screen.findViewById(R.id.quoteTextArea)).setText("Le saindoux, ça se tartine.");
		screen.findViewById(R.id.delateButton).performClick();

		String row = "Marie Martin dénoncé par Jean Dupont / « Le saindoux, ça se tartine. » / 0 votes";
		waitFor(() -> rows().size() == 3);
		assertEquals(row, rows().get(0));
		JSONArray kept = new TopGrasNetworkController().loadQuotes();
		// The server stores usernames, while the row shows public names.
		assertEquals("mmartin jdupont Le saindoux, ça se tartine.", kept.getJSONObject(0).getString("authorid") + " "
				+ kept.getJSONObject(0).getString("delatorid") + " " + kept.getJSONObject(0).getString("quote"));
	}

	@Test
	public void denounceNeedsLoginAndShowsServerRefusal() throws Exception {
		DelateActivity screen = open(R.id.DelateMenuItem, DelateActivity.class);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.loginNeededInfo).getVisibility());
		assertFalse(screen.findViewById(R.id.delateButton).isEnabled());

		loginAsJean(false);
		screen = open(R.id.DelateMenuItem, DelateActivity.class);
		// The restarted server has no sessions, so it refuses the post while the app still shows
		// Jean logged in.
		server.stop(0);
		startServer();
		((EditText) screen.findViewById(R.id.quoteTextArea)).setText("Vive la graisse de canard.");
		screen.findViewById(R.id.delateButton).performClick();
		waitForToast("mer je suie fou, sa na par marcher");
		// A refused quote adds no row.
		assertEquals(2, rows().size());
	}
}
