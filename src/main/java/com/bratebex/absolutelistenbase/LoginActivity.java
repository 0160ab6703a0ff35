/*
 * Signs a user in with email and password through the app's shared init feed, and closes once the
 * feed returns a usable result. Sign-in validates the two fields, starts the feed with a login URL
 * and shows the spinner. update() then hides the spinner and either toasts the error or saves the
 * returned userId and finishes. Join-now and forgot-password start their screens with request
 * codes 4 and 11, log the same codes in the activity history, and finish this one.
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

public class LoginActivity extends AIMRadioActivity {
	private static final String TAG = LoginActivity.class.getSimpleName();
	
	private ProgressBar prgLoading = null;

	/* Lifecycle methods */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.login);
		super.onCreate(savedInstanceState);
		// Without an initialised app object the screen closes at once and skips its header and
		// spinner setup.
		if (app == null || false == app.initialised) {
			finish();
		}
		else {
	        setHeaderButtonState(BACK_BUTTON, View.VISIBLE);
			// set up the indeterminate progress loading view
			this.prgLoading = (ProgressBar)findViewById(android.R.id.progress);
			this.prgLoading.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		app.sendAnalyticsEvent("Clicks", "Pages", "loginPage", 0);
	}

	/* Button listeners */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = false;
		// Back is sent to onKeyBack() and reported as handled; other keys fall through to the
		// superclass.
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
        // Cancel only finishes this screen, unlike ForgotPasswordActivity's cancel, which also
        // opens LoginActivity.
        finish();
	}

	public void onSignInButtonListener(View v) {
		Log.d(TAG, "onSignInButtonListener()");
		EditText edtEmailAddress = (EditText) findViewById(R.id.edtEmailAddress);
		EditText edtPassword = (EditText) findViewById(R.id.edtPassword);
		String strEmailAddress = edtEmailAddress.getText().toString();
		// Email is checked before password, so with both fields empty only the email toast
		// appears; neither field is trimmed.
		if (strEmailAddress.length() == 0) {
			Toast.makeText(this, getString(R.string.join_now_email_error_text), Toast.LENGTH_SHORT).show();
		}
		else {
			String strPassword = edtPassword.getText().toString();
			if (strPassword.length() == 0) {
				Toast.makeText(this, getString(R.string.join_now_password_error1_text), Toast.LENGTH_SHORT).show();
			}
			else {
				// The login URL also carries app.currentLocation, which can be null when no
				// location was found at start-up.
				this.startFeeds(APIManager.getLoginUrl(this.app.currentLocation, strEmailAddress, strPassword));
				this.prgLoading.setVisibility(View.VISIBLE);
			}
		}
	}

	public void onJoinNowButtonListener(View v) {
		Log.d(TAG, "onJoinNowButtonListener()");
		this.app.activityHistory.addActivity(this.getClass(), null, 4);
		startActivityForResult(new Intent(this, RegisterActivity.class), 4);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        finish();
    }

	public void onForgotPasswordButtonListener(View v) {
		Log.d(TAG, "onForgotPasswordButtonListener()");
		this.app.activityHistory.addActivity(this.getClass(), null, 11);
		startActivityForResult(new Intent(this, ForgotPasswordActivity.class), 11);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        finish();
	}
	/* Feed handling */
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if (observable == this.app.initFeed) {
			Log.d(TAG, "Init feed updated");
			this.app.initFeed.stopFeed();
			// Stopping the feed and removing every observer ends this request, so this screen gets
			// no further updates from it.
			this.app.initFeed.deleteObservers();
			this.thisActivity.runOnUiThread(
					new Runnable() {
						public void run() {
							LoginActivity.this.prgLoading.setVisibility(View.INVISIBLE);
							if (LoginActivity.this.app.initFeed.error == true || data instanceof Exception) {
								Log.d(TAG, "Error: " + LoginActivity.this.app.initFeed.popupMessage);
								Toast.makeText(LoginActivity.this.thisActivity, errorMessage(data, LoginActivity.this.app.initFeed.toastMessage), Toast.LENGTH_LONG).show();
							}
							else if ((LoginActivity.this.app.initFeed.userId != -1) || (LoginActivity.this.app.initFeed.settingsItem.shouldNag == false)) {
								LoginActivity.this.app.settings.set("userId", LoginActivity.this.app.initFeed.userId);
			    	    		LoginActivity.this.app.settings.save();
			    	    		finish();
							}							
						}
					});			
		}
	}
	private void startFeeds(String feedUrl) {
		this.app.initFeed.stopFeed();
		this.app.initFeed.addObserver(this.thisActivity);
		this.app.initFeed.setUpdateInterval(-1);
		// The load-error limit is 0 here, against 3 in IntroActivity's start-up request.
		this.app.initFeed.setMaxLoadErrors(0);
		this.app.initFeed.setUrl(feedUrl);
		this.app.initFeed.startFeed();
	}
}
