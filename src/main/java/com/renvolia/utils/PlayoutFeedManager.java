/*
 * Builds one PlayoutFeed per station on request, configured from that station's options, and
 * passes show, hide, buffer-time and quality calls on to every feed. It observes each feed and
 * relays whatever a feed sends to its own observers. init must come before add, because add reads
 * the stored Stations and Handler. A feed's index in the list is the order of add calls, not the
 * station index.
 */
package com.renvolia.utils;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class PlayoutFeedManager extends Observable implements Observer {

	// DEBUG
	private static final String TAG = PlayoutFeedManager.class.getSimpleName();

	private ArrayList<PlayoutFeed> feeds = null;
	private Stations stations = null;
	private Handler handler = null;

	// CONSTRUCTOR
	public PlayoutFeedManager() {

		feeds = new ArrayList<PlayoutFeed>();

	}

	// INIT
	public void init(final Stations theStations, final Handler theHandler) {

		handler = theHandler;
		stations = theStations;

	}

	// ADD
	public boolean add(final int currentStationIdx) {

		// The feed is given the station's default items before its URL and delays are set.
		PlayoutFeed playoutFeed = new PlayoutFeed(handler, currentStationIdx);

		playoutFeed.initDefaultItems(stations, currentStationIdx);
		
		// A "...1" or Android-specific key is preferred, with the plain key as fallback; the two
		// delays below follow the same pattern.
		String playoutFeedUrl = stations.getOption(currentStationIdx, "playoutFeedUrl1");
		if (playoutFeedUrl == null) {
			playoutFeedUrl = stations.getOption(currentStationIdx, "playoutFeedUrl");
		}
		
		String highQualityStreamDelay = stations.getOption(currentStationIdx, "highQualityStreamDelayAndroid");
		if (highQualityStreamDelay == null) {
			highQualityStreamDelay = stations.getOption(currentStationIdx, "highQualityStreamDelay");
		}
		
		String lowQualityStreamDelay = stations.getOption(currentStationIdx, "lowQualityStreamDelayAndroid");
		if (lowQualityStreamDelay == null) {
			lowQualityStreamDelay = stations.getOption(currentStationIdx, "lowQualityStreamDelay");
		}
		
		// new Integer parses decimal text. A missing or non-numeric delay throws
		// NumberFormatException out of add, and the feed is then not added.
		playoutFeed.init(playoutFeedUrl, new Integer(highQualityStreamDelay), new Integer(
				lowQualityStreamDelay));

		playoutFeed.addObserver(this);

		// Each feed starts hidden until show is called.
		playoutFeed.hide();

		feeds.add(playoutFeed);

		return true;

	}

	// SHOW
	public void show() {

		for (int idx = 0; idx < feeds.size(); idx++) {
			PlayoutFeed feed = feeds.get(idx);
			feed.show();
		}

	}

	// HIDE
	public void hide() {

		for (int idx = 0; idx < feeds.size(); idx++) {
			PlayoutFeed feed = feeds.get(idx);
			feed.hide();
		}

	}

	// SET TIME TO FILL
	public void setTimeToFillBuffer(final long timeToFillBuffer) {

		for (int idx = 0; idx < feeds.size(); idx++) {
			PlayoutFeed feed = feeds.get(idx);
			feed.setTimeToFillBuffer(timeToFillBuffer);
		}

	}

	// GET PLAYOUT FEED
	public PlayoutFeed getPlayoutFeed(final int idx) {

		// idx is the position in add order; out of range throws IndexOutOfBoundsException.
		return feeds.get(idx);

	}

	public void setHighQuality(final boolean isHighQuality) {

		for (int idx = 0; idx < feeds.size(); idx++) {
			PlayoutFeed feed = feeds.get(idx);
			feed.setHighQuality(isHighQuality);
		}

	}

	@Override
	public void update(Observable observable, Object data) {

		setChanged();
		notifyObservers(data);

	}

}
