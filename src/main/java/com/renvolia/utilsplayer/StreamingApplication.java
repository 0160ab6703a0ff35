/*
 * Application object that binds to StreamingService and caches the state reported back through the
 * listener interface: player state, last error, buffer fill time and metadata. init() binds when
 * no binder is held and creates a monitor; once connected, the binder receives this application as
 * its listener. Getters read the cached values, getError clears what it returns, and clean()
 * releases the binder and unbinds.
 */
package com.renvolia.utilsplayer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class StreamingApplication
	extends 	Application
	implements	StreamingServiceListener
{
	private static final String TAG = StreamingApplication.class.getSimpleName();

	public enum PlayerState {
		IDLE,
		STOPPED,
		BUFFERING,
		PLAYING
	}

	/**
	 * Lets the anonymous ServiceConnection pass the application itself, since this inside it
	 * refers to the connection.
	 */
	public StreamingApplication				app								= this;
	public StreamingServiceMonitor			monitor							= null;
	public boolean							playing							= false;
	public StreamingServiceBinder			streamingServiceBinder 			= null;
	public String							error							= null;
	public String							info							= null;
	public String							appName;
	public PlayerState 						playerState						= PlayerState.IDLE; 
	public long								timeToFillBuffer				= 0;
	public String							metadata						= null;

	//Manage Service
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// The cast holds because the service's onBind returns one of its binder objects.
			streamingServiceBinder = (StreamingServiceBinder) rawBinder;
			streamingServiceBinder.setListener(app);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Called only when the connection is lost, not on a deliberate unbind.
			streamingServiceBinder.setListener(null);
			streamingServiceBinder = null;
		}
	};
	
	//Initialisation
	public void init()
	{
		//Check Binder Not Assigned
		if (streamingServiceBinder == null)
			getApplicationContext().bindService(new Intent(this, StreamingService.class), serviceConnection, Context.BIND_AUTO_CREATE);

		//Create Monitor
		monitor = new StreamingServiceMonitor(this);
	}
	
	public boolean isPlaying()
	{
		// False whenever no binder is connected.
		return (streamingServiceBinder != null) && (streamingServiceBinder.isPlaying ());
	}
	
	public void clean() {
		Log.e(TAG, "clean ()");
		if (streamingServiceBinder != null) {
			streamingServiceBinder.clean ();
			// Cleared here because unbinding does not call onServiceDisconnected.
			streamingServiceBinder = null;
			unbindService(serviceConnection);
		}
		timeToFillBuffer = 0;
	}

	public String getError () {
		// Each error is returned once; a second call gives null until the service reports another.
		String newError = this.error;
		this.error = null;
		return newError;
	}
	
	public PlayerState getPlayerState() {
		return playerState;
	}

	public String getInfo () {
		return this.info;
	}
	
	public long getTimeToFillBuffer () {
		return this.timeToFillBuffer;
	}

	public long getBufferTime () {
		// Zero when not connected.
		return (streamingServiceBinder != null)? streamingServiceBinder.getBufferTime() : 0L;
	}

	public String getMetadata() {
		return this.metadata;
	}

	//Service Listener
	@Override
	public void setState(PlayerState state)
	{
		playerState = state;
	}
	
	@Override
	public void setError(String error)
	{
		this.error = error;
	}

	@Override
	public void setTimeToFillBuffer(long timeToFillBuffer)
	{
		this.timeToFillBuffer = timeToFillBuffer;
	}
	
	@Override
	public void setMetadata(String metadata)
	{
		this.metadata = metadata;
	}
}
