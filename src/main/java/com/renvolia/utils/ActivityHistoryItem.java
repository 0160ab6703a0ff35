package com.renvolia.utils;

import android.os.Bundle;

/**
 * ActivityHistoryItem
 * <br />Class to store an activity history
 */
public class ActivityHistoryItem {

	// class
	Class activity;
	
	// extras
	Bundle extras;
	
	// request code
	int requestCode;
	
}
