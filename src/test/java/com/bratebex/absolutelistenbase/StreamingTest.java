package com.bratebex.absolutelistenbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvolia.utilsplayer.StreamingApplication.PlayerState;
import com.renvolia.utilsplayer.StreamingService;
import com.renvolia.utilsplayer.StreamingServiceBinderFFMPEG;
import com.renvolia.utilsplayer.StreamingServiceBinderSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 9, 10 (binder choice), 11 and 17: playing a station from the player as its user does; HQ/SQ, Wi-Fi loss; header, audio dialog. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null)
			run.stop();
		System.clearProperty("robolectric.bindRealServices");
		StreamingService.useFFMPEG = true; // the app's choice outlives its run: the default for later runs
	}

	static MainApplication app() {
		return AppRun.app();
	}

	/** Taps a station button (its logo takes the clicks). */
	static void tapStation(Activity a, int buttonId) {
		((ViewGroup) a.findViewById(buttonId)).getChildAt(1).performClick();
	}

	/** The drawable resource an image shows; 0 for none or a cleared bitmap (the buffering look). */
	static int shown(View v) {
		Drawable d = ((ImageView) v).getDrawable();
		return d == null || d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	static AlertDialog alert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the dialog shown (its listener runs from the main looper). */
	void press(int which) {
		alert().getButton(which).performClick();
		run.device.run(100);
	}

	static int notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	static void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	boolean requested(String part) {
		return run.server.requests().stream().anyMatch(r -> r.contains(part));
	}

	@Test
	public void playStationStreamsMetadataDrivesFeedsAndStopStops() throws Exception {
		run = AppRun.startBindingOnRequest();
		PlayerActivity player = run.toPlayer();
		assertTrue(app().streamingServiceBinder instanceof StreamingServiceBinderFFMPEG);
		tapStation(player, R.id.btnStation1);
		EventActivity event = run.waitFor(EventActivity.class, 3000);
		assertTrue(event.getIntent().getBooleanExtra("StartStreaming", false));
		assertTrue(requested("/listen-ab9/ab9/0"));
		View spinner = event.findViewById(R.id.prgBuffering), button = event.findViewById(R.id.btnPlayerPlayStop);
		assertTrue(run.device.runUntil(() -> spinner.getVisibility() == View.VISIBLE, 3000));
		assertTrue(run.device.runUntil(() -> app().playerState == PlayerState.PLAYING && shown(button) == R.drawable.stop_button, 15000));
		assertEquals(View.GONE, spinner.getVisibility());
		assertTrue(app().playing);
		assertEquals("Bratebex 90s", app().getPlayingStation());
		assertTrue(notifications() > 0);
		assertTrue(run.server.streamPaths().contains("/stream/ab9/lq?listener=0"));
		// metadata: the Time= the stream sends asks for the event feed again at that time (after the
		// break, when the schedule has one on: in-stream keys take priority)
		assertTrue(run.device.runUntil(() -> app().currentEventTime > 0, 40000));
		long time = app().currentEventTime;
		assertEquals(time, run.server.slotStart("ab9", time));
		assertTrue(run.device.runUntil(() -> requested("/listen-ab9/ab9/" + time), 3000));
		// an advert break: the in-stream keys ask for the in-stream feed
		run.server.startBreak("ab9", 30);
		assertTrue(run.device.runUntil(() -> requested("/instream/") && requested("/30000/midroll/adswizzContext="), 10000));
		assertTrue(requested("/SQ/0,0"));
		// stop from the header
		button.performClick();
		assertTrue(run.device.runUntil(() -> app().playerState == PlayerState.STOPPED && shown(button) == R.drawable.play_button, 5000));
		assertFalse(app().playing);
		assertNull(app().getPlayingStation());
		assertEquals(0, notifications());
	}
	@Test
	public void loginAndLocationDialogsKeepThePreviousStation() throws Exception {
		run = AppRun.startBindingOnRequest();
		PlayerActivity player = run.toPlayer();
		tapStation(player, R.id.btnStation8); // abx: loginRequired, signed out: dialog 5
		assertEquals("Sign in to listen to Bratebex Xtreme: it is free.", shadowOf(alert()).getMessage().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("ab9", app().currentStation.getAttribute("id"));
		tapStation(player, R.id.btnStation7); // abr: hideIfLocationUnknown, no location: dialog 4
		assertEquals("Bratebex Radio", shadowOf(alert()).getTitle().toString());
		assertEquals(player.getString(R.string.player_station_blocked_text), shadowOf(alert()).getMessage().toString());
		assertEquals("ab9", app().currentStation.getAttribute("id")); // while the dialog shows too
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("ab9", app().currentStation.getAttribute("id"));
		assertFalse(requested("/event/"));
		tapStation(player, R.id.btnStation8);
		press(AlertDialog.BUTTON_POSITIVE);
		run.waitFor(LoginActivity.class, 3000);
		assertFalse(requested("/event/"));
	}

	@Test
	public void socketBinderForListedModelPlaysHqAndWifiLossRestartsOnLq() throws Exception {
		ShadowBuild.setModel("GT-I9000");
		wifi(true);
		run = AppRun.startBindingOnRequest();
		int id = run.register("hq@radio.example", "secret1");
		AppRun.storeUser(id);
		PlayerActivity player = run.toPlayer();
		assertFalse(StreamingService.useFFMPEG);
		assertTrue(app().streamingServiceBinder instanceof StreamingServiceBinderSocket);
		assertTrue(app().highQuality);
		tapStation(player, R.id.btnStation1);
		assertTrue(run.device.runUntil(() -> app().playerState == PlayerState.PLAYING, 15000));
		assertEquals(java.util.List.of("/stream/ab9/hq?listener=" + id), run.server.streamPaths());
		wifi(false);
		assertTrue(run.device.runUntil(() -> run.server.streamPaths().contains("/stream/ab9/lq?listener=" + id) && app().playerState == PlayerState.PLAYING, 15000));
		assertFalse(app().highQuality);
	}
	/** The header's volume button (it has no id: found by its click handler's label). */
	static View volumeButton(Activity a) {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, "Volume", View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	@Test
	public void headerBackNowPlayingAndAudioControlDialog() throws Exception {
		run = AppRun.startBindingOnRequest();
		run.server.adSource = "web";
		PlayerActivity player = run.toPlayer();
		assertTrue(((ViewGroup) player.findViewById(R.id.lytAdvert)).getChildAt(0) instanceof android.webkit.WebView); // the web ad shows in the banner
		View nowPlaying = player.findViewById(R.id.btnNowPlaying);
		assertEquals(View.GONE, nowPlaying.getVisibility());
		tapStation(player, R.id.btnStation1);
		EventActivity event = run.waitFor(EventActivity.class, 3000);
		View header = event.findViewById(R.id.btnPlayerPlayStop);
		assertTrue(run.device.runUntil(() -> shown(header) == R.drawable.stop_button, 15000));
		// back, then the now-playing button (shown while playing) opens the event screen again
		event.findViewById(R.id.btnBack).performClick();
		assertEquals(player, run.waitFor(PlayerActivity.class, 3000));
		assertEquals(View.VISIBLE, nowPlaying.getVisibility());
		// the now-playing text names what the stream's metadata names (or the show in a break)
		TextView onNow = player.findViewById(R.id.txtOnNow);
		assertTrue(run.device.runUntil(() -> {
			Matcher m = Pattern.compile("StreamTitle='(.*?) - (.*?)';").matcher(String.valueOf(app().getMetadata()));
			return m.find() ? onNow.getText().toString().endsWith(m.group(2) + " by " + m.group(1)) : onNow.getText().toString().startsWith("Bratebex 90s");
		}, 12000));
		nowPlaying.performClick();
		event = run.waitFor(EventActivity.class, 3000);
		// back with history: event -> sign in -> now playing -> back returns to the sign-in screen
		event.findViewById(R.id.lytNag).findViewById(R.id.btnSignIn).performClick();
		LoginActivity login = run.waitFor(LoginActivity.class, 3000);
		login.findViewById(R.id.btnNowPlaying).performClick();
		run.waitFor(EventActivity.class, 3000).findViewById(R.id.btnBack).performClick();
		login = run.waitFor(LoginActivity.class, 3000);
		// the volume button opens the audio control dialog
		volumeButton(login).performClick();
		run.device.run(100);
		AudioControlDialog dialog = (AudioControlDialog) ShadowDialog.getLatestDialog();
		ImageView button = dialog.findViewById(R.id.btnPlayerPlayStop);
		assertEquals(R.drawable.abs_audio_control_pause, shown(button));
		SeekBar volume = dialog.findViewById(R.id.skVolume);
		AudioManager audio = (AudioManager) login.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(3, login.getSharedPreferences("Absolute90s", 0).getInt("volume", -1));
		audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0); // what the volume key does
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(4, volume.getProgress());
		assertEquals(4, login.getSharedPreferences("Absolute90s", 0).getInt("volume", -1));
		// its button stops and starts the stream, the icon following the state
		button.performClick();
		assertTrue(run.device.runUntil(() -> app().playerState == PlayerState.STOPPED && shown(button) == R.drawable.abs_audio_control_play, 5000));
		button.performClick();
		assertTrue(run.device.runUntil(() -> app().playerState == PlayerState.PLAYING && shown(button) == R.drawable.abs_audio_control_pause, 15000));
		assertEquals(2, run.server.streamConnections());
	}
}
