/*
 * Robolectric tests for a background looper thread, a back stack of activities, the Utils helpers
 * and the native player's status reporting. Each test drives the real class, then checks the
 * effects through Robolectric shadows: started activities and services, connectivity, storage
 * state, configuration qualifiers and telephony. Network calls go to the per-test HTTP server from
 * LibraryCase, so request counts and recorded headers can be read after each call. Asynchronous
 * work is awaited with device.runUntil and a timeout in milliseconds instead of fixed sleeps.
 */
package com.renvolia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.renvolia.utilsplayer.OpenSLPlayer;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Job 27: BackgroundThread, ActivityHistory, Utils' other public calls, OpenSLPlayer. */
public class HelpersTest extends LibraryCase {
	/**
	 * Application context for the Utils calls that look up system services, directories or started
	 * services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void backgroundThreadRunsPostedWorkOnItsOwnLooper() {
		BackgroundThread worker = new BackgroundThread("worker");
		worker.start();
		// getHandler stays null until the thread has prepared its looper, so the test polls for up
		// to 2000 ms before posting anything.
		assertTrue(device.runUntil(() -> worker.getHandler() != null, 2000));
		Thread[] ran = new Thread[1];
		// A one-slot array lets the lambda record the thread that ran it, since a captured local
		// must be effectively final.
		worker.getHandler().post(() -> ran[0] = Thread.currentThread());
		assertTrue(device.runUntil(() -> ran[0] != null, 2000));
		assertEquals(worker, ran[0]);
		assertNotEquals(Looper.getMainLooper(), worker.getHandler().getLooper());
		// Quitting the looper ends the thread's loop so it does not outlive the test.
		worker.getHandler().getLooper().quit();
	}

	@Test
	public void activityHistoryGoesBackWithTheStoredExtras() {
		Activity current = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHistory history = new ActivityHistory();
		Bundle station = new Bundle();
		station.putString("station", "ab9");
		// Two entries are pushed: a list screen carrying a station bundle with request code 1,
		// then a plain activity with no extras and code 2.
		history.addActivity(ListActivity.class, station, 1);
		history.addActivity(Activity.class, null, 2);
		Bundle page = new Bundle();
		page.putInt("page", 2);
		// This replaces the extras of the newest entry, so going back to it must carry page=2.
		history.updateCurrentActivity(page);
		// Each call starts the top entry for result from the given activity and removes it, so the
		// first call yields request code 2 with the updated extras.
		history.setPreviousActivity(current);
		IntentForResult back = shadowOf(current).getNextStartedActivityForResult();
		assertEquals(2, back.requestCode);
		assertEquals(2, back.intent.getIntExtra("page", 0));
		// The second call reaches the first entry, after which the history is empty.
		history.setPreviousActivity(current);
		back = shadowOf(current).getNextStartedActivityForResult();
		assertEquals(ListActivity.class.getName(), back.intent.getComponent().getClassName());
		assertEquals("ab9", back.intent.getStringExtra("station"));
		assertFalse(history.hasPreviousActivity());
		history.setPreviousActivity(current);
		// With nothing left, going back starts no activity.
		assertNull(shadowOf(current).getNextStartedActivityForResult());
		history.addActivity(Activity.class, null, 3);
		history.clear();
		assertFalse(history.hasPreviousActivity());
	}

	@Test
	public void utilsHttpCallsReachTheServer() throws Exception {
		// /ping answers with body pong and an extra X-Station header.
		http.put("/ping", "text/plain", "pong", "X-Station: One");
		assertEquals("One", Utils.getResponseHeader(http.url("/ping"), "X-Station"));
		// A Date header is expected among the headers even though the test never sets it.
		assertTrue(Arrays.stream(Utils.getResponseHeaders(http.url("/ping"))).anyMatch(h -> h.getName().equals("Date")));
		HttpResponse response = Utils.getHttpResponse(http.url("/ping"), true);
		assertEquals("pong\n", Utils.logHTTPResponse(response));
		// Passing true asks for no caching; the third recorded request (index 2, after the two
		// header lookups) must carry the no-cache header.
		assertTrue(http.requests().get(2).contains("Cache-Control: no-cache, no-store"));
		try {
			// An unknown path gives 404, which must surface as an exception whose message names
			// the status.
			Utils.getHttpResponse(http.url("/none"));
			throw new AssertionError("404 taken");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("404"));
		}
		Utils.sendHttpGetRequest(http.url("/stat?listen=1"));
		// sendHttpGetRequest returns without waiting for the request, so the test polls the
		// server's GET count on /stat for up to 5000 ms.
		assertTrue(device.runUntil(() -> http.count("GET", "/stat") == 1, 5000));
	}

	@Test
	public void utilsAnswerFromTheDevice() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(Utils.isNetworkWiFi(app) && Utils.isNetworkConnected(app));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// With Wi-Fi disconnected and no mobile network, both checks must be false.
		assertFalse(Utils.isNetworkWiFi(app) || Utils.isNetworkConnected(app));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)); // Wi-Fi on, joined to no network
		assertFalse(Utils.isNetworkConnected(app));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MEDIA_MOUNTED reads as mounted and MEDIA_REMOVED as not.
		assertTrue(Utils.isSDCardMounted());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(Utils.isSDCardMounted());
		File dir = new File(app.getCacheDir(), "media/tmp");
		// The target is a nested directory under the cache dir; the call must leave a file of
		// exactly 4096 bytes there.
		Utils.createMediaFile(new File(dir, "stream.dat").getPath(), dir.getPath(), 4096);
		assertEquals(4096, new File(dir, "stream.dat").length());

		assertEquals(Configuration.ORIENTATION_PORTRAIT, Utils.getScreenOrientation(Robolectric.buildActivity(Activity.class).setup().get()));
		RuntimeEnvironment.setQualifiers("+land");
		// Default qualifiers give portrait; after adding +land, a freshly built activity reports
		// landscape.
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, Utils.getScreenOrientation(Robolectric.buildActivity(Activity.class).setup().get()));

		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		String id = Utils.getDeviceId(app);
		// The id must round-trip through UUID.fromString unchanged, stay the same for the same
		// telephony id and change once that id changes.
		assertEquals(id, UUID.fromString(id).toString());
		assertEquals(id, Utils.getDeviceId(app));
		shadowOf(tm).setDeviceId("356938035643810");
		assertNotEquals(id, Utils.getDeviceId(app));

		// Registering must start a REGISTER service intent carrying the sender and aimed at the
		// services package; unregistering sends the matching UNREGISTER action.
		new Utils().registerForPushNotifications(app, "push@radio.example");
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("push@radio.example", register.getStringExtra("sender"));
		assertEquals("com.google.android.gsf", register.getPackage());
		new Utils().unregisterForPushNotifications(app);
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
	}

	/**
	 * Builds a bare Location holding only the given latitude and longitude.
	 */
	private static Location at(double lat, double lng) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	@Test
	public void locationPolygonTest() {
		// Vertices are written as latitude-longitude pairs separated by commas inside braces; this
		// one is a box from 51 to 52 latitude and -1 to 1 longitude.
		String polygon = "{51.0 -1.0, 52.0 -1.0, 52.0 1.0, 51.0 1.0 }";
		assertTrue(Utils.isLocationInPolygon(at(51.5, -0.13), polygon));
		// This point lies north and west of the box.
		assertFalse(Utils.isLocationInPolygon(at(53.4, -2.24), polygon));
		// The last vertex (51.0, 10) stretches the shape east: at latitude 51.2 the east edge sits
		// at longitude 1 + 0.8 * 9 = 8.2, so longitude 3 is inside.
		assertTrue(Utils.isLocationInPolygon(at(51.2, 3), "{51.0 -1.0, 52.0 -1.0, 52.0 1.0, 51.0 10}"));
		assertFalse(Utils.isLocationInPolygon(null, polygon));
		// A null location is outside a real polygon, yet an empty polygon string gives true even
		// for null.
		assertTrue(Utils.isLocationInPolygon(null, ""));
	}

	@Test
	public void openSLPlayerStatusFollowsTheCalls() {
		OpenSLPlayer player = new OpenSLPlayer();
		List<Integer> statuses = new ArrayList<>();
		// Every status change is recorded in order, and the sequence is later compared as raw
		// numbers.
		player.setStatusCallback(statuses::add);
		assertTrue(player.initialize());
		assertTrue(player.setDataSource(http.url("/stream")));
		assertTrue(player.start());
		assertEquals(OpenSLPlayer.OPENSL_PLAYER_STATUS_PLAYING, player.getStatus());
		assertTrue(player.pause());
		assertTrue(player.stop());
		player.cleanup();
		// Once cleanup has run, start must fail, and the status ends at ERROR.
		assertFalse(player.start());
		assertEquals(Arrays.asList(1, 2, 0, 0, 3), statuses);
		assertEquals(OpenSLPlayer.OPENSL_PLAYER_STATUS_ERROR, player.getStatus());
	}
}
