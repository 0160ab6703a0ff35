/*
 * Creates one PlayoutFeed per station, then starts, stops and configures them together. It passes
 * change notifications on to its own observers, but only those from the selected feed. init must
 * run first; until it does, the other methods act on an empty list.
 */
package com.bratebex.absolutelistenbase.data;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class PlayoutFeedManager extends Observable implements Observer {
	
	private static final String TAG = PlayoutFeedManager.class.getSimpleName();
	
	private static final int UPDATE_INTERVAL_SECS = 25;
	
	private ArrayList<PlayoutFeed> feeds = null;
	private int currentFeedIdx = 0;
	private int bufferTime = 0;
	
	public PlayoutFeedManager() {
		feeds = new ArrayList<PlayoutFeed>();
	}
	
	public void init(Handler handler, StationItem[] stations) {
		
		for (int i=0;i<stations.length;i++) {
			PlayoutFeed playoutFeed = new PlayoutFeed(handler, i);
			// Intervals of 25, 26, 27 and so on differ by station index.
			playoutFeed.setUpdateInterval(UPDATE_INTERVAL_SECS + i);
			Log.e(TAG, "playoutFeed.setUpdateInterval(" + (UPDATE_INTERVAL_SECS + i) + ");");
			playoutFeed.setMaxLoadErrors(3);
			playoutFeed.setUrl(stations[i].getAttribute("playoutFeedUrl"));
			String lowQualityDelay = stations[i].getAttribute("lowQualityStreamDelay");
			String highQualityDelay = stations[i].getAttribute("highQualityStreamDelay");
			// A missing delay becomes 0; a non-numeric one makes Long.parseLong throw, which stops
			// init.
			playoutFeed.setStreamDelay(
					(lowQualityDelay != null) ? Long.parseLong(lowQualityDelay) : 0,
					(highQualityDelay != null) ? Long.parseLong(highQualityDelay) : 0);
			playoutFeed.addObserver(this);
			
			feeds.add(playoutFeed);
		}
	}
	
	public void start() {
		
		for (int i=0;i<feeds.size();i++) {
			feeds.get(i).startFeed();
		}
	}
	
	public void stop() {
		
		for (int i=0;i<feeds.size();i++) {
			feeds.get(i).stopFeed();
		}
	}
	
	public void setBufferTime(long time) {
		
		for (int i=0;i<feeds.size();i++) {
			feeds.get(i).setBufferTime(time);
		}
	}
	
	/**
	 * Not range-checked; getCurrentFeed throws if the index falls outside the feed list.
	 */
	public void setCurrentFeedIdx(int idx) {
		currentFeedIdx = idx;
	}
	
	public PlayoutFeed getCurrentFeed() {
		return feeds.get(currentFeedIdx);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		
		PlayoutFeed feed = (PlayoutFeed) observable;
		
		// Feed ids equal their station index, so only the selected station's changes are passed
		// on, with the feed itself as the data.
		if (feed.id == currentFeedIdx) {
			setChanged();
			notifyObservers(feed);
		}
	}
}
