/*
 * Plays audio that native code decodes, using a worker thread that writes each decoded frame to a
 * streaming AudioTrack, while a Handler-driven state machine reports STOPPED, BUFFERING, PLAYING
 * and STOPPING to a callback. start() sets BUFFERING, launches the worker and arms a timeout. The
 * track's half-second position notices post a playing notice, which sets PLAYING and re-arms the
 * timeout for one second, so when notices cease the player falls back to BUFFERING, and a second
 * expiry while buffering calls stop(). stop() clears the running flag and aborts native calls. The
 * worker then closes the native side, releases the track and posts the STOPPED notice.
 */
package com.renvolia.utilsplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

public class FFMpegPlayer implements AudioTrack.OnPlaybackPositionUpdateListener {
	public interface StatusCallback {
		void onStatusChange(int newStatus);
	}

	private static final String TAG = "FFMpegPlayer";

	/**
	 * STOPPING lasts from stop() until the worker finishes its teardown and its posted stopped
	 * notice runs.
	 */
	public static int FFMPEG_PLAYER_STATUS_STOPPED   = 0;
	public static int FFMPEG_PLAYER_STATUS_BUFFERING = 1;
	public static int FFMPEG_PLAYER_STATUS_PLAYING   = 2;
	public static int FFMPEG_PLAYER_STATUS_STOPPING  = 3;

	private int            status         = FFMPEG_PLAYER_STATUS_STOPPED;
	private StatusCallback callback       = null;
	private String         uri            = null;
	/**
	 * Milliseconds, as passed to postDelayed.
	 */
	private int            bufferingTimeout = 20000; // 20 seconds
	/**
	 * AudioTrack buffer size in bytes, raised in initAudio to the platform minimum when smaller;
	 * audioFrameBuffer below is sized once from the initial value, so later changes affect only
	 * the track.
	 */
	private int            bufferSize     = 200000;
	private byte[]         audioFrameBuffer = new byte[bufferSize];
	private AudioTrack     audioTrack     = null;
	/**
	 * Volatile because stop() writes it on the handler thread while the worker loop reads it.
	 */
	private volatile boolean audioRunning = false;
	private Thread         audioProcessingThread = null;

	/**
	 * Bound to the looper of the thread that constructs the player, so every posted notice, status
	 * change and callback runs on that thread.
	 */
	private Handler        handler        = new Handler();

	/**
	 * Watchdog: while PLAYING, an expiry means no periodic notice re-armed it within a second, so
	 * it switches to BUFFERING and waits bufferingTimeout; still BUFFERING then ends playback.
	 * Example with 20000: notices stop at t, BUFFERING at t+1s, stop() at t+21s.
	 */
	private Runnable audioTimeoutNotif = new Runnable() {
		public void run() {
			if (status == FFMPEG_PLAYER_STATUS_BUFFERING) {
				stop();
			} else if (status == FFMPEG_PLAYER_STATUS_PLAYING) {
				setStatus(FFMPEG_PLAYER_STATUS_BUFFERING);
				handler.removeCallbacks(audioTimeoutNotif);
				handler.postDelayed(audioTimeoutNotif, bufferingTimeout);
			}
		}
	};

	private Runnable audioPlayingNotif = new Runnable() {
		public void run() {
			// Ignored once stopping or stopped, so a notice queued before stop() cannot switch the
			// player back to PLAYING.
			if ( (status != FFMPEG_PLAYER_STATUS_STOPPED) && (status != FFMPEG_PLAYER_STATUS_STOPPING) ) {
				setStatus(FFMPEG_PLAYER_STATUS_PLAYING);
				handler.removeCallbacks(audioTimeoutNotif);
				handler.postDelayed(audioTimeoutNotif, 1000);
			}
		}
	};

	/**
	 * Completes a stop that stop() began, or reports a worker that ended on its own (audio init
	 * failed or the decoder ended the stream) as STOPPED.
	 */
	private Runnable audioStoppedNotif = new Runnable() {
		public void run() {
			setStatus(FFMPEG_PLAYER_STATUS_STOPPED);
		}
	};

	private Runnable audioProcessingTask = new Runnable() {
		public void run() {
			Log.i(TAG, "entering run()");

			if (initAudio()) {
				audioTrack.play();
				while (audioRunning) {
					// A positive result is the byte count to play from audioFrameBuffer, zero just
					// loops again, and a negative result ends the loop as a failure.
					int len = nativeDecodeFrameFromFile();
					if (len>0) {
						// In streaming mode this write blocks until the data is queued; a short
						// write is only logged.
						if (audioTrack.write(audioFrameBuffer, 0, len) != len) {
							Log.e(TAG, "audioTrack.write(): some data not written");
						}
					} else if (len<0) {
						Log.e(TAG, "nativeDecodeFrameFromFile() failed - aborting...");
						audioRunning = false;
					}
				}
				// Teardown runs on the worker after the loop, whether stop() or a decode failure
				// ended it; the timeout is removed so the watchdog cannot call stop() afterwards.
				nativeClose();
				audioTrack.flush();
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
				audioProcessingThread = null;
				handler.removeCallbacks(audioTimeoutNotif);
				handler.post(audioStoppedNotif);

				Log.i(TAG, "leaving run()");
			} else {
				// initAudio has already closed the native side and created no track, so only the
				// status needs reporting.
				audioProcessingThread = null;
				handler.removeCallbacks(audioTimeoutNotif);
				handler.post(audioStoppedNotif);

				Log.i(TAG, "failed to initialize audio - leaving run()");
			}
		}
	};

