/*
 * Stand-in for the analytics services (the tracking ids the ad call names as GA and FA). It sends
 * nothing anywhere: each event is logged and recorded in Tracker.sent, where a test can read it.
 */
package stubs.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker {
	private static final String TAG = Tracker.class.getSimpleName();

	/** Every event tracked, oldest first, as "trackingId category/action/label/value". */
	public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

	private final String trackingId;

	public Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void trackEvent(String category, String action, String label, int value) {
		String event = trackingId + " " + category + "/" + action + "/" + label + "/" + value;
		Log.d(TAG, "trackEvent: " + event);
		sent.add(event);
	}
}
