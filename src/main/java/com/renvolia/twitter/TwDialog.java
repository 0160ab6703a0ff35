package com.renvolia.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows Twitter's OAuth authorize page in a WebView. When the page sends the browser on to
 * Twitter.CALLBACK_URL the callback's query values (oauth_token, oauth_verifier) go to
 * listener.onComplete; a callback without a verifier (access denied), Back and cancel go to
 * onCancel; a page that fails to load goes to onError.
 */
public class TwDialog extends Dialog
{
	private static final String TAG = TwDialog.class.getSimpleName();
	private static final String OAUTH_VERIFIER = "oauth_verifier";

	private String url;
	private Twitter.DialogListener listener;
	private WebView webView;

	public TwDialog(Context context, String url, Twitter.DialogListener listener)
	{
		super(context);
		this.url = url;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(getContext());
		title.setText("Twitter");
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setPadding(8, 8, 8, 8);
		title.setCompoundDrawablePadding(8);
		title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.twitter_icon, 0, 0, 0);
		layout.addView(title);

		webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSaveFormData(false);
		webView.setWebViewClient(new TwWebViewClient());
		layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Back and touches outside cancel the login
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});

		webView.loadUrl(url);
	}

	private class TwWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Log.d(TAG, "shouldOverrideUrlLoading(" + url + ")");
			if (url.startsWith(Twitter.CALLBACK_URL))
			{
				Uri uri = Uri.parse(url);
				Bundle values = new Bundle();
				for (String name : uri.getQueryParameterNames())
				{
					values.putString(name, uri.getQueryParameter(name));
				}
				// dismiss, not cancel, so the cancel listener stays out of it
				dismiss();
				if (values.getString(OAUTH_VERIFIER) != null)
					listener.onComplete(values);
				else
					listener.onCancel();
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e(TAG, "onReceivedError(" + errorCode + ", " + description + ", " + failingUrl + ")");
			dismiss();
			listener.onError(new DialogError(description + " (" + errorCode + ") " + failingUrl));
		}
	}
}