	public FFMpegPlayer()
	{
	}

	public void setStatusCallback(StatusCallback theCallback)
	{
		callback = theCallback;
	}

     public int getStatus() {
    	 return status;
     }

     private void setStatus(int newStatus)
     {
    	 // Repeating the current status neither logs nor calls the callback.
    	 if (status != newStatus) {
    		 Log.i(TAG, "status: " + newStatus);

    		 status = newStatus;
		
    		 if (callback != null)
    			 callback.onStatusChange(newStatus);
    	 }
     }

     /**
      * Each failure step closes the native side before returning false, leaving audioTrack null;
      * only full success creates the track and registers this player for position notices.
      */
     private boolean initAudio() {
    	 boolean initSucceeded = true;

    	 if (nativeOpenFromFile(uri) != 0) {
    		 nativeClose(); // just in case...
			 Log.i(TAG, "nativeOpenFromFile() failed");
    		 initSucceeded = false;
    	 } else if (nativeOpenAudio(audioFrameBuffer) != 0) {
    		 nativeClose();
    		 Log.i(TAG, "nativeOpenAudio() failed");
    		 initSucceeded = false;
    	 } else {
    		 // init audio output
    		 int sampleRate = getAudioSampleRate();
    		 int sampleFormat = getAudioSampleFormat();
    		 int numChannels = getAudioNumChannels();

    		 final int sampleFormat_8bit = 0;
    		 final int sampleFormat_16bit = 1;

    		 // Only native format codes 0 and 1 are accepted; anything else fails initialisation.
    		 if ( (sampleFormat!=sampleFormat_8bit) && (sampleFormat!=sampleFormat_16bit) ) {
    			 nativeClose();
    			 Log.i(TAG, "invalid sample format: " + sampleFormat);
    			 initSucceeded = false;
    		 } else {
    			 // use the sample rate always and number of channels relyng on android doing any necessary resampling/remixing
    			 int channelConfig = (numChannels==1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    			 int sampleEncoding = (sampleFormat==sampleFormat_8bit) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
    			 
    			 // Example: a 200000-byte request against a 400000-byte minimum becomes 400000 and
    			 // stays so for later starts.
    			 int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, sampleEncoding);
    			 if (bufferSize < minBufferSize) {
    				 Log.i(TAG, "increasing requested bufferSize " + bufferSize + " to match the minimum buffer size " + minBufferSize);
    				 bufferSize = minBufferSize;
    			 }
    			 audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
    					 sampleRate,
    					 channelConfig,
    					 sampleEncoding,
    					 bufferSize,
    					 AudioTrack.MODE_STREAM);
    			 
    			 // use 0.5 seconds (sampleRate/2) as the update period
    			 audioTrack.setPositionNotificationPeriod(sampleRate/2);
    			 audioTrack.setPlaybackPositionUpdateListener(this);
    		 }
    	 }
    	 return initSucceeded;
     }

     // public interface
     public void setDataSource(String theUri) {
    	 // Read by initAudio on the worker, so it takes effect at the next start().
    	 uri = theUri;
     }

     public void setBufferSize(int theBufferSize) {
    	 bufferSize = theBufferSize;
     }

     public void setBufferingTimeout(int timeout) {
    	 bufferingTimeout = timeout;
     }

     /**
      * Returns false unless fully STOPPED, so a player still STOPPING cannot restart until the
      * worker's stopped notice has run.
      */
     public boolean start() {
    	 boolean startSucceeded;
    	 if (status != FFMPEG_PLAYER_STATUS_STOPPED) {
    		 startSucceeded = false;
    	 } else {
    		 startSucceeded = true;

    		 setStatus(FFMPEG_PLAYER_STATUS_BUFFERING);

    		 // Set before the worker starts, so a stop() that comes before the worker runs is kept.
    		 audioRunning = true;
    		 audioProcessingThread = new Thread(audioProcessingTask);
    		 audioProcessingThread.start();

    		 handler.removeCallbacks(audioTimeoutNotif);
    		 handler.postDelayed(audioTimeoutNotif, bufferingTimeout);
    	 }
    	 return startSucceeded;
     }

     public void stop() {
    	 // Only requests the stop; STOPPED is set later by the worker's posted notice, and repeat
    	 // calls do nothing.
    	 if ( (status != FFMPEG_PLAYER_STATUS_STOPPED) && (status != FFMPEG_PLAYER_STATUS_STOPPING) ) {
    		 setStatus(FFMPEG_PLAYER_STATUS_STOPPING);
    		 handler.removeCallbacks(audioTimeoutNotif);
    		 audioRunning = false;
    		 // prevent overflows or any other nativecalls from blocking
    		 nativeAbort();
    	 }
     }
     
	@Override
	public void onMarkerReached(AudioTrack track) {
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {
		// handler.post() is used to be notified in the UI thread
		handler.post(audioPlayingNotif);
	}

	private native void nativeAbort();
	private native void nativeClose();

	private native int nativeOpenFromFile(String uri);
	private native int nativeDecodeFrameFromFile();

	private native int nativeOpenAudio(byte[] buffer);
	private native int getAudioSampleRate();
	private native int getAudioSampleFormat();
	private native int getAudioNumChannels();
	private native void nativeCloseAudio();
}
