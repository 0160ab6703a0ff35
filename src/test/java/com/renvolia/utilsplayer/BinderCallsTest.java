package com.renvolia.utilsplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.bratebex.bratebex90s.Absolute90sIntroActivity;
import com.renvolia.utilsplayer.StreamingApplication.PlayerState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.host.Device;
import stubs.server.ListenServer;

/** Job 10: both binders from their start, as a caller runs their public calls, against the stand-in stream server. */
@RunWith(RobolectricTestRunner.class)
public class BinderCallsTest {
	private final ListenServer server = new ListenServer();
	private final Device device = new Device();
	private HttpServer lists;
	private StreamingServiceBinder b;

	@After
	public void tearDown() {
		if (b != null)
			b.stopStreaming();
		server.stop();
		if (lists != null)
			lists.stop(0);
	}

	private static StreamingApplication app() {
		return (StreamingApplication) RuntimeEnvironment.getApplication();
	}

	private StreamingServiceBinder bind(boolean ffmpeg) throws Exception {
		server.start(0);
		StreamingService.useFFMPEG = ffmpeg;
		b = (StreamingServiceBinder) Robolectric.buildService(StreamingService.class).create().get().onBind(null);
		StreamingService.useFFMPEG = true;
		b.setListener(app());
		b.initNotification(Absolute90sIntroActivity.class, "Bratebex");
		b.setStreamParams("?listener=7");
		return b;
	}

	private boolean plays() {
		return device.runUntil(() -> app().playerState == PlayerState.PLAYING, 15000);
	}

	/** A playlist on another host whose first entry is dead, its second the stand-in's stream. */
	private String playlist() throws Exception {
		lists = HttpServer.create(new InetSocketAddress(0), 0);
		byte[] pls = ("[playlist]\nNumberOfEntries=2\nFile1=http://localhost:1/dead\nTitle1=Dead\nFile2=" + server.baseUrl() + "stream/ab9/lq\n").getBytes("UTF-8");
		lists.createContext("/ab9.pls", x -> {
			x.sendResponseHeaders(200, pls.length);
			x.getResponseBody().write(pls);
			x.close();
		});
		lists.start();
		return "http://localhost:" + lists.getAddress().getPort() + "/ab9.pls";
	}

	private void playsFromItsStart(boolean ffmpeg) throws Exception {
		bind(ffmpeg);
		// rotation: the dead first entry fails, the second plays, with streamParams appended
		b.setSelectedStream(playlist(), null, "Bratebex 90s", "The 90s");
		b.startStreaming();
		assertTrue(plays());
		assertEquals(List.of("/stream/ab9/lq?listener=7"), server.streamPaths());
		assertEquals(1, b.playlistIdx);
		assertEquals("Bratebex 90s", b.getPlayingStation());
		assertTrue(device.runUntil(() -> b.getBufferTime() > 0, 5000));
		assertTrue(StreamingServiceBinder.wakeLock.isHeld() && StreamingServiceBinder.wifiLock.isHeld());
		assertTrue(device.runUntil(() -> app().getMetadata() != null && app().getMetadata().startsWith("StreamTitle='"), 5000));
		// music muted during a call, back after
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		device.run(50);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		device.run(50);
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		// recording the stream to a file: its audio, not its metadata
		File file = File.createTempFile("rec", ".mp3");
		if (ffmpeg)
			((StreamingServiceBinderFFMPEG) b).startRecording(file.getPath());
		else
			((StreamingServiceBinderSocket) b).startRecording(file.getPath());
		assertTrue(device.runUntil(() -> file.length() >= 8192, 10000));
		if (ffmpeg)
			((StreamingServiceBinderFFMPEG) b).stopRecording();
		else
			((StreamingServiceBinderSocket) b).stopRecording();
		byte[] recorded = Files.readAllBytes(file.toPath());
		file.delete();
		assertTrue(recorded.length >= 8192);
		assertFalse(new String(recorded, "ISO-8859-1").contains("StreamTitle"));
		// sleep timer stops, alarm timer starts again
		if (ffmpeg)
			((StreamingServiceBinderFFMPEG) b).setSleepTimer(300);
		else
			((StreamingServiceBinderSocket) b).setSleepTimer(300);
		assertTrue(device.runUntil(() -> app().playerState == PlayerState.STOPPED && !b.isPlaying(), 3000));
		assertFalse(StreamingServiceBinder.wakeLock.isHeld() || StreamingServiceBinder.wifiLock.isHeld());
		assertNull(b.getPlayingStation());
		if (ffmpeg)
			((StreamingServiceBinderFFMPEG) b).setAlarmTimer(300);
		else
			((StreamingServiceBinderSocket) b).setAlarmTimer(300);
		assertTrue(plays());
		assertEquals(2, server.streamConnections());
		// a Location redirect is followed
		b.stopStreaming();
		device.run(300);
		b.setSelectedStream(server.baseUrl() + "redirect/ab9/hq", null, "Bratebex 90s", "The 90s");
		b.startStreaming();
		assertTrue(device.runUntil(() -> server.streamConnections() == 4 && app().playerState == PlayerState.PLAYING, 15000));
		assertEquals("/redirect/ab9/hq?listener=7", server.streamPaths().get(2));
		assertTrue(server.streamPaths().get(3).startsWith("/stream/ab9/hq?listener=7"));
		b.stopStreaming();
		// the stopped stream's connection to the server is closed
		assertTrue(device.runUntil(() -> server.activeStreams() == 0, 15000));
	}

