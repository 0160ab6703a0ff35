/*
 * Tests the player home screen after a full start: the initial popup, the new-podcasts badge, the
 * header ad, station swipes with their page markers and buttons, and the now-playing text checked
 * against the server's stream titles. The first test then exits through the menu and starts again
 * on a small screen with a different ad source, which covers the popup being shown once and the
 * other layout. Helpers read the shared player field, which the test sets from toPlayer. One test
 * calls AIMRadioActivity.parseMetaData directly on sample ICY metadata strings.
 */
package com.bratebex.absolutelistenbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.adserver.adview.AdServerView;
import com.bratebex.absolutelistenbase.data.PlayoutFeed;
import com.bratebex.absolutelistenbase.utils.StationButton;
import com.google.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 8 (player home, now playing) and the ad banner of the header, as the user starts the app. */
@RunWith(RobolectricTestRunner.class)
public class PlayerHomeTest {
	private AppRun run;
	/**
	 * Set by the test from run.toPlayer; every helper below reads the views of this activity.
	 */
	private PlayerActivity player;

	@After
	public void tearDown() {
		if (run != null)
			run.stop();
	}

	/**
	 * Whether txtOnNow names a song the station's stream played within the last minute (the app looks
	 * back by its buffer time, 10 s until playback reports, and by the clock offset it measured on its
	 * first feed), or in a break its show or name.
	 */
	private boolean showsNowPlaying(String id, String name) {
		String text = ((TextView) player.findViewById(R.id.txtOnNow)).getText().toString();
		long now = System.currentTimeMillis() / 1000;
		// Tries each of the 61 seconds from now-60 to now, because the shown title may lag behind
		// the live one.
		for (long t = now - 60; t <= now; t++) {
			String live = run.server.streamTitle(id, t);
			// For a live title "Artist - Song", the expected text is the now-playing string, "
			// Song ", the by string, then " Artist"; with no " - " the stream is in a break, and
			// the text only has to start with the given name.
			int dash = live.indexOf(" - ");
			if (dash < 0 ? text.startsWith(name) : text.equals(player.getString(R.string.player_now_playing_text) + " " + live.substring(dash + 3) + " "
					+ player.getString(R.string.player_now_playing_by_text) + " " + live.substring(0, dash)))
				return true;
		}
		return false;
	}

