/*
 * Shows the terms page through the WebPageActivity base, taking its address from the
 * "urls"/"termsUrl" config entry, and logs an analytics page event on each start. When app is
 * missing or not initialised, the activity finishes instead.
 */
package com.bratebex.absolutelistenbase;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class TermsActivity extends WebPageActivity {


    private static final String TAG = TermsActivity.class.getSimpleName();

	
	
	// ***********************************************************************************************
	// Setup
	// ***********************************************************************************************
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate ()");

        super.onCreate(savedInstanceState);

        if (app != null && app.initialised) {

            // currentWebsiteURL is assigned after super.onCreate returns, and it is the only setup
            // this subclass adds.
            currentWebsiteURL = app.config.getValue("urls", "termsUrl");

        } else {
            finish();
        }
    }

    public void onStart() {
        super.onStart();

        app.sendAnalyticsEvent("Clicks", "Pages", "termsPage", 0);
    }

    // ***********************************************************************************************
    // Hardware key listeners
    // ***********************************************************************************************

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed and passed to onKeyBack; every other key keeps the base behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
