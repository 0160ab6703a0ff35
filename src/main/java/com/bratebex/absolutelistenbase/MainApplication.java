package com.bratebex.absolutelistenbase;

import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

import com.bratebex.absolutelistenbase.data.EventFeed;
import com.bratebex.absolutelistenbase.data.EventManager;
import com.bratebex.absolutelistenbase.data.FollowFeed;
import com.bratebex.absolutelistenbase.data.InitFeed;
import com.bratebex.absolutelistenbase.data.PlayoutFeedManager;
import com.bratebex.absolutelistenbase.data.PodcastChannelFeed;
import com.bratebex.absolutelistenbase.data.PodcastFeed;
import com.bratebex.absolutelistenbase.data.SettingsFeed;
import com.bratebex.absolutelistenbase.data.StationItem;
import com.bratebex.absolutelistenbase.utils.ImageDownloader;
import com.renvolia.utils.ActivityHistory;
import com.renvolia.utils.Config;
import com.renvolia.utils.Settings;
import com.renvolia.utilsplayer.StreamingApplication;
import com.renvolia.utilsplayer.StreamingService;
import com.renvolia.utilsplayer.StreamingServiceBinder;

import java.util.ArrayList;

import stubs.analytics.Tracker;

/**
 * The application: the state the screens share, their feeds, and the stream of the current
 * station played through the streaming service.
 */
public class MainApplication extends StreamingApplication {
	private static final String TAG = MainApplication.class.getSimpleName();

	private static MainApplication instance = null;

	public boolean initialised = false;
	public String stationId;
	public String stationImageId;
	public StationItem currentStation = null;
	public StationItem lastStation = null;
	public Location currentLocation = null;
	public boolean highQuality = false;
	public boolean enableWifiStreamingOnAllDevices = false;
	public boolean justRegistered = false;
	public boolean preRollComplete = false;
	public int currentEventTime = 0;
	public int screenWidth = 0;
	public int screenHeight = 0;

	public Config config;
	public Settings settings;
	public ActivityHistory activityHistory;
	public ImageDownloader imageDownloader;

	public InitFeed initFeed;
	public SettingsFeed settingsFeed;
	public FollowFeed followFeed;
	public EventManager eventManager;
	public EventFeed eventFeed;
	public EventFeed instreamEventFeed;
	public PodcastChannelFeed podcastChannelFeed;
	public PodcastFeed podcastFeed;
	public PlayoutFeedManager playoutFeedManager;

	// The launcher activity the notification opens
	private Class introClass = null;
	// The binder whose notification has been set up; the binder arrives after init, asynchronously
	private StreamingServiceBinder notificationBinder = null;
	private ArrayList<Tracker> trackers = new ArrayList<Tracker>();
	// Activities created and not yet destroyed, finished by exit()
	private final ArrayList<Activity> activities = new ArrayList<Activity>();

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				activities.add(activity);
			}
			public void onActivityDestroyed(Activity activity) {
				activities.remove(activity);
			}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		});
	}

	public void setScreenSize(Display display) {
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
	}

	/**
	 * The socket (MediaPlayer) binder for the device models listed in config misc/socketStreamingDevices
	 * (comma-separated), the FFmpeg binder otherwise. Must run before the service is bound.
	 */
	public void setSocketStreamingDevices() {
		boolean socketStreaming = false;
		String devices = config.getValue("misc", "socketStreamingDevices");
		if (devices != null) {
			for (String model : devices.split(",")) {
				if (model.trim().equalsIgnoreCase(Build.MODEL)) {
					socketStreaming = true;
				}
			}
		}
		StreamingService.useFFMPEG = !socketStreaming;
	}

	public void init(String appName, String stationId, Class introClass) {
		Log.d(TAG, "init(" + appName + ", " + stationId + ")");
		this.appName = appName;
		this.stationId = stationId;
		this.stationImageId = stationId;
		this.introClass = introClass;

		settings = new Settings();
		settings.load(this, appName);
		activityHistory = new ActivityHistory();

		initFeed = new InitFeed();
		eventManager = new EventManager(screenWidth, screenHeight);
		eventFeed = new EventFeed(eventManager);
		instreamEventFeed = new EventFeed(eventManager);
		settingsFeed = new SettingsFeed();
		followFeed = new FollowFeed();
		podcastChannelFeed = new PodcastChannelFeed();
		podcastFeed = new PodcastFeed();
		playoutFeedManager = new PlayoutFeedManager();
		imageDownloader = new ImageDownloader();

		super.init();
		monitor.startMonitor();
		initialised = true;
	}

	/**
	 * Plays currentStation at the quality highQuality asks for. Nothing plays until the service
	 * is bound.
	 */
	public void startStreaming() {
		if (streamingServiceBinder == null || currentStation == null) {
			Log.e(TAG, "startStreaming(): no service bound or no station");
			return;
		}
		if (notificationBinder != streamingServiceBinder) {
			streamingServiceBinder.initNotification(introClass, appName);
			notificationBinder = streamingServiceBinder;
		}
		String url = getStreamUrl(highQuality ? "highQuality" : "lowQuality");
		streamingServiceBinder.setSelectedStream(url, null, currentStation.getAttribute("name"), currentStation.getAttribute("description"));
		streamingServiceBinder.setStreamParams(initFeed.settingsItem.streamParams);
		streamingServiceBinder.startStreaming();
	}

	// The station's stream URL, else its playlist URL (attribute names as com.renvolia.utils.Stations reads them)
	private String getStreamUrl(String quality) {
		String url = currentStation.getAttribute(quality + "StreamUrl");
		if (url == null || url.length() == 0) {
			url = currentStation.getAttribute(quality + "StreamPlaylistUrl");
		}
		return url;
	}

	public void stopStreaming() {
		if (streamingServiceBinder != null) {
			streamingServiceBinder.stopStreaming();
		}
	}

	/**
	 * Restarts the current station (at the quality now chosen) when a stream is playing.
	 */
	public void initStreaming() {
		if (isPlaying()) {
			stopStreaming();
			startStreaming();
		}
	}

	public String getPlayingStation() {
		return (streamingServiceBinder != null) ? streamingServiceBinder.getPlayingStation() : null;
	}

	/**
	 * One tracker per analytics id given; a null or empty id tracks nothing.
	 */
	public void configureAnalytics(String googleAnalyticsId, String flurryAnalyticsId) {
		ArrayList<Tracker> newTrackers = new ArrayList<Tracker>();
		if (googleAnalyticsId != null && googleAnalyticsId.length() > 0) {
			newTrackers.add(new Tracker(googleAnalyticsId));
		}
		if (flurryAnalyticsId != null && flurryAnalyticsId.length() > 0) {
			newTrackers.add(new Tracker(flurryAnalyticsId));
		}
		trackers = newTrackers;
	}

	public void sendAnalyticsEvent(String category, String action, String label, int value) {
		for (Tracker tracker : trackers) {
			tracker.trackEvent(category, action, label, value);
		}
	}

	/**
	 * Leaves the app: the stream stops, the service is released and every open screen finishes.
	 * The next start initialises again.
	 */
	public void exit() {
		Log.d(TAG, "exit()");
		stopStreaming();
		if (monitor != null) {
			monitor.stopMonitor();
		}
		clean();
		notificationBinder = null;
		if (activityHistory != null) {
			activityHistory.clear();
		}
		initialised = false;
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
	}

	// Keeps playing (read by IntroActivity's back key) in step with the player state
	@Override
	public void setState(PlayerState state) {
		super.setState(state);
		playing = (state == PlayerState.PLAYING);
	}
}