	/**
	 * Fakes a drag on the flipper's current image: down at x=300, a move halfway, then up at
	 * 300+dx, 10 ms apart. In the test, dx=-200 moves to the second station and dx=200 moves back.
	 * The 100 run afterwards lets the flip settle.
	 */
	private void swipe(float dx) {
		View image = ((ViewFlipper) player.findViewById(R.id.flpStations)).getCurrentView();
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 100, 0));
		run.device.run(100);
	}

	private int shown(ImageView v) {
		// Robolectric records which drawable resource an image was created from, so the test
		// compares resource ids rather than bitmaps.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/**
	 * The image must come from the drawable named "abs_home_main_image_"+id, the marker at index
	 * must be active, and the marker at offIndex inactive.
	 */
	private void assertSelected(String id, int index, int offIndex) {
		ImageView image = (ImageView) ((ViewFlipper) player.findViewById(R.id.flpStations)).getCurrentView();
		assertEquals(player.getResources().getIdentifier("abs_home_main_image_" + id, "drawable", player.getPackageName()), shown(image));
		ViewGroup marks = player.findViewById(R.id.lytPageMarkers);
		assertEquals(R.drawable.abs_general_page_control_active, shown((ImageView) marks.getChildAt(index)));
		assertEquals(R.drawable.abs_general_page_control_inactive, shown((ImageView) marks.getChildAt(offIndex)));
	}

	private int popupsShown() {
		int n = 0;
		// Counts every alert shown during the whole run that carries the popup title, so a second
		// start that showed the popup again would push the count to 2.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && player.getString(R.string.initial_popup_title_text).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				n++;
		return n;
	}

	@Test
	public void homeShowsStationsSwipesPopupOnceExitsFromMenuAndBack() throws Exception {
		run = AppRun.start();
		// Set before toPlayer so that the start-up reply names AdMob as the ad source.
		run.server.adSource = "admob";
		player = run.toPlayer();
		// popup message, once per id
		assertEquals(1, popupsShown());
		// The latest dialog must be the popup, and its id must be saved under LastPopupMessageId;
		// the second start relies on that id to show no new popup.
		assertEquals(run.server.popupText, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(run.server.popupId, AppRun.app().settings.getString("LastPopupMessageId"));
		// new-podcasts badge as the init feed counts them
		try (InputStream in = new URL(run.server.baseUrl() + "init/d/listen-ab9/0,0").openStream()) {
			// The "\A" delimiter reads the whole reply as one token; the number in <podcasts
			// new="N"> must match the badge text once it is trimmed.
			Matcher m = Pattern.compile("<podcasts new=\"(\\d+)\"").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			assertTrue(m.find());
			TextView badge = player.findViewById(R.id.txtNewPodcasts);
			assertEquals(View.VISIBLE, badge.getVisibility());
			assertEquals(m.group(1), badge.getText().toString().trim());
		}
		assertTrue(((ViewGroup) player.findViewById(R.id.lytAdvert)).getChildAt(0) instanceof AdView);
		// now playing from each station's playout feed; swipes change station, marker, button and text
		assertEquals(140, player.findViewById(R.id.flpStations).getLayoutParams().height); // player
		assertSelected("ab9", 0, 1);
		assertTrue(run.device.runUntil(() -> showsNowPlaying("ab9", "Bratebex 90s"), 8000));
		StationButton second = player.findViewById(R.id.btnStation2);
		swipe(-200);
		assertSelected("ab0", 1, 0);
		// The second station button highlights while its station is selected and returns to NORMAL
		// after the swipe back.
		assertEquals(StationButton.HIGHLIGHT, second.getState());
		assertTrue(run.device.runUntil(() -> showsNowPlaying("ab0", "Bratebex 00s"), 3000));
		swipe(200);
		assertSelected("ab9", 0, 1);
		assertEquals(StationButton.NORMAL, second.getState());
		// No wait here: the first station's text must be back at once when the swipe returns to
		// it.
		assertTrue(showsNowPlaying("ab9", "Bratebex 90s"));
		// without a playout item the text falls back to the EPG item, then to the station name
		PlayoutFeed feed = new PlayoutFeed(new Handler(), 0);
		feed.feedRunning = true;
		// Times are written in UTC with a numeric zone. An item that started 600000 ms (10
		// minutes) ago and lasts one hour covers the present, so it is the current EPG item.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		feed.parseData(new InputSource(new StringReader("<playout><epgData><epgItem name=\"Morning Show\" time=\"" + f.format(new Date(System.currentTimeMillis() - 600000))
				+ "\" duration=\"01:00:00\"/></epgData></playout>")));
		player.setNowPlayingText(feed);
		assertEquals("Morning Show", ((TextView) player.findViewById(R.id.txtOnNow)).getText().toString());
		// A feed with nothing parsed has neither a playout item nor an EPG item, so the text falls
		// back to the current station's name.
		player.setNowPlayingText(new PlayoutFeed(new Handler(), 1));
		assertEquals("Bratebex 90s", ((TextView) player.findViewById(R.id.txtOnNow)).getText().toString());
		// options menu Exit leaves the app
		assertTrue(shadowOf(player).clickMenuItem(R.id.option_exit));
		assertFalse(AppRun.app().initialised);
		assertTrue(run.device.runUntil(() -> run.device.current() == null, 3000));
		// Exit must also leave the playout feed manager with no observers.
		assertEquals(0, AppRun.app().playoutFeedManager.countObservers()); // the closed player no longer listens

		// a later start on a 320x480 screen (its layout) with mOcean ads: no popup for the same id;
		// Back with nothing playing leaves
		RuntimeEnvironment.setQualifiers("w320dp-h480dp-mdpi");
		run.server.adSource = "mocean";
		// Overwrites android_config.xml in the app's files with the raw config, changing
		// moceanSiteId from -1 to 15083; the mOcean view's text is then expected to start "Ad
		// 15083/100".
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("android_config.xml", 0);
				InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.android_config_6_2)) {
			out.write(new String(in.readAllBytes(), "UTF-8").replace("<moceanSiteId>-1<", "<moceanSiteId>15083<").getBytes("UTF-8"));
		}
		player = run.toPlayer();
		assertEquals(96, player.findViewById(R.id.flpStations).getLayoutParams().height); // player_hvga
		// Still 1 across both starts: the stored popup id stops the popup from showing again.
		assertEquals(1, popupsShown());
		View ad = ((ViewGroup) player.findViewById(R.id.lytAdvert)).getChildAt(0);
		assertTrue(ad instanceof AdServerView);
		assertTrue(((TextView) ad).getText().toString().startsWith("Ad 15083/100"));
		// Back with no stream playing must clear initialised and leave the app, just as Exit does.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(AppRun.app().initialised);
		assertTrue(run.device.runUntil(() -> run.device.current() == null, 3000));
	}

	@Test
	public void metadataParsingKeepsTimeAndInStreamKeys() {
		// Built directly and never launched; parseMetaData is used on its own here.
		AIMRadioActivity a = new AIMRadioActivity();
		// The apostrophe inside the quoted title is kept, so a value only ends at "';". The time
		// comes from the Time= parameter of StreamUrl.
		HashMap<String, String> m = a.parseMetaData("StreamTitle='Ola Brandt - It's Late';StreamUrl='http://h/now?station=ab9&Time=1700000100';");
		assertEquals("Ola Brandt - It's Late", m.get("streamTitle"));
		assertEquals("1700000100", m.get("time"));
		assertNull(m.get("durationMilliseconds"));
		// In an ad break, durationMilliseconds and insertionType are copied, a metadata value
		// holding adswizzContext is kept under adswizzMetadata, and Time=5 still gives the time.
		m = a.parseMetaData("StreamTitle='Advert break';StreamUrl='http://h/?a=1&Time=5';durationMilliseconds='30000';insertionType='midroll';metadata='adswizzContext=c3Q';");
		assertEquals("30000", m.get("durationMilliseconds"));
		assertEquals("midroll", m.get("insertionType"));
		assertEquals("adswizzContext=c3Q", m.get("adswizzMetadata"));
		assertEquals("5", m.get("time"));
		// A semicolon inside quotes does not split the pair.
		assertEquals("Rock; Roll", a.parseMetaData("StreamTitle='Rock; Roll';StreamUrl='';").get("streamTitle"));
		// a metadata pair without the ad context is dropped; a URL without Time= gives no time
		m = a.parseMetaData("StreamUrl='http://h/?a=1';metadata='other=1';");
		assertNull(m.get("adswizzMetadata"));
		assertNull(m.get("time"));
	}
}
