// Stand-in for the pre-roll video ad SDK's Ad (not the real library): no network and no video, so a fetch always
// fails and the delegate goes on without a pre-roll.
package com.brightroll.androidsdk;

import android.os.Handler;
import android.os.Looper;

public class Ad {
	private final AdDelegate delegate;

	/**
	 * Starts fetching an ad for the delegate; the answer (here always adFetchFailed) comes on the main thread.
	 */
	public Ad(AdDelegate delegate) {
		this.delegate = delegate;
		reportFailed();
	}

	/**
	 * There is never a fetched video to play, so the delegate is told the fetch failed and goes on without one.
	 */
	public void show(int requestCode) {
		reportFailed();
	}

	private void reportFailed() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				delegate.adFetchFailed(Ad.this);
			}
		});
	}
}
