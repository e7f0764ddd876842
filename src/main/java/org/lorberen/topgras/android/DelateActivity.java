/*
 * Lets a user with a current login pick a person and submit typed text about them through the
 * asynchronous controller's denounce call; the screen closes once that call returns without a
 * TopGrasException. The spinner is filled from the data model's persons when the screen opens. The
 * button's state follows the model's current user. Each AUTHENTICATION_UPDATED message from the
 * model makes the handler recompute that state.
 */
package org.lorberen.topgras.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Vector;

import org.lorberen.topgras.R;
import org.lorberen.topgras.TopGrasAsynchronousController;
import org.lorberen.topgras.TopGrasBaseController;
import org.lorberen.topgras.TopGrasController;
import org.lorberen.topgras.TopGrasException;
import org.lorberen.topgras.TopGrasMessageTypes;
import org.lorberen.topgras.data.Person;
import org.lorberen.topgras.data.TopGrasDataModel;

public class DelateActivity extends Activity {

	TopGrasDataModel dm;
	EditText quoteTextArea;
	Spinner authorSpinner;
	Button delateButton;
	TextView loginText;
	/**
	 * Set from TopGrasBaseController in onCreate, but the click listener fetches its own
	 * controller instead of using this field.
	 */
	TopGrasController ctl;
	private DelateMessageHandler handler;
	ArrayAdapter<Person> spinnerData;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delate);
        
        authorSpinner = findViewById(R.id.authorSpinner);
        quoteTextArea = findViewById(R.id.quoteTextArea);
        delateButton = findViewById(R.id.delateButton);
        loginText = findViewById(R.id.loginNeededInfo);
        
        dm = TopGrasDataModel.getInstance();
        ctl = TopGrasBaseController.getInstance();
        spinnerData = new ArrayAdapter<Person>(this, android.R.layout.simple_spinner_item);
        authorSpinner.setAdapter(spinnerData);
        // The list is filled only here, since the handler reacts only to authentication updates
        // and not to changes in the model's persons.
        populateAuthors();
        // Sets the initial button state before any notification can arrive.
        updateWidgetStatus();
        
        handler = new DelateMessageHandler();
        // Registered here and removed in finish() and onDestroy(), so the data model only notifies
        // this screen while it is open.
        dm.addHandler(handler);
        
        delateButton.setOnClickListener(new DelateClickListener());
    }
    
    private void populateAuthors()
    {
    	Vector<Person> authors = dm.getPersons();
    	// Clearing first keeps a second fill from duplicating every person.
    	spinnerData.clear();
    	for(Person p : authors)
    		spinnerData.add(p);
    	spinnerData.notifyDataSetChanged();
    }
    
    private void updateWidgetStatus()
    {    	
    	// With no current user the hint is shown and the button is disabled, so denounce can only
    	// be reached while logged in.
    	if (dm.getMe() == null){
    		loginText.setVisibility(View.VISIBLE);
    		delateButton.setEnabled(false);
    	}
    	else{
    		loginText.setVisibility(View.GONE);
    		delateButton.setEnabled(true);
    	}
    }
    
    @Override
	public void finish() {
		super.finish();
		dm.removeHandler(handler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dm.removeHandler(handler);
	}
    
  	// receives notifications from the data model
  	private class DelateMessageHandler extends Handler
  	{
  		
  		@Override
  		public void handleMessage(Message msg) {
  			switch(msg.what){
  			case TopGrasMessageTypes.AUTHENTICATION_UPDATED:
  				updateWidgetStatus();
  				break;
  				
  			}
  		}
  	}
  	
	private final class DelateClickListener implements View.OnClickListener {		
		public void onClick(View v) {
			// A local controller from TopGrasAsynchronousController, distinct from the field
			// assigned in onCreate.
			TopGrasController ctl = TopGrasAsynchronousController.getInstance();
			try {
				// The spinner's current selection is cast to Person and the text area's contents
				// are sent as typed.
				ctl.denounce((Person)authorSpinner.getSelectedItem(), quoteTextArea.getText().toString());
				finish();
			} catch (TopGrasException e) {
				// On failure the screen stays open with the input kept, and the exception is not
				// shown.
				return;
			}
		}
	}
	
}
