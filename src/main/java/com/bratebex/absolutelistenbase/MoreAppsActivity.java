package com.bratebex.absolutelistenbase;

import android.os.Bundle;

/**
 * The web page of the maker's other apps, from the config entry "urls"/"moreAppsUrl".
 */
public class MoreAppsActivity extends WebPageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (app != null && app.initialised) {
			currentWebsiteURL = app.config.getValue("urls", "moreAppsUrl");
		}
	}
}
