package org.lorberen.topgras;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
		Activity main = Robolectric.buildActivity(QuotesListActivity.class).setup().get();
		// background tasks run one after the other: this one runs once the first load is done
		CountDownLatch loaded = new CountDownLatch(1);
		BackgroundTaskSerializer.getInstance().addTask(loaded::countDown);
		loaded.await(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println(text(main.findViewById(R.id.remainingVotesLabel)) + " " + text(main.findViewById(R.id.votesCount)));
		ListView list = main.findViewById(R.id.QuotesList);
		ListAdapter rows = list.getAdapter();
		for(int i=0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			System.out.println(text(row.findViewById(R.id.headerText)));
			System.out.println(text(row.findViewById(R.id.QuoteText)));
			System.out.println(text(row.findViewById(R.id.counterText)));
		}
	}

	private static CharSequence text(View v) {
		return ((TextView) v).getText();
	}
}
