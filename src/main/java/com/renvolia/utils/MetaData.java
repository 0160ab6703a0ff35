/*
 * Holds a metadata string together with the time it was received, both set by the constructor.
 */
package com.renvolia.utils;

public class MetaData {
	
	// DEBUG
	private static final String TAG = MetaData.class.getSimpleName();

	public String metadata = null;
	public long receiveTime = 0;

	// CONSTRUCTOR
	public MetaData(String theMetadata, long theTime) {

		metadata = theMetadata;
		receiveTime = theTime;

	}

}
