/*
 * Shows a login form that mirrors the data model's authentication state. With a current user, the
 * fields show that user's login and the stored password, both fields and the login button are
 * disabled, and only logout is enabled. With no user, the fields are emptied and only login is
 * enabled. Login and logout go through the asynchronous controller and close the screen when they
 * return without a TopGrasException. The remember-me box writes straight to the model, and
 * AUTHENTICATION_UPDATED messages re-run the widget refresh.
 */
package org.lorberen.topgras.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.lorberen.topgras.R;
import org.lorberen.topgras.TopGrasAsynchronousController;
import org.lorberen.topgras.TopGrasController;
import org.lorberen.topgras.TopGrasException;
import org.lorberen.topgras.TopGrasMessageTypes;
import org.lorberen.topgras.data.TopGrasDataModel;

public class LoginActivity extends Activity {
	private Button bLogin;
	private Button bLogout;
	private EditText tLogin;
	private EditText tPassword;
	private TopGrasDataModel dm;
	private LoginMessageHandler handler;
	private CheckBox cbRemember;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		dm = TopGrasDataModel.getInstance();
		bLogin = findViewById(R.id.LoginButton);
		bLogout = findViewById(R.id.LogoutButton);
		tLogin = findViewById(R.id.LoginTextBox);
		tPassword = findViewById(R.id.PasswordTextBox);
		cbRemember = findViewById(R.id.RememberMeCB);
		bLogin.setOnClickListener(new LoginClickListener());
		bLogout.setOnClickListener(new LogoutClickListener());
		// Registered before updateWidgetStatus, so the setChecked call there can fire this
		// listener and write the model's own remember-me value back to it.
		cbRemember.setOnCheckedChangeListener(new rememberMeChangeListener());

		updateWidgetStatus();

		handler = new LoginMessageHandler();
		dm.addHandler(handler);
	}

	private void updateWidgetStatus() {
		// The checkbox always reflects the model's flag, including after an authentication update.
		if (dm.isRememberMe()) {
			cbRemember.setChecked(true);
		} else {
			cbRemember.setChecked(false);
		}
		
		if (dm.getMe() != null) {
			tLogin.setText(dm.getMe().getLogin());
			tPassword.setText(dm.getPassword());
			tLogin.setEnabled(false);
			tPassword.setEnabled(false);
			bLogin.setEnabled(false);
			bLogout.setEnabled(true);
			// Once logged in, the keyboard is hidden from the password field's window because the
			// fields can no longer be edited.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(tPassword.getWindowToken(), 0);
		} else {
			// Clearing here also wipes any text still typed in the fields once a logout is
			// reported.
			tLogin.setText("");
			tPassword.setText("");
			tLogin.setEnabled(true);
			tPassword.setEnabled(true);
			bLogin.setEnabled(true);
			bLogout.setEnabled(false);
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
		// also when the screen is rebuilt, as on rotation, with no finish()
		dm.removeHandler(handler);
	}

	// receives notifications from the data model
	private class LoginMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TopGrasMessageTypes.AUTHENTICATION_UPDATED:
				updateWidgetStatus();
				break;

			}
		}
	}

	private final class LoginClickListener implements View.OnClickListener {
		public void onClick(View v) {
			TopGrasController ctl = TopGrasAsynchronousController.getInstance();
			try {
				// Login and password are passed as typed, with no trimming or empty check here.
				ctl.login(tLogin.getText().toString(), tPassword.getText().toString());
				finish();
			} catch (TopGrasException e) {
				// A failed call leaves the screen open with the fields unchanged.
				return;
			}
		}
	}

	private final class LogoutClickListener implements View.OnClickListener {
		public void onClick(View v) {
			TopGrasController ctl = TopGrasAsynchronousController.getInstance();
			try {
				ctl.logout();
				finish();
			} catch (TopGrasException e) {
				return;
			}
		}
	}
	
	private final class rememberMeChangeListener implements CompoundButton.OnCheckedChangeListener {

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Applies on every toggle, whether or not a login follows.
			dm.setRememberMe(isChecked);
		}
		
	}

}
