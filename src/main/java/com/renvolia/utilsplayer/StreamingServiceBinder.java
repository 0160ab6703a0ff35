/*
 * Holds the state of a background audio stream player bound to an Android service: the chosen
 * station, buffer settings, play mode, retry count and the power, Wi-Fi and call-state hooks.
 * onCreate must run first with the owning service, because it sets the context used to build the
 * call-state listener and both locks, and onDestroy unregisters that listener. Stream metadata
 * text is queued by parseMetaData and passed to the listener later through the handler, delayed by
 * bufferTime. restart schedules startStreaming on the same handler, retrying a fixed number of
 * times before it reports the player stopped.
 */
package com.renvolia.utilsplayer;

import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.renvolia.utils.MetaData;
import com.renvolia.utils.PlayList;
import com.renvolia.utils.PlayListEntry;

import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("unused")
public class StreamingServiceBinder extends Binder {
	private static final String TAG = StreamingServiceBinder.class
			.getSimpleName();

	protected Context appContext;
	protected RandomAccessFile downloadingMediaFile;
	protected MediaPlayer mediaPlayer;
	protected String mediaFilename;
	protected AudioManager audioManager = null;
	protected TelephonyManager telephonyManager;
	protected PhoneStateListener phoneStateListener;
	protected boolean muted = false;
	public static final String WAKE_LOCK_NAME = "AimWakeLock";
	public static final String WIFI_LOCK_NAME = "AimWifiLock";
	/**
	 * Static, so every instance shares both locks, and each onCreate replaces them.
	 */
	protected static PowerManager.WakeLock wakeLock = null;
	protected static WifiManager.WifiLock wifiLock = null;
	protected Service streamingService;
	protected String mediaURL = "";
	protected String currentStationName = "";
	protected String currentStationDesc = "";
	protected String userAgent = null;
	protected static final int DEFAULT_BUFFER_SIZE = 180000;
	protected int bufferSize = DEFAULT_BUFFER_SIZE;
	protected int totalBytesRead = 0;
	/**
	 * Milliseconds: it is used directly as a postDelayed delay and divided by 1000 when logged as
	 * seconds.
	 */
	protected long bufferTime = 0;
	protected int icyMetaInt = 8192;
	protected static final int READ_BUFFER_SIZE = 32768;
	protected int bitRateKBSec = 32;
	protected long fileLength = 0;
	protected boolean isInterrupted = false;
	protected boolean restart = false;
	protected boolean endOfFile = false;

	enum PlayMode {
		IDLE, BUFFERING, PLAYING, ERROR
	}

	protected PlayMode playMode = PlayMode.IDLE;

	protected StreamingServiceNotification notify = null;
	protected StreamingServiceListener streamingServiceListener = null;

	protected PlayList playlist = null;
	/**
	 * Index of the playlist entry passed to getStreamingUrl; setSelectedStream resets it to 0.
	 */
	protected int playlistIdx = 0;

	protected static final int NOTIFICATION_ID = 0;

	protected String streamParams = null;

	protected Handler handler = new Handler();

	public StreamingServiceBinder() {
		Log.d(TAG, "StreamingServiceBinder ()");
		// The stream thread adds while the main thread sends them all, so a list that is safe
		// across threads.
		metaDataList = new CopyOnWriteArrayList<MetaData>();
	}