	@Test
	public void ffmpegBinderPlaysRotatesRedirectsRecordsAndTimes() throws Exception {
		playsFromItsStart(true);
	}

	@Test
	public void socketBinderPlaysRotatesRedirectsRecordsAndTimes() throws Exception {
		playsFromItsStart(false);
	}

	/**
	 * A source on a port of its own that counts its connections. Each, once hold is open, gets the
	 * reply after its request and is closed, or is reset when the reply is null.
	 */
	private static ServerSocket source(AtomicInteger attempts, byte[] reply, CountDownLatch hold) throws Exception {
		ServerSocket source = new ServerSocket(0);
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = source.accept()) {
					attempts.incrementAndGet();
					if (hold != null)
						hold.await();
					if (reply == null) {
						s.setSoLinger(true, 0); // reset
						continue;
					}
					String request = "";
					for (int c; !request.endsWith("\r\n\r\n\n") && (c = s.getInputStream().read()) != -1; )
						request += (char) c;
					s.getOutputStream().write(reply);
				} catch (Exception e) {
					if (source.isClosed())
						return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return source;
	}

	private void select(String url) {
		b.setSelectedStream(url, null, "Bratebex 90s", "The 90s");
	}

	/** Ends one round of a test that runs in both binders or modes: the stream stops and closes its connection, then its server stops. */
	private void endRound() {
		b.stopStreaming();
		assertTrue(device.runUntil(() -> server.activeStreams() == 0, 15000));
		server.stop();
	}

	/** A stream whose connection fails (reset, or the reply given): three restarts 2 s apart, then STOPPED. */
	private void retriesEndInStopped(boolean ffmpeg, boolean meta, byte[] reply) throws Exception {
		bind(ffmpeg);
		b.parseShoutcastMetaData = meta;
		AtomicInteger attempts = new AtomicInteger();
		ServerSocket failing = source(attempts, reply, null);
		try {
			select("http://localhost:" + failing.getLocalPort() + "/stream");
			long start = System.currentTimeMillis();
			b.startStreaming();
			assertTrue(device.runUntil(() -> attempts.get() == 4 && app().playerState == PlayerState.STOPPED && b.retryCount == 0, 20000));
			assertTrue(System.currentTimeMillis() - start >= 6000);
			device.run(2500);
			assertEquals(4, attempts.get());
			NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = shadowOf(nm).getNotification(0);
			assertEquals("Failed to restart stream...", String.valueOf(n.tickerText));
		} finally {
			failing.close();
		}
	}

	@Test
	public void retriesEndInStopped() throws Exception {
		retriesEndInStopped(true, true, null);
		b.stopStreaming();
		retriesEndInStopped(false, true, null);
	}

