package com.bratebex.absolutelistenbase;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page: currentWebsiteURL when a subclass has set it (after super.onCreate), else the
 * "url" extra. The page is loaded in onStart, once the subclass has had its say.
 */
public class WebPageActivity extends AIMRadioActivity {
	private static final String TAG = WebPageActivity.class.getSimpleName();

	public String currentWebsiteURL = null;

	private WebView webView = null;
	private String loadedWebsiteURL = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.webpage);
		super.onCreate(savedInstanceState);
		if (app == null || !app.initialised) {
			finish();
			return;
		}
		setHeaderButtonState(BACK_BUTTON, View.VISIBLE);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view rather than in another app
		webView.setWebViewClient(new WebViewClient());
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (currentWebsiteURL == null) {
			currentWebsiteURL = getIntent().getStringExtra("url");
		}
		if (webView != null && currentWebsiteURL != null && !currentWebsiteURL.equals(loadedWebsiteURL)) {
			Log.d(TAG, "loadUrl(" + currentWebsiteURL + ")");
			loadedWebsiteURL = currentWebsiteURL;
			webView.loadUrl(currentWebsiteURL);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