	/**
	 * Must be called before onDestroy, lock or initNotification, since they use the context,
	 * telephony manager, locks or service set here.
	 */
	void onCreate(Service streamingService) {
		this.streamingService = streamingService;
		this.appContext = this.streamingService.getApplicationContext();
		this.initPhoneStateListener();

		wifiLock = ((WifiManager) appContext
				.getSystemService(Context.WIFI_SERVICE)).createWifiLock(
				WifiManager.WIFI_MODE_FULL, WIFI_LOCK_NAME);
		// With reference counting off, one release frees the lock however many times it was
		// acquired.
		wifiLock.setReferenceCounted(false);

		// A partial wake lock keeps the CPU running with the screen off; lock only acquires it
		// when it is not held, so it is never held twice.
		wakeLock = ((PowerManager) appContext
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
	}

	/**
	 * Requires onCreate to have run, since telephonyManager is only set there.
	 */
	void onDestroy() {
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	private void initPhoneStateListener() {
		audioManager = (AudioManager) appContext
				.getSystemService(Context.AUDIO_SERVICE);
		telephonyManager = ((TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE));
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Ringing and off-hook both mute the music stream, and idle unmutes it; the muted
				// flag makes each change happen once and limits unmuting to a mute this listener
				// applied.
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.d(TAG, "TelephonyManager.CALL_STATE_IDLE");

					if (audioManager != null && muted == true) {
						audioManager.setStreamMute(AudioManager.STREAM_MUSIC,
								false);
						muted = false;
					}

					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.d(TAG, "TelephonyManager.CALL_STATE_OFFHOOK");

					if (audioManager != null && muted == false) {
						audioManager.setStreamMute(AudioManager.STREAM_MUSIC,
								true);
						muted = true;
					}

					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Log.d(TAG, "TelephonyManager.CALL_STATE_RINGING");

					if (audioManager != null && muted == false) {
						audioManager.setStreamMute(AudioManager.STREAM_MUSIC,
								true);
						muted = true;
					}

					break;
				default:
					break;
				}
			}
		};
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Must run before updateNotification or restart, which call notify without a null check.
	 */
	public void initNotification(Class<?> notificationActivityClass,
			String title) {
		notify = new StreamingServiceNotification(streamingService,
				notificationActivityClass, title);
		notify.createNotification(NOTIFICATION_ID, R.drawable.status, title,
				"Initialising", "Initialising " + title);
	}

	/**
	 * A null status shows the station description in place of a status line.
	 */
	public void updateNotification(String status) {
		if (status != null) {
			notify.updateNotification(NOTIFICATION_ID, null, currentStationName,
					status);
		} else {
			notify.updateNotification(NOTIFICATION_ID, null, currentStationName,
					currentStationDesc);
		}
	}

	public void setListener(StreamingServiceListener streamingServiceListener) {
		this.streamingServiceListener = streamingServiceListener;
	}

