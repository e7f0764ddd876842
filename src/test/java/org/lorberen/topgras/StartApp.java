/*
 * Shares its helpers with QuotesListActivityTest: startMainScreen waits on the background task
 * queue instead of polling, and label and rows turn the main screen into plain strings that tests
 * compare. The start test uses the same helpers to print the screen once.
 */
package org.lorberen.topgras;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorberen.android.event.BackgroundTaskSerializer;
import org.lorberen.topgras.android.QuotesListActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, with Robolectric as the host: builds the launcher activity against the quote server
 * that the system property topgras.server names, lets the first load finish and prints what the
 * main screen shows. Not in the default test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws InterruptedException {
		Activity main = startMainScreen();
		System.out.println(label(main));
		for(String row : rows(main)) {
			System.out.println(row);
		}
	}

	/** Builds the main screen and lets its first load finish. */
	static QuotesListActivity startMainScreen() throws InterruptedException {
		QuotesListActivity main = Robolectric.buildActivity(QuotesListActivity.class).setup().get();
		// background tasks run one after the other: this one runs once the first load is done
		CountDownLatch loaded = new CountDownLatch(1);
		// The latch is counted down on the background thread, so the await below does not depend
		// on the looper.
		BackgroundTaskSerializer.getInstance().addTask(loaded::countDown);
		assertTrue(loaded.await(30, TimeUnit.SECONDS));
		// The load's results are posted to the main looper, so they reach the views only after
		// this idle.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The vote label and count. */
	static String label(Activity main) {
		// Both views must be TextViews; a blank count leaves a trailing space.
		return text(main.findViewById(R.id.remainingVotesLabel)) + " " + text(main.findViewById(R.id.votesCount));
	}

	/** Each row as header / quote / counter. */
	static List<String> rows(Activity main) {
		ListView list = main.findViewById(R.id.QuotesList);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for(int i=0; i < adapter.getCount(); i++) {
			// With a null convertView the adapter builds a new row view for each position, so rows
			// off screen are read too.
			View row = adapter.getView(i, null, list);
			rows.add(text(row.findViewById(R.id.headerText)) + " / " + text(row.findViewById(R.id.QuoteText))
					+ " / " + text(row.findViewById(R.id.counterText)));
		}
		return rows;
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
