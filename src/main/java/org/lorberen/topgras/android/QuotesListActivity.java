/*
 * Main screen listing the data model's quotes, with the current user's remaining votes and a
 * progress bar. The options menu opens the login or delate screens or asks the controller to
 * reload quotes and user info, and a long press on a row offers +1 or -1 votes. One handler
 * receives both the model's notifications and the controller's pending-action and exception
 * notifications, and redraws only the part each message concerns. The controller is initialised
 * with this activity before the handler is registered with it, and both registrations are undone
 * in onDestroy.
 */
package org.lorberen.topgras.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.lorberen.android.event.BackgroundTaskSerializer;
import org.lorberen.topgras.R;
import org.lorberen.topgras.TopGrasAsynchronousController;
import org.lorberen.topgras.TopGrasException;
import org.lorberen.topgras.TopGrasMessageTypes;
import org.lorberen.topgras.data.Quote;
import org.lorberen.topgras.data.TopGrasDataModel;

public class QuotesListActivity extends Activity {
	private TopGrasDataModel dm;
	private QuotesListMessageHandler handler;
	private ListView quoteListWidget;
	private ProgressBar progressBar;
	private TopGrasAsynchronousController ctl;
	private QuoteListAdapter quoteListData;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        quoteListWidget = findViewById(R.id.QuotesList);
        quoteListWidget.setTextFilterEnabled(true);
        quoteListData = new QuoteListAdapter(this, R.layout.quoterow);
        quoteListWidget.setAdapter(quoteListData);
        progressBar = findViewById(R.id.progressBar);
        // Long presses on the list now open the menu built in onCreateContextMenu.
        registerForContextMenu(quoteListWidget);        
        
        dm = TopGrasDataModel.getInstance();
		handler = new QuotesListMessageHandler();
		dm.addHandler(handler);
        
		ctl = TopGrasAsynchronousController.getInstance();
		
		ctl.init(this);
		// The same handler also receives the controller's notifications, handled below.
		ctl.addAsyncronousActionPendingListener(handler);
        
	}
	

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a screen closed or rebuilt, as on rotation, stops following the model and the controller
		dm.removeHandler(handler);
		ctl.removeAsyncronousActionPendingListener(handler);
	}

	/**
	 * Only TopGrasException objects produce a toast, and any other or null object is ignored.
	 */
	private void showMessage(Object obj) {
		if (obj != null && obj instanceof TopGrasException) {
			TopGrasException e = (TopGrasException) obj;
			Toast toast = Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT);
			// Centred, then shifted by -30 horizontally and 50 vertically.
			toast.setGravity(Gravity.CENTER, -30, 50);
			toast.show();
		}
	}

	private void updateVoteCounter() {
		TextView label = findViewById(R.id.remainingVotesLabel);
		TextView v = findViewById(R.id.votesCount);
		// With no current user the counter is emptied and the label asks the user to log in.
		if (dm.getMe() == null) {
			label.setText(getString(R.string.login_to_vote));
			v.setText("");
		} else {
			label.setText(dm.getMe().getDisplayName() + " : " + getString(R.string.RemainingVotes));
			v.setText(String.valueOf(dm.getRemainingVotes()));
		}
	}

	/**
	 * Rebuilds the whole list from the model, so the order shown is the model's order.
	 */
	private void updateQuoteList() {
		List<Quote> ql = dm.getQuotes();
		quoteListData.clear();
		for (Quote q : ql)
			quoteListData.add(q);
		quoteListData.notifyDataSetChanged();
	}

	/**
	 * Linear scan by id over the listed quotes, so each lookup costs one pass over the adapter.
	 */
	private void updateQuote(Quote q) {
		int position=-1;
		for(int i=0;i<quoteListData.getCount();i++){
			if (quoteListData.getItem(i).getId() == q.getId()){
				position = i;
				break;
			}
		}
		// quotes not yet listed are added at the top
		if (position ==-1){
			// A quote already listed stays in place and the list is only redrawn.
			quoteListData.insert(q,0);
		}
		quoteListData.notifyDataSetChanged();
	}

	// bouton du menu pour lancer une autre activity
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.LoginMenuItem) {
			Intent loginIntent = new Intent(QuotesListActivity.this,LoginActivity.class);
			// Request code 0 is used for both screens opened from this menu.
			startActivityForResult(loginIntent,0);
		} else if (item.getItemId() == R.id.RefreshMenuItem) {
			try {
				// If loadQuotes throws, getUserInfos is skipped and nothing is shown to the user.
				ctl.loadQuotes();
				ctl.getUserInfos();
			} catch (TopGrasException e) {
			}
		}else if (item.getItemId() == R.id.DelateMenuItem) {
			Intent delateIntent = new Intent(QuotesListActivity.this,DelateActivity.class);
			startActivityForResult(delateIntent,0);
		}
		// Every item is reported handled, including ones matched by no branch.
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId()==R.id.QuotesList){
			// Item ids 0 and 1 are the values onContextItemSelected tests to choose plusOne or
			// minusOne.
			menu.add(0,0,0,"voter +1");
			menu.add(0,1,0,"voter -1");
		}
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the adapter position of the long-pressed row, used to fetch the quote
		// to vote on.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		try {
		if (item.getItemId()==0){
			ctl.plusOne(quoteListData.getItem(info.position));
		}else if (item.getItemId()==1){
			ctl.minusOne(quoteListData.getItem(info.position));
		}
		} catch (TopGrasException e) {
		}
		
		// A TopGrasException from a vote is dropped here without a message.
		return true;
	}

	private void showWaitingState(boolean isWaiting) {
		if (isWaiting)
			progressBar.setVisibility(View.VISIBLE);
		else
			progressBar.setVisibility(View.GONE);
	}

	// receives notifications from the data model and the controller
	private class QuotesListMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // quotes reloaded
				updateVoteCounter();
				updateQuoteList();
				break;
			case TopGrasMessageTypes.QUOTE_UPDATED:
				// arg1 carries the id of the changed quote, which is looked up in the model before
				// it is shown.
				updateQuote(dm.getQuote(msg.arg1));
				break;
			// Login changes and vote counts only affect the vote counter.
			case TopGrasMessageTypes.AUTHENTICATION_UPDATED:
				updateVoteCounter();
				break;
			case TopGrasMessageTypes.VOTE_COUNTER_UPDATED:
				updateVoteCounter();
				break;
			// This message and the next two come from the controller's listener registration, not
			// from the model.
			case BackgroundTaskSerializer.ACTIONS_PENDING:
				showWaitingState(true);
				break;
			case BackgroundTaskSerializer.NO_ACTION_PENDING:
				showWaitingState(false);
				break;
			case BackgroundTaskSerializer.EXCEPTION:
				showMessage(msg.obj);
				break;
			default:
				break;
			}
		}
	}

}
