// Stand-in for the banner ad SDK's AdRequest (not the real library): holds the test devices the app names.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	/**
	 * Why an ad was not received. This stand-in fetches nothing over the network.
	 */
	public enum ErrorCode {
		NO_FILL
	}

	final Set<String> testDevices = new HashSet<String>();

	public AdRequest() {
	}

	public void addTestDevice(String deviceId) {
		testDevices.add(deviceId);
	}
}
