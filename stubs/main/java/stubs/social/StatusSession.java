/*
 * Stand-in for the Facebook SDK (sign-in and status posting). It talks to no service: signing in
 * issues a local access token, kept with its expiry in the app settings under access_token and
 * access_expires (the keys the event screen's Logout deletes), and each posted status is recorded
 * in StatusSession.posted, where a test can read it.
 */
package stubs.social;

import com.renvolia.utils.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class StatusSession {
	/** How long an access token lasts once issued. */
	public static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

	/** A status that was posted: its text and the link posted with it (may be null). */
	public static class Post {
		public final String message;
		public final String link;

		Post(String message, String link) {
			this.message = message;
			this.link = link;
		}
	}

	/** Every status posted, oldest first. */
	public static final List<Post> posted = Collections.synchronizedList(new ArrayList<Post>());

	private final Settings settings;

	public StatusSession(Settings settings) {
		this.settings = settings;
	}

	/** True while a stored access token has not expired. */
	public boolean isSessionValid() {
		return settings.getString("access_token") != null && settings.getLong("access_expires") > System.currentTimeMillis();
	}

	/** Signs in: a new access token and its expiry are stored in the settings. */
	public void authorize() {
		settings.set("access_token", UUID.randomUUID().toString());
		settings.set("access_expires", System.currentTimeMillis() + TOKEN_LIFETIME_MS);
		settings.save();
	}

	/** Posts a status; refused (false) without a valid session or with an empty message. */
	public boolean postStatus(String message, String link) {
		if (!isSessionValid() || message == null || message.trim().length() == 0) {
			return false;
		}
		posted.add(new Post(message, link));
		return true;
	}
}
