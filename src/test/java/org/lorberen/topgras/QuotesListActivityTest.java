package org.lorberen.topgras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorberen.topgras.android.QuotesListActivity;
import org.lorberen.topgras.data.TopGrasDataModel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.QuoteServer;

/**
 * Drives the app's jobs through its screens, from the launcher activity, against the quote
 * server stand-in, which starts anew with stubs/data.txt for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotesListActivityTest {

	private static final String JEAN = "Jean Dupont : votes restants";
	private static final String FRITE = "Jean Dupont dénoncé par Marie Martin / "
			+ "« Une frite sans mayonnaise, c'est une frite triste. » / 4 votes";
	private static final String BEURRE = "Marie Martin dénoncé par Jean Dupont / "
			+ "« Le beurre, c'est un légume. » / 1 votes";

	/** The stand-in keeps its first port, which the app was given, across the tests. */
	private static int port;
	private HttpServer server;
	private QuotesListActivity main;

	@Before
	public void startApp() throws Exception {
		startServer();
		TopGrasDataModel.getInstance().setRememberMe(false);
		main = Robolectric.buildActivity(QuotesListActivity.class).setup().get();
		waitFor(() -> rows().size() == 2 && text(main, R.id.remainingVotesLabel).equals(main.getString(R.string.login_to_vote)));
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void startServer() throws IOException {
		server = QuoteServer.start(port, Paths.get("stubs/data.txt"));
		if(port == 0) {
			port = server.getAddress().getPort();
			System.setProperty("topgras.server", "http://127.0.0.1:" + port + "/");
		}
	}

	/** Runs what the background thread sent to the main looper until done, for 10 s at most. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while(true) {
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static String text(Object screen, int id) {
		View v = screen instanceof View ? ((View) screen).findViewById(id) : ((android.app.Activity) screen).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** Each row of the main screen as header / quote / counter. */
	private List<String> rows() {
		ListView list = main.findViewById(R.id.QuotesList);
		List<String> rows = new ArrayList<>();
		for(int i=0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.headerText) + " / " + text(row, R.id.QuoteText) + " / " + text(row, R.id.counterText));
		}
		return rows;
	}

	@Test
	public void startListsQuotesOfServer() {
		assertEquals(Arrays.asList(FRITE, BEURRE), rows());
		assertEquals("", text(main, R.id.votesCount));
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
	}
}
