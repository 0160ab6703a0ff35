/*
 * Host stand-in (not app code) for the device's media player: Robolectric's MediaPlayer plays
 * nothing. This one reads the http:// data source it is given (the socket binder's local relay):
 * prepareAsync connects, reads the reply header and just over 8 KB of audio, then reports prepared;
 * started, it consumes the audio; the end of the stream completes it, a failed connection reports
 * an error.
 */
package stubs.host;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowStreamMediaPlayer extends ShadowMediaPlayer {
	private final Handler main = new Handler(Looper.getMainLooper());
	private String dataSource;
	private volatile StreamSource source;
	private volatile boolean playing;
	private volatile long bytesPlayed;

	@Override
	@Implementation
	protected void setDataSource(String path) {
		dataSource = path;
		setState(State.INITIALIZED);
	}

	@Override
	@Implementation
	protected void prepareAsync() {
		setState(State.PREPARING);
		final String uri = dataSource;
		Thread reader = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					source = new StreamSource(uri);
					// prepared once audio past the relay's first 8 KB write arrives, as a device player
					// buffers before it plays (so the binder has counted that write when told)
					for (int got = 0, len; got <= 8192; got += len)
						if ((len = source.read(buffer, 0, buffer.length)) == -1)
							throw new java.io.IOException("no audio");
				} catch (Exception e) {
					main.post(new Runnable() {
						public void run() {
							setState(State.ERROR);
							invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
						}
					});
					return;
				}
				main.post(new Runnable() {
					public void run() {
						if (getState() == State.PREPARING) {
							setState(State.PREPARED);
							invokePreparedListener();
						}
					}
				});
				int len;
				while ((len = source.read(buffer, 0, buffer.length)) != -1)
					if (playing)
						bytesPlayed += len;
				main.post(new Runnable() {
					public void run() {
						if (playing) {
							playing = false;
							setState(State.PLAYBACK_COMPLETED);
							invokeCompletionListener();
						}
					}
				});
			}
		}, "media-player-standin");
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	@Implementation
	protected void start() {
		playing = true;
		setState(State.STARTED);
	}

	@Override
	@Implementation
	protected boolean isPlaying() {
		return playing;
	}

	@Override
	@Implementation
	protected void _stop() {
		playing = false;
		close();
		setState(State.STOPPED);
	}

	@Override
	@Implementation
	protected void _reset() {
		playing = false;
		close();
		super._reset();
	}

	@Override
	@Implementation
	protected void _release() {
		playing = false;
		close();
		super._release();
	}

	private void close() {
		if (source != null)
			source.close();
	}

	/** Bytes of audio consumed while started. */
	public long getBytesPlayed() {
		return bytesPlayed;
	}
}
