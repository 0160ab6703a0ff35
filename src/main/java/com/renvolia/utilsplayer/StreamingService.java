/*
 * Sticky bound service that owns a socket binder and an FFMPEG binder and forwards its lifecycle
 * to both: onCreate hands them the service, task removal and destruction clean both, and
 * destruction then calls onDestroy on each. onBind chooses which binder clients get by a static
 * flag.
 */
package com.renvolia.utilsplayer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class StreamingService
	extends 	Service
{
	private static final String TAG = StreamingService.class.getSimpleName ();

	/**
	 * Read in onBind; the system normally caches the binder for an intent after the first bind, so
	 * set it before binding.
	 */
	public static boolean useFFMPEG = true;

	private final StreamingServiceBinderSocket binderSocket = new StreamingServiceBinderSocket ();
	private final StreamingServiceBinderFFMPEG binderFFMPEG = new StreamingServiceBinderFFMPEG ();

	@Override
	public void onCreate()
	{
		Log.e (TAG, "onCreate()");
		binderSocket.onCreate(this);
		binderFFMPEG.onCreate(this);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		Log.e (TAG, "onTaskRemoved()");
		binderSocket.clean ();
		binderFFMPEG.clean ();
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy ()
	{
		Log.e (TAG, "onDestroy()");
		binderSocket.clean ();
		binderFFMPEG.clean ();
		binderSocket.onDestroy ();
		binderFFMPEG.onDestroy ();
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.e (TAG, "onUnbind()");
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return useFFMPEG?binderFFMPEG:binderSocket;
	}
}
