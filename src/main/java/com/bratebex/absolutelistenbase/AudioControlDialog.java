/*
 * Shows a play/stop button and a music-volume seek bar for the app's streaming player. The
 * constructor sets the button and buffering spinner from app.playerState, then applies the saved
 * "volume" setting to STREAM_MUSIC or adopts the stream's current level. Volume keys, seek-bar
 * drags and the constructor all share currentVolume and persist it under "volume", so whichever
 * path runs last decides the stored level. Taps toggle streaming through app, and update refreshes
 * the button when app.monitor reports a PlayerState.
 */
package com.bratebex.absolutelistenbase;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.renvolia.utilsplayer.StreamingApplication;

import java.util.Observable;
import java.util.Observer;

public class AudioControlDialog extends Dialog implements View.OnClickListener, Observer
{
	private static final String TAG = AudioControlDialog.class.getSimpleName();

	public static final int OK = 0;
	public static final int CANCEL = 1;

	// Progress bar for buffering
	private ProgressBar prgBuffering = null;

	// Volume controls
	private AudioManager audioManager = null;
	/**
	 * Used as the seek bar maximum, so each progress step is one stream volume index.
	 */
	private int maxVolume = 0;
	/**
	 * Last known STREAM_MUSIC index; written by the constructor, onKeyUp and the seek-bar
	 * listener, and saved as "volume".
	 */
	private int currentVolume = 0;
	private SeekBar skVolume = null;

	// Play/Stop button
	protected ImageView btnPlayerPlayStop = null;

	private MainApplication app;
	private Context context = null;

	public AudioControlDialog(Context context, int layout, MainApplication app)
	{
		// Let the super initialise the dialog
		super(context);

		this.app = app;
		this.context = context;

		// Remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set the layout
		setContentView(layout);

		// Initialise progress bar
		prgBuffering = (ProgressBar) findViewById(R.id.prgBuffering);

		// Initialise play/stop button handling
		btnPlayerPlayStop = (ImageView) findViewById(R.id.btnPlayerPlayStop);
		btnPlayerPlayStop.setOnClickListener(this);
		// PLAYING shows the pause icon and STOPPED the play icon, both without the spinner.
		if (app.playerState == StreamingApplication.PlayerState.PLAYING)
		{
			btnPlayerPlayStop.setImageResource(R.drawable.abs_audio_control_pause);
			prgBuffering.setVisibility(ImageView.GONE);
		}
		else if (app.playerState == StreamingApplication.PlayerState.STOPPED)
		{
			btnPlayerPlayStop.setImageResource(R.drawable.abs_audio_control_play);
			prgBuffering.setVisibility(View.GONE);
		}
		else
		{
			// Any other state clears the icon and shows the spinner in its place.
			btnPlayerPlayStop.setImageBitmap(null);
			prgBuffering.setVisibility(View.VISIBLE);
		}

		// Initialise volume handling
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = app.settings.getInt("volume");
		// A negative saved value such as -1 counts as unset, so the stream's current level is
		// adopted instead of being overwritten; flags 0 changes the volume without showing the
		// system volume panel.
		if (currentVolume >= 0)
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		else
			currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		skVolume = (SeekBar) findViewById(R.id.skVolume);
		// The layout passed in may lack the seek bar; volume is still applied without it.
		if (skVolume != null)
		{
			skVolume.setOnSeekBarChangeListener(seekBarOnChangeListener);
			skVolume.setMax(maxVolume);
			skVolume.setProgress(currentVolume);
		}
	}

	// Key press
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// The stream's level is read back rather than derived from the key, so the bar and setting
		// follow whatever the stream now holds.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
		{
			if (audioManager != null)
			{
				currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (skVolume != null)
					skVolume.setProgress(currentVolume);
			}

			// If no AudioManager was obtained, the previous currentVolume is saved unchanged.
			app.settings.set("volume", currentVolume);
			app.settings.save();
		}

		return super.onKeyUp(keyCode, event);
	}

	// Play/stop button handler
	public void onPlayStopButtonListener(View v)
	{
		Log.d(TAG, "onPlayStopButtonListener()");

		if (app.isPlaying())
		{
			app.stopStreaming();
			btnPlayerPlayStop.setImageResource(R.drawable.abs_audio_control_play);
		}
		else
		{
			app.startStreaming();
			btnPlayerPlayStop.setImageResource(R.drawable.abs_audio_control_pause);
		}
	}

	// Seekbar listener
	private SeekBar.OnSeekBarChangeListener seekBarOnChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		// Handle stream volume changes
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// setProgress calls from the constructor and onKeyUp also fire this listener with
			// fromUser false; the guard keeps those from setting the stream volume again.
			if (fromUser)
			{
				// Update current volume
				currentVolume = progress;

				// Save current volume
				app.settings.set("volume", currentVolume);
				app.settings.save();

				// Set the stream volume
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar)
		{

		}

		// Ensure volume data is saved
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// Save current volume
			app.settings.set("volume", currentVolume);
			// Saves once more when the drag ends, storing the final level.
			app.settings.save();
		}
	};

	/**
	 * The icon changes at once; update may replace it when the monitor later reports the real
	 * player state.
	 */
	public void onClick(View v)
	{
		Log.d(TAG, "onClick()");

		if (app.isPlaying())
		{
			app.stopStreaming();
			btnPlayerPlayStop.setImageResource(R.drawable.abs_audio_control_play);
		}
		else
		{
			app.startStreaming();
			btnPlayerPlayStop.setImageResource(R.drawable.abs_audio_control_pause);
		}
	}

	/**
	 * Notifications can arrive off the UI thread, so view changes are posted to the button's
	 * message queue.
	 */
	public void update(Observable observable, Object data)
	{
		// Is the observable the monitor?
		if ((observable == app.monitor) && (data.getClass() == StreamingApplication.PlayerState.class))
		{
			// Player state changed
			Log.e(TAG, "Player state changed");

			btnPlayerPlayStop.post(new Runnable()
			{
				public void run()
				{
					// Same three-way state mapping as in the constructor.
					if (app.playerState == StreamingApplication.PlayerState.PLAYING)
					{
						btnPlayerPlayStop.setImageResource(R.drawable.abs_audio_control_pause);
						prgBuffering.setVisibility(View.GONE);
					}
					else if (app.playerState == StreamingApplication.PlayerState.STOPPED)
					{
						btnPlayerPlayStop.setImageResource(R.drawable.abs_audio_control_play);
						prgBuffering.setVisibility(View.GONE);
					}
					else
					{
						btnPlayerPlayStop.setImageBitmap(null);
						prgBuffering.setVisibility(View.VISIBLE);
					}

				}
			});
		}
	}
}
