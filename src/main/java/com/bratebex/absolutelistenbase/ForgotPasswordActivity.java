/*
 * Lets a user request a password reset by email, then routes them back to sign-in. The reset
 * button turns the typed address into a reset URL and runs it through the app's shared init feed,
 * with this activity as observer. When the feed reports, update() hides the spinner and either
 * toasts the error or opens LoginActivity. Each navigation button starts the next screen and
 * finishes this one.
 */
package com.bratebex.absolutelistenbase;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bratebex.absolutelistenbase.utils.APIManager;

import java.util.Observable;

public class ForgotPasswordActivity extends AIMRadioActivity {
	private static final String TAG = ForgotPasswordActivity.class.getSimpleName();
	/* Loading indicator */
	private ProgressBar prgLoading = null;

	/* Lifecycle methods */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.forgot_password);
		super.onCreate(savedInstanceState);
		// Without an initialised app object the screen closes at once instead of setting up its
		// header and spinner.
		if (app == null || false == app.initialised) {
			finish();
		}
		else {
			setHeaderButtonState(CANCEL_BUTTON, View.VISIBLE);
			// set up the indeterminate progress loading view
			this.prgLoading = (ProgressBar)findViewById(android.R.id.progress);
			this.prgLoading.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		app.sendAnalyticsEvent("Clicks", "Pages", "forgotPasswordPage", 0);
	}

	/* Button listeners */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = false;
		// Back goes to onKeyBack() and returns true so the default back handling is skipped; other
		// keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyBack();
			bReturn = true;
		}
		else {
			bReturn = super.onKeyDown(keyCode,  event);
		}
		return bReturn;
	}
	
	/* Standard header button listener declared in AIMRadioActivity */
	@Override
	public void onCancelHeaderButtonListener(View v) {
		Log.d(TAG, "onCancelHeaderButtonListener()");
		startActivityForResult(new Intent(this, LoginActivity.class), 3);
        finish();
	}

    public void onSignInButtonListener(View v) {
		Log.d(TAG, "onSignInButtonListener()");
		// The history entry uses the same request code passed to startActivityForResult: 3 for
		// LoginActivity here, 4 for RegisterActivity below.
		this.app.activityHistory.addActivity(this.getClass(), null, 3);
		startActivityForResult(new Intent(this, LoginActivity.class), 3);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        finish();
    }

    public void onJoinNowButtonListener(View v) {
		Log.d(TAG, "onJoinNowButtonListener()");
		this.app.activityHistory.addActivity(this.getClass(), null, 4);
		startActivityForResult(new Intent(this, RegisterActivity.class), 4);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        finish();
    }

	public void onResetButtonListener(View v) {
		Log.d(TAG, "onResetButtonListener()");
		EditText edtEmailAddress = (EditText) findViewById(R.id.edtEmailAddress);
		String strEmailAddress = edtEmailAddress.getText().toString();
		// Only an empty field is rejected, with a toast and no request; the text is not trimmed,
		// so spaces alone pass this check.
		if (strEmailAddress.length() == 0) {
			Toast.makeText(this, getString(R.string.join_now_email_error_text), Toast.LENGTH_SHORT).show();
		}
		else {
			this.startFeeds(APIManager.getResetUrl(strEmailAddress));
			this.prgLoading.setVisibility(View.VISIBLE);
		}
	}
	
	/* Feed handling */
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if (observable == this.app.initFeed) {
			Log.d(TAG, "Init feed updated");
			// Stopping the feed and removing all its observers ends this request, so later feed
			// activity does not reach this screen.
			this.app.initFeed.stopFeed();
			this.app.initFeed.deleteObservers();
			this.thisActivity.runOnUiThread(
					new Runnable() {
						public void run() {
							ForgotPasswordActivity.this.prgLoading.setVisibility(View.INVISIBLE);
							// Failure is either the feed's error flag or an Exception passed as
							// data; both cases hand the data and the feed's toast text to
							// errorMessage().
							if (ForgotPasswordActivity.this.app.initFeed.error == true || data instanceof Exception) {
								Log.d(TAG, "Error: " + ForgotPasswordActivity.this.app.initFeed.toastMessage);
								Toast.makeText(ForgotPasswordActivity.this.thisActivity, errorMessage(data, ForgotPasswordActivity.this.app.initFeed.toastMessage), Toast.LENGTH_LONG).show();
							}
							else {
								Toast.makeText(ForgotPasswordActivity.this.thisActivity, "Password reset. Check your email for a new password.", Toast.LENGTH_LONG).show();
								startActivityForResult(new Intent(ForgotPasswordActivity.this, LoginActivity.class), 3);
						        finish();
							}							
						}
					});			
		}
	}
	private void startFeeds(String feedUrl) {
		this.app.initFeed.stopFeed();
		this.app.initFeed.addObserver(this.thisActivity);
		// IntroActivity sets a load-error limit of 3, while this request is set up with 0.
		this.app.initFeed.setUpdateInterval(-1);
		this.app.initFeed.setMaxLoadErrors(0);
		this.app.initFeed.setUrl(feedUrl);
		this.app.initFeed.startFeed();
	}
}
