package com.renvolia.utils;

import android.os.Handler;
import android.os.Looper;

public class BackgroundThread extends Thread {

	// Tag
	private static final String TAG = BackgroundThread.class.getSimpleName();
		
	// Handler for background thread
	private Handler handler = null;
	
	// Constructor
	public BackgroundThread() {
		;; // do nowt
	}
	public BackgroundThread(String name) {
		super(name);
	}
	
	// Run
	public void run() {
		// Any Throwable is caught so that run never ends with an exception
		try {
			Looper.prepare();
			// The Handler binds to the Looper just prepared on this thread, so work posted to it
			// runs here.
			this.handler = new Handler();
			if (this.handler==null) {
				this.handler = new Handler();
			}
			Looper.loop();
		}
		catch (Throwable t) {
		}
	}
	
	/**
	 * Null until run has prepared the Looper; a caller must wait after start() before using it.
	 */
	public Handler getHandler() {
		return this.handler;
	}
	
}
