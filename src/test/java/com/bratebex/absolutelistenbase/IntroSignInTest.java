/*
 * Tests start-up and sign-in under Robolectric. Each test but one starts a fresh AppRun, shapes
 * the device (a stored user, a last known or pushed location, no network), launches, and then
 * checks three things: the request paths the server recorded, the current activity, and the
 * dialogs, toasts and settings. One test feeds XML text straight to InitFeed without starting the
 * app. tearDown stops whatever run a test started, so no state carries into the next test.
 */
package com.bratebex.absolutelistenbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.bratebex.absolutelistenbase.data.InitFeed;
import com.bratebex.bratebex90s.Absolute90sIntroActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xml.sax.InputSource;

import java.io.StringReader;

/** Jobs 1-3: start-up branches, sign in on the intro panel, Remind me later. */
@RunWith(RobolectricTestRunner.class)
public class IntroSignInTest {
	/**
	 * Kept in a field rather than a local so that tearDown can stop it even when an assertion
	 * fails partway through a test.
	 */
	private AppRun run;

	@After
	public void tearDown() {
		// The parse-only test never starts a run and leaves this null, so the check is needed
		// there.
		if (run != null)
			run.stop();
	}

	/**
	 * Builds a location at 51.5, -0.25 stamped with the current time; the init assertions look for
	 * exactly "/51.5,-0.25" at the end of the path, so these numbers and those strings must change
	 * together.
	 */
	private static Location fix(String provider) {
		Location l = new Location(provider);
		l.setLatitude(51.5);
		l.setLongitude(-0.25);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * The application's LocationManager; its Robolectric shadow lets a test set a last known
	 * location or push a new one.
	 */
	private static LocationManager locations() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * True when any recorded request path starts with "/init/" and ends with tail; for user 7 with
	 * no location, a path ending "/0,0/7" matches the tail "/0,0/7".
	 */
	private boolean initSent(String tail) {
		return run.server.requests().stream().anyMatch(p -> p.startsWith("/init/") && p.endsWith(tail));
	}

	@Test
	public void storedUserGoesStraightToPlayer() throws Exception {
		run = AppRun.start();
		int id = run.register("kept@example.com", "pw1");
		AppRun.storeUser(id);
		// The cast throws if launch ends on any other activity, so it also checks that the intro
		// is skipped for a stored user.
		PlayerActivity player = (PlayerActivity) run.launch();
		// With no location the coordinates go out as "0,0", and the stored id follows them.
		assertTrue(initSent("/0,0/" + id));
		assertEquals(View.VISIBLE, player.findViewById(R.id.btnAccount).getVisibility());
	}

	@Test
	public void lastKnownFixGoesWithInitAndNoLocationDialog() throws Exception {
		run = AppRun.start();
		// Set before launch so the position is already there when start-up asks for the last known
		// location.
		shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER));
		run.launch();
		assertTrue(initSent("/51.5,-0.25"));
		// assertNull means no alert dialog of any kind was shown during start-up.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void locationServiceFixEndsLocationDialog() throws Exception {
		run = AppRun.start();
		run.device.launch(Absolute90sIntroActivity.class);
		// The location is only pushed once some alert dialog is up, so the test exercises the path
		// where the dialog is waiting for it.
		assertTrue(run.device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		shadowOf(locations()).simulateLocation(fix(LocationManager.GPS_PROVIDER));
		run.launch();
		assertTrue(initSent("/51.5,-0.25"));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void noNetworkShowsFatalDialogWhoseOkExits() throws Exception {
		run = AppRun.start();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the network info for both Wi-Fi and mobile leaves the app with no network to
		// find.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		run.device.launch(Absolute90sIntroActivity.class);
		assertTrue(run.device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(run.device.current().getString(R.string.fatal_network_error_title_text), shadowOf(d).getTitle().toString());
		// Pressing the positive button must finish the app, which leaves no current activity.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(run.device.runUntil(() -> run.device.current() == null, 10000));
		assertTrue(run.server.requests().stream().noneMatch(p -> p.startsWith("/init/"))); // (earlier runs' playout polls may still call)
	}

	@Test
	public void signInOnPanelSavesUserAndOpensPlayer() throws Exception {
		run = AppRun.start();
		int id = run.register("panel@example.com", "secret");
		run.launch();
		run.type(R.id.edtEmailAddress, "panel@example.com");
		run.type(R.id.edtPassword, "secret");
		run.click(R.id.btnSignIn);
		run.waitFor(PlayerActivity.class, 10000);
		assertEquals(id, AppRun.app().settings.getInt("userId"));
		assertTrue(run.server.signedIn(id));
	}

	@Test
	public void signInPanelErrors() throws Exception {
		run = AppRun.start();
		run.register("panel@example.com", "secret");
		run.launch();
		// Checks run in order: an empty email gives the email toast first, an empty password gives
		// the password toast next, and only then does the server's reply to wrong credentials
		// show. The short wait suits the local checks; the longer one allows for the round trip.
		run.click(R.id.btnSignIn);
		assertTrue(run.toastShown(run.device.current().getString(R.string.join_now_email_error_text), 1000));
		run.type(R.id.edtEmailAddress, "panel@example.com");
		run.click(R.id.btnSignIn);
		assertTrue(run.toastShown(run.device.current().getString(R.string.join_now_password_error1_text), 1000));
		run.type(R.id.edtPassword, "wrong");
		run.click(R.id.btnSignIn);
		assertTrue(run.toastShown("Wrong email or password", 10000));
		assertTrue(run.device.current() instanceof Absolute90sIntroActivity);
		// A failed sign-in must write no userId key at all, not even an empty one.
		assertFalse(AppRun.app().settings.contains("userId"));
	}

	/** An indented userID parses; a reply that is not well-formed is an error the feed reports. */
	@Test
	public void initReplyWithSpacedUserIdAndBrokenReply() {
		InitFeed feed = new InitFeed();
		// Newlines and indentation around the number inside userID still parse to 42.
		feed.parseData(new InputSource(new StringReader("<init>\n <userID>\n  42\n </userID>\n</init>")));
		assertEquals(42, feed.userId);
		// The unclosed userID makes the text malformed: parseData throws a RuntimeException, and
		// the feed's error flag is left set.
		assertThrows(RuntimeException.class, () -> feed.parseData(new InputSource(new StringReader("<init><userID>42</init>"))));
		assertTrue(feed.error);
	}

	@Test
	public void remindMeLaterOpensPlayerSignedOut() throws Exception {
		run = AppRun.start();
		PlayerActivity player = run.toPlayer();
		// -1 is the signed-out user id, and with it the account button is removed from the layout
		// (GONE) rather than just hidden.
		assertEquals(-1, AppRun.app().initFeed.userId);
		assertEquals(View.GONE, player.findViewById(R.id.btnAccount).getVisibility());
	}
}
