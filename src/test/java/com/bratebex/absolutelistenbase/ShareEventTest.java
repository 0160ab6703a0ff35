/*
 * Drives sharing an event row end to end. share opens the event screen with stored keys, selects a
 * row that has a share button and picks an item of its dialog. send then checks the
 * MessageActivity title, optionally types text and presses send. The tests check a tweet reaching
 * the local server, an overlong tweet refused and reported by toast, and a status post carrying
 * the station website, after which two dialog items first keep the keys and then remove them. Each
 * test starts its own AppRun, which tearDown stops.
 */
package com.bratebex.absolutelistenbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.social.StatusSession;

/** Job 13: sharing an event from its row (dialog 6) through MessageActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShareEventTest {
	/**
	 * Preference keys left by sign-in; the last test requires all four before logging out and none
	 * after.
	 */
	private static final String[] KEYS = {"token", "secret", "access_token", "access_expires"};
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null)
			run.stop();
	}

	/**
	 * Opens the event screen (with Twitter keys stored by an earlier sign-in), selects a row with a
	 * share button (an advert break has none) and picks an item of its share dialog; answers the row.
	 */
	private int share(int item) throws Exception {
		run = AppRun.start();
		run.server.startTwitter(80);
		EventScreenTest.prefs().edit().putString("token", "tok-1").putString("secret", "sec-1").commit();
		run.toPlayer();
		EventScreenTest.awaitSong(run); // a row to share: no advert break on air
		EventActivity e = EventScreenTest.toEvent(run);
		Gallery g = e.findViewById(R.id.galEvents);
		int row = AppRun.app().eventManager.getCurrentEventIdx();
		// A row whose social field is null has no share button, so the selection moves to the
		// previous row and row names the row actually shared.
		if (AppRun.app().eventManager.getItems().get(row).social == null)
			g.setSelection(--row);
		run.device.run(100);
		View btnShare = g.getSelectedView().findViewById(R.id.btnShare);
		assertEquals(View.VISIBLE, btnShare.getVisibility());
		btnShare.performClick();
		run.device.run(100);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		run.device.run(100);
		return row;
	}

	private String send(String title, String text) {
		MessageActivity m = run.waitFor(MessageActivity.class, 5000);
		assertEquals(title, ((TextView) m.findViewById(R.id.txtMessage)).getText().toString());
		EditText edt = m.findViewById(R.id.edtMessage);
		// Read before typing, so the return value is the prefilled message, not the typed text.
		String shown = edt.getText().toString();
		if (text != null)
			run.type(R.id.edtMessage, text);
		run.click(R.id.btnSend);
		return shown;
	}

	@Test
	public void tweetSendsTheTypedTextToTwitter() throws Exception {
		int row = share(0);
		String social = AppRun.app().eventManager.getSocialMessage(row);
		assertEquals(social, send("Tweet", "Great song! " + social));
		assertTrue(run.toastShown("Tweet sent", 10000));
		assertEquals(List.of("Great song! " + social), run.server.tweets());
		run.waitFor(EventActivity.class, 2000);
	}

	@Test
	public void refusedTweetSaysSoInAToast() throws Exception {
		share(0);
		// A 141-character body, which the server refuses, so no tweet is stored and the failure
		// toast quotes the text.
		String tooLong = "x".repeat(141);
		send("Tweet", tooLong);
		assertTrue(run.toastShown("Failed to send '" + tooLong + "' tweet", 10000));
		assertTrue(run.server.tweets().isEmpty());
	}

	@Test
	public void statusGoesWithStationWebsiteThenCancelKeepsAndLogoutRemovesKeys() throws Exception {
		share(1);
		String message = send("Status", null);
		assertTrue(run.toastShown("Status posted", 5000));
		StatusSession.Post post = StatusSession.posted.get(StatusSession.posted.size() - 1);
		assertEquals(message, post.message);
		assertEquals(AppRun.app().currentStation.getAttribute("website"), post.link);
		EventActivity e = run.waitFor(EventActivity.class, 2000);

		// Item 3 must leave every key in place, as the check at the top of the next pass shows;
		// item 2 then removes them all.
		for (int item : new int[] {3, 2}) {
			for (String k : KEYS)
				assertTrue(k, EventScreenTest.prefs().contains(k));
			e.showDialog(6); // as the row's share button does
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
			run.device.run(100);
		}
		for (String k : KEYS)
			assertFalse(k, EventScreenTest.prefs().contains(k));
	}
}
