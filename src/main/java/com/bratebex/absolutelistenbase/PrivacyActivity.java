package com.bratebex.absolutelistenbase;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class PrivacyActivity extends WebPageActivity {
	private static final String TAG = PrivacyActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate ()");
		// Now call the super class onCreate
		super.onCreate(savedInstanceState);

		// Exit if not initialised
		if (app == null || !app.initialised) {
			finish();
			return;
		}
		// Read only after the initialisation check, since app may be unusable before it.
		currentWebsiteURL = app.config.getValue("urls", "privacyUrl");

	}

	@Override
	public void onStart() {
		super.onStart();
		app.sendAnalyticsEvent("Clicks", "Pages", "privacyPage", 0);
	}

	/**
	 * Override default onKeyDown handler (which is called when the hardware key
	 * is pressed)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;

		// Back is always consumed and passed to onKeyBack. It never reaches the default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.onKeyBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;

	}

}
