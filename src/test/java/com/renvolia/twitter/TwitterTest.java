/*
 * Exercises the Twitter client against a local server on port 80, and the OAuth web dialog. The
 * session test sends tweets both directly and through AsyncTwitterRunner, whose listener results
 * come back through a blocking queue, and checks that logout ends the session. The dialog test
 * opens a fresh TwDialog for each case and drives its WebViewClient directly. Every listener
 * callback appends to heard, so one string records the order of outcomes across all four dialogs.
 */
package com.renvolia.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.ListenServer;

/** Job 28: the Twitter library, tweeting to the stand-in that twitter.com points at and the OAuth dialog's callback. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	private final ListenServer server = new ListenServer();
	/**
	 * Log of dialog callbacks, each entry ended by a semicolon; it is compared whole at the end of
	 * the dialog test.
	 */
	private final StringBuilder heard = new StringBuilder();

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void sessionTweetsSyncAndAsyncUntilLogout() throws Exception {
		server.startTwitter(80);
		Twitter twitter = new Twitter("key", "keysecret");
		// Without a token and secret, sendTweet fails and nothing reaches the server, as the final
		// count of 2 tweets confirms.
		assertFalse(twitter.sendTweet("no session"));
		twitter.setOauthUserToken("tok");
		twitter.setOauthUserSecret("sec");
		assertTrue(twitter.isSessionValid());
		assertTrue(twitter.sendTweet("First tweet"));

		// Capacity 2 matches the two async calls; poll waits up to ten seconds for each result
		// instead of blocking forever.
		BlockingQueue<String> outcome = new ArrayBlockingQueue<String>(2);
		AsyncTwitterRunner.TwitterRequestListener listener = new AsyncTwitterRunner.TwitterRequestListener() {
			public void onComplete(String response) {
				outcome.add(response);
			}

			public void onTwitterError(TwitterError e) {
				outcome.add("error: " + e.getMessage());
			}
		};
		new AsyncTwitterRunner(twitter).tweet("Second tweet", listener);
		assertEquals("Tweet sent", outcome.poll(10, TimeUnit.SECONDS));
		new AsyncTwitterRunner(twitter).tweet("Second tweet", listener); // the stand-in refuses a duplicate
		assertEquals("error: Failed to send 'Second tweet' tweet", outcome.poll(10, TimeUnit.SECONDS));
		assertEquals(List.of("First tweet", "Second tweet"), server.tweets());

		twitter.logout();
		assertFalse(twitter.isSessionValid());
		assertFalse(twitter.sendTweet("after logout"));
		assertEquals(2, server.tweets().size());
	}

	private TwDialog open(Activity activity) {
		TwDialog d = new TwDialog(activity, "https://api.twitter.com/oauth/authorize?oauth_token=req", new Twitter.DialogListener() {
			public void onComplete(Bundle values) {
				heard.append("complete ").append(values.getString("oauth_verifier")).append(';');
			}

			public void onError(DialogError e) {
				heard.append("error ").append(e.getMessage()).append(';');
			}

			public void onTwitterError(TwitterError e) {
				heard.append("twitter error;");
			}

			public void onCancel() {
				heard.append("cancel;");
			}
		});
		d.show();
		// Idling the main looper lets the dialog build its layout and load the URL before the
		// WebView is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	private static WebView web(TwDialog d) {
		// The WebView is the second child of the content view's first child, so this lookup
		// depends on that layout.
		return (WebView) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
	}

	@Test
	public void dialogHandsOnVerifierErrorsAndCancel() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TwDialog d = open(activity);
		WebView w = web(d);
		assertEquals("https://api.twitter.com/oauth/authorize?oauth_token=req", shadowOf(w).getLastLoadedUrl());
		assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "https://api.twitter.com/login"));
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, Twitter.CALLBACK_URL + "?oauth_token=req&oauth_verifier=v123"));
		assertFalse(d.isShowing());

		d = open(activity); // access denied: the callback comes without a verifier
		// A callback without oauth_verifier reports a cancel, which is the second entry in heard.
		shadowOf(web(d)).getWebViewClient().shouldOverrideUrlLoading(web(d), Twitter.CALLBACK_URL + "?denied=req");
		d = open(activity);
		// An error of -2 is reported with its code and failing URL appended to the description,
		// and it closes the dialog.
		shadowOf(web(d)).getWebViewClient().onReceivedError(web(d), -2, "host lookup failed", "https://api.twitter.com/oauth/authorize");
		assertFalse(d.isShowing());
		d = open(activity);
		d.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("complete v123;cancel;error host lookup failed (-2) https://api.twitter.com/oauth/authorize;cancel;", heard.toString());
	}
}
