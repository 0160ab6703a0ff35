/*
 * Thin Java front for an OpenSL ES audio player in a native library loaded when the class
 * initialises; each control method forwards to a native call and returns its success flag. Status
 * is kept only in Java and is changed through the public setStatus.
 */
package com.renvolia.utilsplayer;

import android.util.Log;

public class OpenSLPlayer {
	static {
			// Runs once when the class is first used; if the library cannot be loaded, the class
			// fails to initialise.
			System.loadLibrary("native-audio-jni");
	}

	public static final int OPENSL_PLAYER_STATUS_STOPPED   = 0;
	public static final int OPENSL_PLAYER_STATUS_BUFFERING = 1;
	public static final int OPENSL_PLAYER_STATUS_PLAYING   = 2;
	public static final int OPENSL_PLAYER_STATUS_ERROR     = 3;

	public interface StatusCallback {
		void onStatusChange(int newStatus);
	}

	private int status = OPENSL_PLAYER_STATUS_STOPPED;
	private StatusCallback callback = null;

	public OpenSLPlayer()
	{
	}

	public void setStatusCallback(StatusCallback theCallback)
	{
		callback = theCallback;
	}

	public boolean initialize() {
		return initializeOpenSL();
	}

	public void cleanup() {
		cleanupOpenSL();
	}

	public boolean setDataSource(String uri) {
		return createUriAudioPlayer(uri);
	}

	public boolean start() {
		return startUriAudioPlayer();
	}

	public boolean stop() {
		return stopUriAudioPlayer();
	}

	public boolean pause() {
		return pauseUriAudioPlayer();
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Unlike the FFMpeg player, this logs, stores and notifies on every call, even when the status
	 * is unchanged.
	 */
	public void setStatus(int newStatus)
	{
		Log.i("OpenSLPlayer", "status: " + newStatus);

		status = newStatus;

		if (callback != null)
			callback.onStatusChange(newStatus);
	}

	private native boolean initializeOpenSL();
	private native void cleanupOpenSL();

	private native boolean createUriAudioPlayer(String uri);
	private native boolean startUriAudioPlayer();
	private native boolean pauseUriAudioPlayer();
	private native boolean stopUriAudioPlayer();
}
