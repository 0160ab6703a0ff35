/*
 * Record of one ActivityHistory entry: target class, optional extras, request code.
 */
package com.bratebex.absolutelistenbase.utils;

import android.os.Bundle;

public class ActivityHistoryItem {
	
	Class activity;
	Bundle extras;
	int requestCode;
	
}
