/*
 * Robolectric tests of the event screen reached by tapping a station on the player. Static helpers
 * navigate there (toEvent), set up the environment before the app starts (storeUser, wifi,
 * cachedConfig) and wait for a quiet point in the server's clock-driven schedule (awaitSong). The
 * tests check the rows shown against the server's event replies, the return to the current event,
 * the HQ/LQ slider with its saved choice and its refusals, EventFeed parsing on its own, and the
 * full-screen in-stream overlay with its ad link, resource loads and script close.
 */
package com.bratebex.absolutelistenbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.TextView;

import com.bratebex.absolutelistenbase.data.EventFeed;
import com.bratebex.absolutelistenbase.data.EventManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 12: the event screen, reached from the player by tapping a station. */
@RunWith(RobolectricTestRunner.class)
public class EventScreenTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null)
			run.stop();
	}

	/** From the launcher to the player, then a tap on the first station (ab9): the event screen with events and a stream. */
	static EventActivity toEvent(AppRun run) {
		// a StationButton hands its click listener to its logo, the view a finger lands on
		((ViewGroup) run.toPlayer().findViewById(R.id.btnStation1)).getChildAt(1).performClick();
		EventActivity e = run.waitFor(EventActivity.class, 10000);
		// The screen alone is not enough: the checks need a stream request on the server and at
		// least one parsed event.
		assertTrue(run.device.runUntil(() -> run.server.streamPaths().size() > 0 && AppRun.app().eventManager.getTotalEvents() > 0, 15000));
		return e;
	}

	/**
	 * The preferences file AppRun.storeUser writes and the slider saves HighQuality in.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Absolute90s", 0);
	}

	static void wifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks Wi-Fi connected before the app checks the network; sliderOffWifiShowsDialog9 omits
		// this and is refused HQ.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Stores the default config with these misc values as the last downloaded config (the config host is unreachable). */
	private static void cachedConfig(String polygon, String allDevices) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		String cfg;
		// Starts from the bundled config so only the two misc values differ.
		try (InputStream in = c.getResources().openRawResource(R.raw.android_config_6_2)) {
			cfg = new String(in.readAllBytes(), "UTF-8");
		}
		// Each replaceFirst swaps one element's text up to the '<' of its closing tag, keeping the
		// rest of the config.
		cfg = cfg.replaceFirst("<restrictHQAudioToPolygon>[^<]*<", "<restrictHQAudioToPolygon>" + polygon + "<")
				.replaceFirst("<enableWifiStreamingOnAllDevices>[^<]*<", "<enableWifiStreamingOnAllDevices>" + allDevices + "<");
		// Mode 0 is MODE_PRIVATE, which replaces any earlier file.
		try (OutputStream out = c.openFileOutput("android_config.xml", 0)) {
			out.write(cfg.getBytes("UTF-8"));
		}
	}

	private String lastStream() {
		// The newest stream path; throws if none was requested yet, so call it after toEvent.
		List<String> s = run.server.streamPaths();
		return s.get(s.size() - 1);
	}

	private String loaded(View row) {
		// Each row's WebView gets its html through loadDataWithBaseURL; data is that html.
		return shadowOf((WebView) row.findViewById(R.id.webEvent)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * The server's schedule runs on the clock: waits until ab9 plays a song with 25 s to go, so no
	 * advert break (which brings one in-stream row) or song change falls between the tap and the checks.
	 */
	static void awaitSong(AppRun run) {
		assertTrue(run.device.runUntil(() -> {
			// Seconds, the unit the server's schedule is queried in.
			long now = System.currentTimeMillis() / 1000;
			// True when the current title is not an advert and the slot 25 s ahead started when
			// the current one did, e.g. a slot starting at 100 still running at now + 25.
			return !"Advert break".equals(run.server.streamTitle("ab9", now)) && run.server.slotStart("ab9", now + 25) == run.server.slotStart("ab9", now);
		}, 60000));
	}

	@Test
	public void stationTapShowsServerEventsAndNagPanel() throws Exception {
		run = AppRun.start();
		run.toPlayer();
		// Awaited on the player, before the tap, so the 25 s margin covers the checks that follow.
		awaitSong(run);
		EventActivity e = toEvent(run);
		// The background is the station's own texture, looked up by name from the station id ab9.
		assertEquals(e.getResources().getIdentifier("abs_player_texture_ab9", "drawable", e.getPackageName()),
				shadowOf(e.findViewById(R.id.imgBackground).getBackground()).getCreatedFromResId());
		View nag = e.findViewById(R.id.lytNag);
		assertEquals(View.VISIBLE, nag.getVisibility());
		// Logged out, the nag panel shows and the quality slider is hidden; the signed-in slider
		// test sees the reverse.
		assertEquals(View.GONE, e.findViewById(R.id.lytQuality).getVisibility());
		assertEquals(e.getString(R.string.event_logged_out_text), ((TextView) nag.findViewById(R.id.txtNagTitle)).getText().toString());

		// every row shows what the server sent: the current event's html, the others' pasthtml
		Gallery g = e.findViewById(R.id.galEvents);
		// An index above 0 ensures a past row exists before the current one.
		assertTrue(run.device.runUntil(() -> g.getCount() >= 2 && AppRun.app().eventManager.getCurrentEventIdx() > 0, 5000));
		int cur = AppRun.app().eventManager.getCurrentEventIdx();
		StringBuilder docs = new StringBuilder();
		// Fetches again every event document the app asked for and joins them, so each row's html
		// can be searched for in what the server sent.
		for (String p : run.server.requests())
			if (p.startsWith("/event/"))
				try (InputStream in = new URL(run.server.baseUrl() + p.substring(1)).openStream()) {
					docs.append(new String(in.readAllBytes(), "UTF-8"));
				}
		// Row cur must match an html CDATA section and every other row a pasthtml one.
		for (int i = 0; i < g.getCount(); i++)
			assertTrue(docs.indexOf((i == cur ? "<html><![CDATA[" : "<pasthtml><![CDATA[") + loaded(g.getAdapter().getView(i, null, g)) + "]]>") > 0);

		// a scroll away returns to the current event 30 s later
		g.setSelection(0);
		run.device.run(100);
		// Still row 0 after 29 s, back on cur after 30 s: the return timer is 30 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(0, g.getSelectedItemPosition());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(cur, g.getSelectedItemPosition());

		// Join and Sign in on the nag open the register and login screens; finishing the form
		// returns to the event screen.
		run.click(R.id.btnJoin);
		run.waitFor(RegisterActivity.class, 5000).finish();
		run.waitFor(EventActivity.class, 5000);
		run.click(R.id.btnSignIn);
		run.waitFor(LoginActivity.class, 5000);
	}

	@Test
	public void sliderFlipsQualitySavesChoiceAndRestartsStream() throws Exception {
		run = AppRun.start();
		// Stored before the app starts so it opens signed in; with wifi() too, HQ is allowed and
		// the first stream is hq.
		AppRun.storeUser(run.register("slider@example.com", "secret1"));
		wifi();
		EventActivity e = toEvent(run);
		View quality = e.findViewById(R.id.lytQuality);
		assertEquals(View.VISIBLE, quality.getVisibility());
		assertEquals(e.getString(R.string.event_logged_in_text), ((TextView) quality.findViewById(R.id.txtNagTitle)).getText().toString());
		// Stream paths carry the quality: /stream/ab9/hq or /stream/ab9/lq.
		assertTrue(lastStream().startsWith("/stream/ab9/hq"));

		run.click(R.id.btnQualitySliderRight);
		assertTrue(run.device.runUntil(() -> lastStream().startsWith("/stream/ab9/lq"), 10000));
		// The default true would show only for a missing key, so false proves the choice was
		// saved.
		assertFalse(prefs().getBoolean("HighQuality", true));
		assertEquals(View.VISIBLE, e.findViewById(R.id.btnQualitySliderLeft).getVisibility());

		run.click(R.id.btnQualitySliderLeft);
		assertTrue(run.device.runUntil(() -> lastStream().startsWith("/stream/ab9/hq"), 10000));
		assertTrue(prefs().getBoolean("HighQuality", false));
	}

	private void assertSliderRefused(int message) {
		// Counted before the tap; an equal count afterwards means the refused switch opened no
		// stream.
		int streams = run.server.streamConnections();
		run.click(R.id.btnQualitySliderLeft);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(d).getMessage().toString());
		// Leaves time for any stream restart so the count check can catch it.
		run.device.run(500);
		// Neither the app's flag nor the saved preference changed.
		assertFalse(AppRun.app().highQuality);
		assertFalse(prefs().contains("HighQuality"));
		assertEquals(streams, run.server.streamConnections());
	}

	@Test
	public void sliderOutsideHqAreaShowsDialog7() throws Exception {
		run = AppRun.start();
		AppRun.storeUser(run.register("away@example.com", "secret1"));
		// The polygon spans latitudes 51 to 52 and longitudes -1 to 1; with
		// enableWifiStreamingOnAllDevices false, even on Wi-Fi the tap is refused with the blocked
		// text.
		cachedConfig("{51.0 -1.0, 52.0 -1.0, 52.0 1.0, 51.0 1.0 }", "false");
		wifi();
		toEvent(run);
		assertSliderRefused(R.string.player_hq_blocked_text);
	}

	/** Where every device may stream HQ outside the area, leaving Wi-Fi still refuses HQ; on a 320x480 screen. */
	@Test
	@Config(qualifiers = "w320dp-h480dp")
	public void sliderOffWifiShowsDialog9() throws Exception {
		run = AppRun.start();
		AppRun.storeUser(run.register("mobile@example.com", "secret1"));
		// Every device may stream HQ on Wi-Fi here, but wifi() is not called, so the refusal uses
		// the unavailable text.
		cachedConfig("{51.0 -1.0, 52.0 -1.0, 52.0 1.0, 51.0 1.0 }", "true");
		EventActivity e = toEvent(run);
		assertSliderRefused(R.string.player_hq_unavailable_text);
		Gallery g = e.findViewById(R.id.galEvents);
		assertEquals(4, g.getAdapter().getView(0, null, g).getPaddingLeft()); // web_event_hvga
	}

	/** An indented event reply parses; a later reply without a current event changes nothing. */
	@Test
	public void indentedRepliesParseAndOneWithoutCurrentChangesNothing() {
		// Built directly with a 480x800 size, without the app, so only parsing is tested.
		EventManager em = new EventManager(480, 800);
		// Whitespace between the elements must not break parsing: current plus future give 2
		// events.
		new EventFeed(em).parseData(new InputSource(new StringReader("<events>\n  <current timestamp=\"2\"><html>On</html></current>\n  <future timestamp=\"3\"><html>Next</html></future>\n</events>")));
		assertEquals(2, em.getTotalEvents());
		// No current element here, so the earlier items stay and item 1 is still Next.
		new EventFeed(em).parseData(new InputSource(new StringReader("<events><future timestamp=\"4\"><html>Later</html></future></events>")));
		assertEquals("Next", em.getItems().get(1).html);
	}

	@Test
	public void instreamOverlayShowsAdLinkGoesOutAndPageClosesIt() throws Exception {
		run = AppRun.start();
		EventActivity e = toEvent(run);
		WebView overlay = e.findViewById(R.id.webFullScreen);
		// Starts a 20 s break now, whose page names its length, so the wait can tell it from a
		// break the schedule had on.
		run.server.startBreak("ab9", 20);
		// the page of this break, not of one the schedule had on at the tap (30 s)
		assertTrue(run.device.runUntil(() -> overlay.getVisibility() == View.VISIBLE && shadowOf(overlay).getLastLoadDataWithBaseURL() != null
				&& shadowOf(overlay).getLastLoadDataWithBaseURL().data.contains("midroll break of 20 s"), 30000));
		String page = shadowOf(overlay).getLastLoadDataWithBaseURL().data;
		// The back button is hidden while the overlay shows; closing the overlay brings it back.
		assertEquals(View.GONE, e.findViewById(R.id.btnBack).getVisibility());

		// the page's ad link (config ads/adswizzClickText) leaves through URIManager; other resources load
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		// The page's first href is taken as the ad click link.
		assertTrue(m.find() && m.group(1).contains("adswizz-click"));
		// An ordinary resource URL starts no activity.
		shadowOf(overlay).getWebViewClient().onLoadResource(overlay, run.server.baseUrl() + "image/x.png");
		assertNull(shadowOf(e).peekNextStartedActivityForResult());
		// Loading the ad link starts ACTION_VIEW for it, the intent URIManager builds for any
		// scheme but mailto, tel, sms and smsto.
		shadowOf(overlay).getWebViewClient().onLoadResource(overlay, m.group(1));
		Intent out = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(m.group(1), out.getDataString());

		// jsinterface.closePanel() from the page's script thread
		Object js = shadowOf(overlay).getJavascriptInterface("jsinterface");
		// Found by reflection as the test holds the interface only as Object; the annotation is
		// what lets a page's script call it.
		Method close = js.getClass().getMethod("closePanel");
		assertTrue(close.isAnnotationPresent(JavascriptInterface.class));
		// Called from a new thread, as a WebView calls script interfaces off the main thread; the
		// overlay is expected GONE only once the main looper runs.
		Thread page2 = new Thread(() -> {
			try {
				close.invoke(js);
			} catch (ReflectiveOperationException x) {
				throw new IllegalStateException(x);
			}
		});
		page2.start();
		// join waits for the call to return before the device runs the looper.
		page2.join();
		assertTrue(run.device.runUntil(() -> overlay.getVisibility() == View.GONE, 2000));
		assertEquals(View.VISIBLE, e.findViewById(R.id.btnBack).getVisibility());
	}
}
