/*
 * Reads the share request from the intent extras, lets the user edit the text, and on Send picks
 * one of two posting paths by the "type" extra. The Twitter path may first open an authorisation
 * dialog and then posts through an asynchronous runner, while the status path posts directly from
 * the click handler. Each listener callback shown, and both results of the status path, end in
 * showOutcome, which shows the toast and finishes the screen.
 */
package com.bratebex.absolutelistenbase;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvolia.twitter.AsyncTwitterRunner;
import com.renvolia.twitter.DialogError;
import com.renvolia.twitter.Twitter;
import com.renvolia.twitter.TwitterError;

import stubs.social.StatusSession;

/**
 * Shares an event: the message (extra "message") can be edited, then Send posts it as a tweet
 * (extra "type" 0) or as a status with the station's website (type 1). The outcome is shown as a
 * toast and the screen closes.
 */
public class MessageActivity extends AIMRadioActivity {
	private static final String TAG = MessageActivity.class.getSimpleName();

	private static final int TYPE_TWITTER = 0;

	private EditText edtMessage;
	private int type;
	private String website;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.message);
		super.onCreate(savedInstanceState);
		// The settings read by tweet and postStatus are created only by the application's init, so
		// an uninitialised app closes this screen at once.
		if (app == null || !app.initialised) {
			finish();
			return;
		}
		Bundle extras = getIntent().getExtras();
		// getInt returns 0 when the extra is missing, which selects the Twitter path.
		type = extras.getInt("type");
		website = extras.getString("website");

		TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
		txtMessage.setText(extras.getString("title"));
		edtMessage = (EditText) findViewById(R.id.edtMessage);
		edtMessage.setText(extras.getString("message"));

		findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String message = edtMessage.getText().toString();
				// Any type other than 0, not only 1, takes the status path.
				if (type == TYPE_TWITTER) {
					tweet(message);
				} else {
					postStatus(message);
				}
			}
		});
	}

	/**
	 * With a stored token and secret the session is restored; otherwise the user authorises first
	 * and the token and secret are stored.
	 */
	private void tweet(final String message) {
		// The consumer key and secret come from the config section "twitter" on every press of
		// Send.
		final Twitter twitter = new Twitter(app.config.getValue("twitter", "consumerKey"), app.config.getValue("twitter", "consumerSecret"));
		// Both stored values must be present; with only one of them the user authorises again, and
		// that overwrites both.
		if (app.settings.getString("token") != null && app.settings.getString("secret") != null) {
			twitter.setOauthUserToken(app.settings.getString("token"));
			twitter.setOauthUserSecret(app.settings.getString("secret"));
			sendTweet(twitter, message);
		} else {
			twitter.authorize(this, new Twitter.DialogListener() {
				public void onComplete(Bundle values) {
					app.settings.set("token", twitter.getOauthUserToken());
					app.settings.set("secret", twitter.getOauthUserSecret());
					// The token and secret are saved before the tweet is sent, so the next Send
					// reuses them even if this tweet fails.
					app.settings.save();
					sendTweet(twitter, message);
				}

				public void onError(DialogError e) {
					showOutcome("Twitter sign-in failed: " + e.getMessage());
				}

				public void onTwitterError(TwitterError e) {
					showOutcome("Twitter sign-in failed");
				}

				public void onCancel() {
					showOutcome("Tweet cancelled");
				}
			});
		}
	}

	private void sendTweet(Twitter twitter, String message) {
		new AsyncTwitterRunner(twitter).tweet(message, new AsyncTwitterRunner.TwitterRequestListener() {
			public void onComplete(String response) {
				// On success the runner's response text itself becomes the toast.
				showOutcome(response);
			}

			public void onTwitterError(TwitterError e) {
				showOutcome(e.getMessage());
			}
		});
	}

	private void postStatus(String message) {
		StatusSession statusSession = new StatusSession(app.settings);
		if (!statusSession.isSessionValid()) {
			statusSession.authorize();
		}
		// This call runs on the click's thread, after authorize whether or not the session became
		// valid; a false return reports the failure.
		if (statusSession.postStatus(message, website)) {
			showOutcome("Status posted");
		} else {
			showOutcome("Failed to post status");
		}
	}

	// Callbacks come from worker threads too
	private void showOutcome(final String text) {
		Log.d(TAG, "showOutcome(" + text + ")");
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(thisActivity, text, Toast.LENGTH_LONG).show();
				// Finishing here means every outcome, including a cancelled or failed sign-in,
				// closes the screen.
				finish();
			}
		});
	}
}
