package com.bratebex.absolutelistenbase;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bratebex.absolutelistenbase.utils.APIManager;

import java.util.Observable;

/**
 * Account settings screen. Saving (which needs a non-empty password) and logging out each send one
 * request through the shared app.settingsFeed. update() then finishes the activity with a result
 * code for the caller.
 */
public class AccountActivity extends AIMRadioActivity
{
	private static final String TAG = AccountActivity.class.getSimpleName();

	// Layout views
	private ProgressBar prgLoading;
	private EditText edtPassword;
	private CheckBox chkWeeklyNewsletter;
	private CheckBox chkOccasionalInformation;

	/**
	 * Called when the activity is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set content view
		setContentView(R.layout.account);

		// Let the super do something
		super.onCreate(savedInstanceState);

		// Check the initialised flag
		if (app != null && app.initialised)
		{
			// Get reference to the loading progress
			prgLoading = (ProgressBar) findViewById(android.R.id.progress);

			// Clear the loading layout
			prgLoading.setVisibility(View.INVISIBLE);

			// Set the info text view
			TextView txtInfo = (TextView) findViewById(R.id.txtInfo);
			txtInfo.setText(app.config.getValue("text", "editAccountInfo"));

			// Create reference to the password
			edtPassword = (EditText) findViewById(R.id.edtPassword);

			// Create reference to the newsletter check box
			chkWeeklyNewsletter = (CheckBox) findViewById(R.id.chkWeeklyNewsletter);
			// The checkboxes start from the settings already held in initFeed, not from a fresh
			// server read.
			chkWeeklyNewsletter.setChecked(app.initFeed.settingsItem.newsletter);

			// Create reference to the spam check box
			chkOccasionalInformation = (CheckBox) findViewById(R.id.chkOccasionalInformation);
			chkOccasionalInformation.setChecked(app.initFeed.settingsItem.spam);

			setHeaderButtonState(BACK_BUTTON, View.VISIBLE);
		}
		else
			finish();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		app.sendAnalyticsEvent("Clicks", "Pages", "accountPage", 0);
	}

	// Key press
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bProcessed = false;

		// Back is consumed here and routed to onKeyBack(), so the default back handling never
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onKeyBack();
			bProcessed = true;
		}
		else
			bProcessed = super.onKeyDown(keyCode, event);

		return bProcessed;
	}

	// Header button listeners
	public void onHomeHeaderButtonListener(View v)
	{
		Log.d(TAG, "onHomeHeaderButtonListener()");

		finish();
	}

	// Layout button listener
	public void onSaveButtonListener(View v)
	{
		Log.d(TAG, "onSaveButtonListener()");

		// Get values
		String password = edtPassword.getText().toString();

		// Only an empty password is rejected: nothing is sent and the progress stays hidden. A
		// whitespace-only password passes.
		if (password.length() == 0)
		{
			// Display a toast
			Toast.makeText(this, getString(R.string.account_password_error1_text), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Save settings
			app.initFeed.settingsItem.newsletter = chkWeeklyNewsletter.isChecked();
			// The local settings change before the server answers and are not rolled back if the
			// request fails.
			app.initFeed.settingsItem.spam = chkOccasionalInformation.isChecked();

			// Both flags are sent as "y" or "n". startFeeds() stops any request still running on
			// the shared feed before starting this one.
			startFeeds(APIManager.getSaveUrl(password, app.initFeed.userId, chkWeeklyNewsletter.isChecked() ? "y" : "n", chkOccasionalInformation.isChecked() ? "y" : "n"));
			prgLoading.setVisibility(View.VISIBLE);
		}
	}

	// Layout button listener
	public void onLogoutButtonListener(View v)
	{
		Log.d(TAG, "onLogoutButtonListener()");

		// The logout URL is built while the old user id is still set. The id is then reset to -1
		// and saved at once, without waiting for the server reply.
		startFeeds(APIManager.getLogoutUrl(app.initFeed.userId));
		app.initFeed.userId = -1;
		app.settings.set("userId", app.initFeed.userId);
		app.settings.save();

		prgLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * The settings feed serves a single request. It is stopped and all its observers are removed
	 * before the result is handled, so each request reports here only once. The error branch posts
	 * to the UI thread, since this callback is not assumed to run on it.
	 */
	public void update(Observable observable, Object data)
	{
		super.update(observable, data);

		// Is the observable the feed?
		if (observable == app.settingsFeed)
		{
			// Stop the feed
			app.settingsFeed.stopFeed();

			// No more updates required
			app.settingsFeed.deleteObservers();

			Log.d(TAG, "Settings feed updated");

			// Error? A failed load (an Exception) is one too.
			if (app.settingsFeed.error || data instanceof Exception)
			{
				// Display error message
				Log.d(TAG, "Error: " + app.settingsFeed.popupMessage);

				thisActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Inform the user
						Toast.makeText(thisActivity, errorMessage(data, app.settingsFeed.popupMessage), Toast.LENGTH_LONG).show();

						// Clear the loading layout
						prgLoading.setVisibility(View.INVISIBLE);
					}
				});
			}
			else
			{
				// Logged out?
				if (app.settingsFeed.loggedOut)
				{
					// Clear user id
					app.initFeed.userId = -1;

					// Report the logout to the caller
					setResult(RESULT_LOGGED_OUT_OK);
					// userId was already cleared when the logout was sent and is cleared again
					// here. The two result codes let the caller tell a logout from a save.
					finish();
				}
				else
				{
					// Report the saved settings to the caller
					setResult(RESULT_SAVED_SETTINGS_OK);
					finish();
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// HELPER METHODS
	//
	///////////////////////////////////////////////////////////////////////////////////////////////

	// Starts reading the xml feeds
	private void startFeeds(String url)
	{
		// Stop the feeds in case they are running
		app.settingsFeed.stopFeed();

		// Set up the observers
		app.settingsFeed.addObserver(thisActivity);

		// Set the update interval
		app.settingsFeed.setUpdateInterval(-1);

		// Set the max load errors
		app.settingsFeed.setMaxLoadErrors(0);

		// Set the settings feed url
		app.settingsFeed.setUrl(url);

		// Start the settings feed
		app.settingsFeed.startFeed();
	}
}
