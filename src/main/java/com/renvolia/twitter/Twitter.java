/*
 * Runs a three-legged OAuth 1.0a login and posts status updates with signed Apache HttpClient
 * requests. authorize() records the caller's listener and calls dialog(), which fetches a request
 * token on a background task and then shows the authorization web dialog on the main thread. When
 * that dialog completes, a wrapping listener puts the request token back on the consumer and
 * starts a second task. That task trades the callback's verifier for the user token and secret,
 * then reports to the caller. sendTweet() blocks on network I/O, so it belongs off the main
 * thread, and it works only once both user token fields are non-null.
 */
package com.renvolia.twitter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Twitter
{
	private static final String TAG = Twitter.class.getSimpleName();

	/**
	 * The consumer keeps the app key and secret and one current token pair, which is swapped
	 * between the request pair and the user pair before each signed call.
	 */
	private CommonsHttpOAuthConsumer consumer = null;
	private CommonsHttpOAuthProvider provider = null;
	private HttpClient client;
	
	private static final String REQUEST_TOKEN = "https://api.twitter.com/oauth/request_token";
	private static final String ACCESS_TOKEN = "https://api.twitter.com/oauth/access_token";
	private static final String AUTHORIZE = "https://api.twitter.com/oauth/authorize";

	// Twitter specific values
	public static final String CALLBACK_URL = "yourapp://twitt";
	private static final String OAUTH_VERIFIER = "oauth_verifier";

	/**
	 * The request pair is saved here when the request-token task succeeds and is put back on the
	 * consumer when the dialog completes, so the exchange is signed with it even if sendTweet
	 * changed the consumer's token in the meantime.
	 */
	private String oauthRequestToken = null;
	private String oauthRequestSecret = null;
	/**
	 * The user pair is set by the access-token exchange or by the setters, and cleared by
	 * logout(); isSessionValid() treats the session as valid whenever both values are non-null.
	 */
	private String oauthUserToken = null;
	private String oauthUserSecret = null;

	/**
	 * Only authorize() sets this listener, and the access-token task reports its outcome to it.
	 */
	private DialogListener mAuthDialogListener;

	/**
	 * @param oauthKey Twitter app oauth key
	 * @param oauthSecret Twitter app oauth secret
	 */
	public Twitter(String oauthKey, String oauthSecret)
	{
		Log.d(TAG, "Twitter()");

		consumer = new CommonsHttpOAuthConsumer(oauthKey, oauthSecret);
		provider = new CommonsHttpOAuthProvider(REQUEST_TOKEN, ACCESS_TOKEN, AUTHORIZE);
		// OAuth 1.0a mode makes the provider send the verifier with the access-token request.
		provider.setOAuth10a(true);

		this.client = new DefaultHttpClient();
	}

	/**
	 * Starts authentication.
	 */
	public void authorize(Activity activity, final DialogListener listener) {
		Log.d(TAG, "authorize()");
		mAuthDialogListener = listener;
		// The instance has to exist before CookieSyncManager.getInstance() is called in onComplete
		// below.
		CookieSyncManager.createInstance(activity);
		dialog(activity, new DialogListener() {

			@Override
			public void onComplete(Bundle values) {
				Log.d(TAG, "onComplete ()");
				// Saves the cookies the web dialog collected during login to persistent storage.
				CookieSyncManager.getInstance().sync();
				consumer.setTokenWithSecret(oauthRequestToken, oauthRequestSecret);
				
				RetrieveAccessToken retrieveTask = new RetrieveAccessToken(values);
				// The access-token task never reads its Context argument, so null is passed.
				retrieveTask.execute((Context) null);
			}

			@Override
			public void onError(DialogError error) {
				Log.d(TAG, "Login failed: " + error);
				mAuthDialogListener.onError(error);
			}

			@Override
			public void onTwitterError(TwitterError error) {
				Log.d(TAG, "Login failed");
				mAuthDialogListener.onTwitterError(error);
			}

			@Override
			public void onCancel() {
				Log.d(TAG, "Login canceled");
				mAuthDialogListener.onCancel();
			}
		});
	}

	/**
	 * Uses {@link RetrieveRequestToken} to retrieve request token.
	 */
	public void dialog(Context context, final DialogListener listener)
	{
		Log.d(TAG, "dialog()");
		
		RetrieveRequestToken retrieveTask = new RetrieveRequestToken(listener);
		// The context reaches the task only so that its onPostExecute can build the dialog on the
		// main thread.
		retrieveTask.execute(context);
	}

	// ================================================================
	public boolean isSessionValid()
	{
		final String token = getOauthUserToken();
		final String secret = getOauthUserSecret();
		// Only checks that both values are present; the token is never checked against the server.
		return token != null && secret != null;
	}

	// ================================================================
	public String getOauthUserToken()
	{
		return oauthUserToken;
	}

	public String getOauthUserSecret()
	{
		return oauthUserSecret;
	}

	public void setOauthUserToken(String token)
	{
		oauthUserToken = token;
	}

	public void setOauthUserSecret(String secret)
	{
		oauthUserSecret = secret;
	}

	// ================================================================
	@SuppressWarnings("deprecation")
	public boolean sendTweet(final String tweetText)
	{
		Log.e(TAG, "sendTweet : " + tweetText);
		// Without a session the method returns false without making any network call.
		if (isSessionValid())
		{
			try
			{
				HttpPost post = new HttpPost("http://twitter.com/statuses/update.xml");
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("status", tweetText));
				post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				// Turns off "Expect: 100-continue", so headers and form body go out in a single
				// request with no wait for an interim reply.
				post.getParams().setBooleanParameter("http.protocol.expect-continue", false);

				// The user pair is set on every call because the consumer may still hold the
				// request pair from login.
				consumer.setTokenWithSecret(getOauthUserToken(), getOauthUserSecret());
				// Signing adds the OAuth Authorization header to the post, so it has to follow
				// setEntity and come before execute.
				consumer.sign(post);

				HttpResponse response = client.execute(post);
				int statusCode = response.getStatusLine().getStatusCode();
				String reason = response.getStatusLine().getReasonPhrase();
				// Reading the body to its end frees the client's connection; DefaultHttpClient's
				// default single-connection manager will not serve the next execute while it is
				// still held.
				response.getEntity().consumeContent();
				// Only 200 counts as success; for example, a 401 falls through, is logged with its
				// reason and returns false.
				if (statusCode == HttpStatus.SC_OK)
					return true;

				Log.e(TAG, "Error Status : statusCode = " + statusCode + " (Reason = " + reason + ")");
			}
			catch (OAuthMessageSignerException e)
			{
				Log.e(TAG, "OAuthMessageSignerException : " + e.getMessage());
			}
			catch (OAuthExpectationFailedException e)
			{
				Log.e(TAG, "OAuthExpectationFailedException : " + e.getMessage());
			}
			catch (OAuthCommunicationException e)
			{
				Log.e(TAG, "OAuthCommunicationException : " + e.getMessage());
			}
			catch (ClientProtocolException e)
			{
				Log.e(TAG, "ClientProtocolException : " + e.getMessage());
			}
			catch (IOException e)
			{
				Log.e(TAG, "IOException : " + e.getMessage());
			}
		}
		// Reached when there is no session, when the status is not 200, or after any caught
		// exception.
		return false;
	}

	// ================================================================
	public void logout()
	{
		// Clears only the stored user pair; the consumer keeps its last token until sendTweet or
		// the next login overwrites it.
		setOauthUserToken(null);
		setOauthUserSecret(null);
	}

	// ================================================================
	public static String logResponse(HttpResponse res)
	{
		// "Error" is returned if the entity cannot be read, because every exception is swallowed
		// below.
		String response = "Error";
		try
		{
			InputStream instream = res.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
			StringBuilder str = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				// readLine removes line terminators, so each line gets "\n" back; the body
				// "a\r\nb" comes out as "a\nb\n".
				str.append(line + "\n");
			}
			// The stream is closed only when reading succeeds.
			instream.close();
			response = str.toString();
		}
		catch (Exception e)
		{
		}
		return response;
	}

	// ================================================================
	private class RetrieveRequestToken extends AsyncTask<Context, String, String>
	{
		private DialogListener listener;
		private Context context;

		public RetrieveRequestToken(DialogListener listener)
		{
			this.listener = listener;
		}

		protected String doInBackground(Context... ctx)
		{
			Log.e(TAG, "RetrieveRequestToken.doInBackground()");
			// The context is kept for onPostExecute, which runs on the main thread after this
			// method returns.
			context = ctx[0];
			String authUrl = null;
			try {
				// The provider signs the request with the app credentials, stores the new request
				// pair on the consumer and returns the authorization URL that carries the token.
				authUrl = provider.retrieveRequestToken(consumer, CALLBACK_URL);
				oauthRequestToken = consumer.getToken();
				oauthRequestSecret = consumer.getTokenSecret();
			} catch (OAuthMessageSignerException e) {
				Log.e(TAG, "OAuthMessageSignerException: " + e.getLocalizedMessage());
			} catch (OAuthNotAuthorizedException e) {
				Log.e(TAG, "OAuthNotAuthorizedException: " + e.getLocalizedMessage());
			} catch (OAuthExpectationFailedException e) {
				Log.e(TAG, "OAuthExpectationFailedException: " + e.getLocalizedMessage());
			} catch (OAuthCommunicationException e) {
				Log.e(TAG, "OAuthCommunicationException: " + e.getLocalizedMessage());
			}
			// Stays null after any OAuth failure, and onPostExecute turns a null result into an
			// error callback.
			return authUrl;
		}

		protected void onPostExecute(String authUrl)
		{
			Log.e(TAG, "RetrieveRequestToken.onPostExecute()");
			if (authUrl != null)
			{
				// Shown here and not in doInBackground because the dialog has to be created on the
				// main thread.
				new TwDialog(context, authUrl, listener).show();
			}
			else
			{
				// A failed request token is told here, on the main thread, to this task's own
				// listener (mAuthDialogListener is null when dialog() is called directly).
				listener.onTwitterError(new TwitterError(""));
			}
		}
	}

	// ================================================================
	private class RetrieveAccessToken extends AsyncTask<Context, String, String>
	{
		private Bundle values;

		public RetrieveAccessToken(Bundle values)
		{
			this.values = values;
		}

		protected String doInBackground(Context... ctx)
		{
			Log.e(Twitter.TAG, "RetrieveAccessToken.doInBackground()");
			// The verifier comes from the bundle the dialog returned, and it is null if the
			// callback did not include it.
			String verifier = values.getString(Twitter.OAUTH_VERIFIER);
			try
			{
				provider.retrieveAccessToken(consumer, verifier);
				setOauthUserToken(consumer.getToken());
				setOauthUserSecret(consumer.getTokenSecret());
			} catch (OAuthNotAuthorizedException e) {
				Log.e(Twitter.TAG, "OAuthNotAuthorizedException : " + e.getMessage());
			} catch (OAuthMessageSignerException e) {
				Log.e(Twitter.TAG, "OAuthMessageSignerException : " + e.getMessage());
			} catch (OAuthExpectationFailedException e) {
				Log.e(Twitter.TAG, "OAuthExpectationFailedException : " + e.getMessage());
			} catch (OAuthCommunicationException e) {
				Log.e(Twitter.TAG, "OAuthCommunicationException : " + e.getMessage());
			}
			// The return value is not used; onPostExecute decides the outcome from
			// isSessionValid().
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			Log.e(Twitter.TAG, "RetrieveAccessToken.onPostExecute()");

			Log.e(Twitter.TAG, "Login Success!");
			// The same dialog bundle is passed on to the caller on success.
			if (isSessionValid())
				mAuthDialogListener.onComplete(values);
			else
				mAuthDialogListener.onTwitterError(new TwitterError(""));
		}
	}

	// ================================================================
	public interface DialogListener
	{
		/**
		 * Receives the bundle of values from the authorization callback, including the
		 * oauth_verifier entry.
		 */
		public void onComplete(Bundle values);
		public void onError(DialogError e);
		public void onTwitterError(TwitterError e);
		public void onCancel();
	}

	// ================================================================
	@SuppressWarnings("unused")
	private void trustEveryone()
	{
		try 
		{
			// The replacement verifier hands every check to the default verifier captured here.
			final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
			{
				@Override
				public boolean verify(String hostname, SSLSession session) {
				return defaultVerifier.verify(hostname, session);
				}
			});
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key and trust managers make the TLS context use the platform defaults with a
			// fresh SecureRandom.
			context.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(
			context.getSocketFactory());
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
