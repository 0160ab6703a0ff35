/*
 * Base class for the library's Robolectric tests: it opens a fresh Http server before every test
 * and closes it after, and offers a Device for polling, a Handler on the main looper and helpers
 * for feed times and a loaded Stations. Subclasses reach these through package-private fields, so
 * http is usable only between startServer and stopServer.
 */
package com.renvolia.utils;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import stubs.host.Device;
import stubs.server.LibraryServers.Http;

/** Set-up shared by the library tests: the HTTP stand-in on this machine and the device's main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryCase {
	static final String XML = "text/xml";
	/**
	 * Used to wait for asynchronous results with runUntil(condition, timeoutMs).
	 */
	final Device device = new Device();
	/**
	 * Given to the feed classes as their main-thread handler.
	 */
	final Handler main = new Handler(Looper.getMainLooper());
	Http http;

	@Before
	public void startServer() throws IOException {
		// A new server per test keeps served paths and request counts from leaking between tests.
		http = new Http();
	}

	@After
	public void stopServer() throws IOException {
		http.close();
	}

	/** A feed time (DateFormatManager's pattern) this many seconds from now. */
	static String at(int seconds) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Times are written in UTC with a numeric offset; at(-60) gives one minute ago, and the
		// 1000L keeps the product from overflowing int.
		return f.format(new Date(System.currentTimeMillis() + seconds * 1000L));
	}

	/** Serves a station list (a hidden station first) with its playlists and answers Stations.load's result. */
	Stations stations() {
		http.put("/hidden.pls", "audio/x-scpls", "[playlist]\nFile1=http://radio.example/hidden\n");
		// The PLS lists an advert first and the station's stream second; the M3U holds one entry.
		http.put("/hq.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile1=http://ads.example/pre.mp3\nLength1=-1\nFile2=http://radio.example/one-hq\n");
		http.put("/lq.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,One\nhttp://radio.example/one-lq\n");
		// Station One links both playlists and a playout feed, with default titles and a
		// photo-upload option; Two gives direct stream URLs.
		http.put("/stations.xml", XML, "<stations><station name=\"Hidden\" showInAndroidApp=\"false\" highQualityStreamUrl=\""
				+ http.url("/hidden.pls") + "\"/>\n<station name=\"One\" description=\"First\" highQualityStreamUrl=\"" + http.url("/hq.pls")
				+ "\" lowQualityStreamPlaylistUrl=\"" + http.url("/lq.m3u") + "\" playoutFeedUrl=\"" + http.url("/playout.xml")
				+ "\" highQualityStreamDelayAndroid=\"2\" highQualityStreamDelay=\"30\" lowQualityStreamDelay=\"6\" defaultNowPlayingTitle=\"One live\""
				+ " defaultNowEpgTitle=\"Non-stop\"><photoUploadOptions><option maxWidth=\"640\" email=\"photos@radio.example\"/></photoUploadOptions>"
				+ "</station><station name=\"Two\" showInAndroidApp=\"true\" highQualityStreamUrl=\"http://radio.example/two-hq\""
				+ " lowQualityStreamUrl=\"http://radio.example/two-lq\"/></stations>");
		Stations stations = new Stations();
		// android_config_6_2 is the built-in fallback file; load must report success.
		org.junit.Assert.assertTrue(stations.load(RuntimeEnvironment.getApplication(), http.url("/stations.xml"), R.raw.android_config_6_2));
		return stations;
	}
}
