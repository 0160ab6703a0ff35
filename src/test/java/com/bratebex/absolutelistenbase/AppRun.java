package com.bratebex.absolutelistenbase;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.bratebex.bratebex90s.Absolute90sIntroActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.host.Device;
import stubs.host.Host;
import stubs.server.ListenServer;

/** One run of the app as its user starts it: the stand-in server, the device, the launcher. */
public class AppRun {
	public final ListenServer server = new ListenServer();
	public final Device device = new Device();

	public static AppRun start() throws IOException {
		AppRun run = new AppRun();
		run.server.start(ListenServer.DEFAULT_PORT);
		Host.registerStreamingService();
		return run;
	}

	/**
	 * As start(), but Robolectric creates StreamingService when the app binds, so the binder is the
	 * one the app chose (setSocketStreamingDevices). Clear robolectric.bindRealServices after.
	 */
	public static AppRun startBindingOnRequest() throws IOException {
		System.setProperty("robolectric.bindRealServices", "true");
		AppRun run = new AppRun();
		run.server.start(ListenServer.DEFAULT_PORT);
		return run;
	}

	/**
	 * Leaves the app as its user does (Exit) and lets its screens close, so that no feed, poll or
	 * stream of this run reaches the next run's server; then stops the server and waits for the
	 * app's threads to end.
	 */
	public void stop() {
		if (app() != null && app().initialised) {
			app().exit();
			device.runUntil(() -> device.current() == null, 20000);
		}
		server.stop();
		assertTrue("the app's threads ended", device.runUntil(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
				&& Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().matches("com\\.(renvolia|bratebex)\\..*"))), 10000));
	}

	public static MainApplication app() {
		return MainApplication.getInstance();
	}

	/** Launches the app (unless launched); a location dialog is answered with Skip. Ends on the sign-in panel or the player. */
	public Activity launch() {
		if (device.current() == null)
			device.launch(Absolute90sIntroActivity.class);
		assertTrue("start-up ended", device.runUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) != null
					&& "Skip".contentEquals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText()))
				((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			return device.current() instanceof PlayerActivity || signInShown();
		}, 20000));
		return device.current();
	}

	private boolean signInShown() {
		View panel = device.current().findViewById(R.id.lytLogin);
		return panel != null && panel.getVisibility() == View.VISIBLE;
	}

	/** From the sign-in panel: Remind me later, on to the player. */
	public PlayerActivity toPlayer() {
		if (!(launch() instanceof PlayerActivity))
			click(R.id.btnRemindMeLater);
		return waitFor(PlayerActivity.class, 10000);
	}

	/** Registers an account on the stand-in server, as the register form would; answers its id. */
	public int register(String email, String password) throws Exception {
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"))));
		String url = server.baseUrl() + "register/dev1/listen-ab9/" + URLEncoder.encode("Test User", "UTF-8") + "/"
				+ URLEncoder.encode(email, "UTF-8") + "/Male/0,0/1-1-1990/" + md5 + "/y/n";
		try (InputStream in = new URL(url).openStream()) {
			Matcher m = Pattern.compile("<userID>(\\d+)</userID>").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			assertTrue(m.find());
			return Integer.parseInt(m.group(1));
		}
	}

	/** Stores a signed-in user, as a sign-in before this start would have. */
	public static void storeUser(int userId) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Absolute90s", 0).edit().putInt("userId", userId).commit();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitFor(Class<T> type, long millis) {
		assertTrue("showing " + type.getSimpleName(), device.runUntil(() -> type.isInstance(device.current()), millis));
		return (T) device.current();
	}

	public void click(int id) {
		View v = device.current().findViewById(id);
		assertTrue("view " + id + " clickable", v != null);
		v.performClick();
		device.run(100);
	}

	public void type(int id, String text) {
		((EditText) device.current().findViewById(id)).setText(text);
	}

	/** Waits for a toast with this text. */
	public boolean toastShown(String text, long millis) {
		return device.runUntil(() -> ShadowToast.showedToast(text), millis);
	}
}
