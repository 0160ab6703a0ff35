package com.renvolia.utilsplayer;

/**
 * What the streaming binders report to the application: player state, errors, the time the
 * buffer took to fill and stream metadata.
 */
public interface StreamingServiceListener
{
	public void setState(StreamingApplication.PlayerState state);
	public void setError(String error);
	public void setTimeToFillBuffer(long timeToFillBuffer);
	public void setMetadata(String metadata);
}