	public void setSelectedStream(String mediaURL, String mediaFileName,
			String stationName, String stationDesc) {
		currentStationName = stationName;
		currentStationDesc = stationDesc;
		mediaFilename = mediaFileName;
		this.mediaURL = mediaURL;
		// A new stream starts again from the first playlist entry.
		playlistIdx = 0;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * Text that is not a whole number leaves the previous value, so "abc" keeps the default 32.
	 */
	public void setBitRateKBSec(String bitRateKBSec) {
		try {
			this.bitRateKBSec = Integer.parseInt(bitRateKBSec);
		} catch (NumberFormatException e) {
		}
	}

	public void startStreaming() {
	}

	public void startStreaming(boolean parseShoutcastMetaData) {
	}

	public void stopStreaming() {
	}

	/**
	 * BUFFERING and ERROR also count as playing; only IDLE does not.
	 */
	public boolean isPlaying() {
		return (this.playMode != PlayMode.IDLE);
	}

	public boolean isPlayingOnly() {
		return this.isPlaying();
	}

	/**
	 * Stops streaming before releasing the player, then drops both locks and notifications before
	 * stopping the service; mediaPlayer must already exist.
	 */
	public void clean() {
		stopStreaming();
		mediaPlayer.release();
		lock(false);
		if (notify != null) {
			notify.cancelAll();
		}
		streamingService.stopSelf();
	}

	/**
	 * The isHeld checks make repeated calls with the same argument harmless.
	 */
	protected void lock(boolean startLock) {
		if (startLock && !wakeLock.isHeld()) {
			wakeLock.acquire();
		} else if (!startLock && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (startLock && !wifiLock.isHeld()) {
			wifiLock.acquire();
		} else if (!startLock && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	public void setStreamParams(String streamParams) {
		this.streamParams = streamParams;
	}

	public long getBufferTime() {
		return bufferTime;
	}

	/**
	 * Returns null while the player is IDLE.
	 */
	public String getPlayingStation() {
		return isPlaying() ? currentStationName : null;
	}

	// metadata from the stream ------------------------------------------------
	public boolean parseShoutcastMetaData = true;

	/**
	 * Bytes are decoded with the platform default charset and cut at the first NUL, so "Artist -
	 * Title\0\0" becomes "Artist - Title"; a block with no NUL is dropped. Text is queued only
	 * while a listener is set, and one send is posted per entry, delayed by bufferTime.
	 */
	protected void parseMetaData(byte[] buffer, int off, int bytesInBuffer) {
		byte[] metaDataBytes = new byte[bytesInBuffer];
		System.arraycopy(buffer, off, metaDataBytes, 0, bytesInBuffer);
		String metadata = new String(metaDataBytes);
		int nullIndex = metadata.indexOf("\0");
		if (nullIndex != -1) {
			metadata = metadata.substring(0, nullIndex);
			if (streamingServiceListener != null) {
				metaDataList.add(new MetaData(metadata, (new Date()).getTime()));
				if (isPlayingOnly()) {
					Log.d(TAG, "metadataText: " + metadata + " (sending in "
							+ bufferTime / 1000 + "secs)");
					handler.postDelayed(sendMetaDataTask, bufferTime);
				}
			}
		}
	}

	/**
	 * Each run removes and sends only the oldest queued entry, so the queue drains in arrival
	 * order whichever post fires; an empty queue does nothing.
	 */
	protected Runnable sendMetaDataTask = new Runnable() {
		public void run() {
			if (metaDataList != null && metaDataList.size() > 0) {
				MetaData metaData = metaDataList.remove(0);
				streamingServiceListener.setMetadata(metaData.metadata);
			}
		}
	};

	/**
	 * Posts one send per queued entry, each delayed by that entry's age in milliseconds; entries
	 * 3000 ms and 1000 ms old give posts at 1000 ms and 3000 ms, and each post still takes the
	 * oldest remaining entry.
	 */
	protected void sendAllMetaData() {
		// put out all items in the list
		for (MetaData metaData : metaDataList) {
			handler.postDelayed(sendMetaDataTask, (new Date()).getTime()
					- metaData.receiveTime);
		}
	}

	protected List<MetaData> metaDataList;

	// playlist parsing -------------------------------------------------------
	protected String getStreamingUrl(String streamingUrl, int playlistIdx) {
		// Each call builds and parses a fresh playlist, replacing the field.
		playlist = new PlayList();

		String playlistStreamingUrl = null;

		try {
			InetAddress.getByName((new URI(streamingUrl)).getHost());
		} catch (UnknownHostException e1) {
		} catch (URISyntaxException e1) {
		}
		playlist.parse(streamingUrl);
		// With no entry at playlistIdx the method returns null.
		PlayListEntry playListEntry = playlist.getStream(playlistIdx);
		if (playListEntry != null) {
			try {
				InetAddress.getByName((new URI(playListEntry.file)).getHost());
			} catch (UnknownHostException e) {
			} catch (URISyntaxException e) {
			}
			playlistStreamingUrl = (streamParams!=null) ? playListEntry.file + streamParams
					: playListEntry.file;
		}
		return playlistStreamingUrl;
	}

	// restart the player if an underrun occurs or if an error is caught
	protected int retryCount = 0;
	protected static final int DEFAULT_READ_TIMEOUT = 0;
	protected static final int DEFAULT_MAX_RETRY = 3;
	protected static final int DEFAULT_RETRY_INTERVAL = 2000; // 2 seconds
	protected boolean streaming = false;

	/**
	 * With retry set, calls one to three each schedule a restart 2000 ms later; the fourth shows
	 * the failure, resets the count and reports STOPPED without scheduling. Without retry, a
	 * restart is scheduled after 500 ms and the count is untouched.
	 */
	protected void restart(boolean retry) {
		if (retry) {
			if (this.retryCount < DEFAULT_MAX_RETRY) {
				notify.updateNotification(NOTIFICATION_ID,
						"Restarting stream...", currentStationName,
						currentStationDesc);
				++retryCount;
				if (streamingServiceListener != null) {
					streamingServiceListener
							.setState(StreamingApplication.PlayerState.BUFFERING);
				}
				this.setRestartTimer(DEFAULT_RETRY_INTERVAL);

			} else {
				notify.updateNotification(NOTIFICATION_ID,
						"Failed to restart stream...", currentStationName,
						currentStationDesc);
				this.retryCount = 0;
				if (streamingServiceListener != null) {
					streamingServiceListener
							.setState(StreamingApplication.PlayerState.STOPPED);
				}
			}
		} else {
			if (streamingServiceListener != null) {
				streamingServiceListener
						.setState(StreamingApplication.PlayerState.BUFFERING);
			}
			this.setRestartTimer(500);
		}
	}

	protected void setRestartTimer(long delay) {
		// Removing the pending task first keeps at most one restart queued; a later call pushes it
		// back rather than adding another.
		handler.removeCallbacks(startOnRestartTask);
		handler.postDelayed(startOnRestartTask, delay);
	}

	/**
	 * Runs on the handler's thread and calls the no-argument startStreaming.
	 */
	protected Runnable startOnRestartTask = new Runnable() {
		public void run() {
			startStreaming();
		}
	};

}
