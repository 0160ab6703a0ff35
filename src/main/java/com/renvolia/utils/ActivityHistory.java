package com.renvolia.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Keeps a stack of previously shown activities so they can be restarted.
 */
public class ActivityHistory {

	// Tag
	private static final String TAG = ActivityHistory.class.getSimpleName();
	
	/**
	 * Used as a stack: the last element is the most recently added activity.
	 */
	private ArrayList<ActivityHistoryItem> activityHistory = null;
	
	public ActivityHistory() {
		this.activityHistory = new ArrayList<ActivityHistoryItem>();
	}
	
	// add activity
	public void addActivity(Class activity, Bundle extras, int requestCode) {
		ActivityHistoryItem item = new ActivityHistoryItem();
		item.activity = activity;
		item.extras = extras;
		item.requestCode = requestCode;
		this.activityHistory.add(item);
	}
	
	// update the extras of the most recently added activity
	public void updateCurrentActivity(Bundle extras) {
		// Precondition: at least one activity has been added; on an empty history get(-1) throws
		// IndexOutOfBoundsException.
		ActivityHistoryItem item = this.activityHistory.get(this.activityHistory.size()-1);
		item.extras = extras;
	}
	
	// check if we have history anymore
	public boolean hasPreviousActivity() {
		return !this.activityHistory.isEmpty();
	}
	
	// set previous activity, from current activity
	public void setPreviousActivity(Activity currentActivity) {
		if (!this.activityHistory.isEmpty()) { 
			// Removed before starting, so each call steps back exactly one level and the entry
			// cannot be started twice.
			ActivityHistoryItem previous = this.activityHistory.remove(this.activityHistory.size()-1);
			Intent intent = new Intent(currentActivity, previous.activity);
			if (previous.extras!=null) { 
				intent.putExtras(previous.extras); 
			}
			// GC, before activity starts (trying to relieve memory for new activity)
			System.gc();
			// Reuses the requestCode given to addActivity, so the result reaches currentActivity
			// with the same code as the first start.
			currentActivity.startActivityForResult(intent, previous.requestCode);
			// GC, just to be sure, or for destroyed activity
			System.gc();
		}
	}
	
	// Clear
	public void clear() {
		if (!this.activityHistory.isEmpty()) { 
			this.activityHistory.clear(); 
		}
	}
}