	/** A reply header that does not end in the first 1024 bytes fails as an error does, in both binders and modes. */
	@Test
	public void longHeaderFailsAsAnError() throws Exception {
		byte[] reply = ("ICY 200 OK\r\nicy-notice1:" + "x".repeat(1100) + "\r\ncontent-type:audio/mpeg\r\nicy-metaint:8192\r\n\r\n").getBytes("ISO-8859-1");
		for (int i = 0; i < 4; i++) {
			retriesEndInStopped(i < 2, i % 2 == 0, reply);
			endRound();
		}
	}

	/** A redirect shorter than 1024 bytes, followed by the end of the connection, is followed in both binders and modes. */
	@Test
	public void shortRedirectIsFollowed() throws Exception {
		for (int i = 0; i < 4; i++) {
			bind(i < 2);
			AtomicInteger attempts = new AtomicInteger();
			String location = server.baseUrl() + "stream/ab9/lq";
			ServerSocket src = source(attempts, ("HTTP/1.0 302 Found\r\nLocation: " + location + "\r\nicy-metaint: 8192\r\n\r\n").getBytes("ISO-8859-1"), null);
			try {
				select("http://localhost:" + src.getLocalPort() + "/ab9");
				b.startStreaming(i % 2 == 0);
				assertTrue(plays());
				assertEquals(1, attempts.get());
			} finally {
				src.close();
			}
			endRound();
		}
	}

	/** A stream that ends stops the FFmpeg player and the binder, and a new start plays. */
	@Test
	public void ffmpegStreamThatEndsStopsAndStartsAgain() throws Exception {
		bind(true);
		AtomicInteger attempts = new AtomicInteger();
		ServerSocket src = source(attempts, "ICY 200 OK\r\ncontent-type:audio/mpeg\r\nicy-metaint:8192\r\n\r\n".getBytes("ISO-8859-1"), null);
		try {
			select("http://localhost:" + src.getLocalPort() + "/ab9");
			b.startStreaming();
			assertTrue(device.runUntil(() -> app().playerState == PlayerState.STOPPED && !b.isPlaying(), 10000));
			assertEquals(1, attempts.get());
		} finally {
			src.close();
		}
		select(server.baseUrl() + "stream/ab9/lq");
		b.startStreaming();
		assertTrue(plays());
	}

	/** The failure of a stream that the user switched away from leaves the new stream playing, in both binders. */
	@Test
	public void oldStreamsFailureLeavesTheNewOnePlaying() throws Exception {
		for (boolean ffmpeg : new boolean[] {true, false}) {
			bind(ffmpeg);
			AtomicInteger attempts = new AtomicInteger();
			CountDownLatch hold = new CountDownLatch(1);
			ServerSocket src = source(attempts, null, hold);
			try {
				select("http://localhost:" + src.getLocalPort() + "/ab9");
				b.startStreaming();
				assertTrue(device.runUntil(() -> attempts.get() == 1, 10000));
				b.stopStreaming();
				select(server.baseUrl() + "stream/ab9/lq");
				b.startStreaming();
				assertTrue(plays());
				int connections = server.streamConnections();
				hold.countDown();
				device.run(3000);
				assertTrue(app().playerState == PlayerState.PLAYING && b.isPlaying());
				assertEquals(connections, server.streamConnections());
			} finally {
				src.close();
			}
			endRound();
		}
	}

	@Test
	public void playlistsGiveTheirEntriesWithStreamParams() throws Exception {
		bind(false);
		String base = server.baseUrl();
		assertEquals(base + "stream/ab9/lq/2?listener=7", b.getStreamingUrl(base + "playlist/ab9/lq.m3u", 1));
		assertNull(b.getStreamingUrl(base + "playlist/ab9/lq.m3u", 2));
		assertEquals(base + "stream/ab9/hq?listener=7", b.getStreamingUrl(base + "playlist/ab9/hq.pls", 0));
		assertEquals(base + "stream/ab9/hq/2?listener=7", b.getStreamingUrl(base + "playlist/ab9/hq.pls", 1));
		assertEquals(base + "stream/ab9/hq?listener=7", b.getStreamingUrl(base + "stream/ab9/hq", 0));
		assertNull(b.getStreamingUrl(base + "stream/ab9/hq", 1));
	}
}
