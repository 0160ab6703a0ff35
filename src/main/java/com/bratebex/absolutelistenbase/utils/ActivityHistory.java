/*
 * Keeps a last-in, first-out stack of screens to go back to. addActivity pushes an activity class
 * with its extras and request code. setPreviousActivity pops the most recent entry and starts it
 * for a result from the given activity, and hasPreviousActivity tells whether a pop will do
 * anything.
 */
package com.bratebex.absolutelistenbase.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class ActivityHistory {
	
	@SuppressWarnings("unused")
	private static final String TAG = ActivityHistory.class.getSimpleName();
	private ArrayList<ActivityHistoryItem> activityHistory;
	
	public ActivityHistory() {
		activityHistory = new ArrayList<ActivityHistoryItem>();
	}
	
	public void addActivity(Class activityName, Bundle extras, int requestCode) {
		ActivityHistoryItem item = new ActivityHistoryItem();
		item.activity = activityName;
		item.extras = extras;
		item.requestCode = requestCode;
		activityHistory.add(item);
	}
	
	public boolean hasPreviousActivity() {
		return !activityHistory.isEmpty();
	}
	
	/**
	 * Does nothing on an empty history, and a null extras Bundle is simply not attached.
	 */
	public void setPreviousActivity(Activity thisActivity) {
		if(!activityHistory.isEmpty()) {
			ActivityHistoryItem item = activityHistory.remove(activityHistory.size() - 1);
			Intent intent = new Intent(thisActivity, item.activity);
			if(item.extras != null) {
				intent.putExtras(item.extras);
			}
			
			System.gc();
			thisActivity.startActivityForResult(intent, item.requestCode);
			System.gc();
		}
	}
	
}
