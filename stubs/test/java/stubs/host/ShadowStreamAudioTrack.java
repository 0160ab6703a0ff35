/*
 * Host stand-in (not app code) for the device's audio output: Robolectric's AudioTrack takes the
 * PCM that is written but never reports playback progress. This one plays the frames written at
 * the track's sample rate on a clock thread of its own (stalling when they run out, as an underrun
 * does) and delivers the periodic position notification every period played, as the device's
 * callback thread does, until the track is paused, stopped or released.
 */
package stubs.host;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

@Implements(AudioTrack.class)
public class ShadowStreamAudioTrack extends ShadowAudioTrack {
	@RealObject
	private AudioTrack track;
	private volatile AudioTrack.OnPlaybackPositionUpdateListener listener;
	private volatile int periodFrames;
	private final AtomicLong framesWritten = new AtomicLong();
	private volatile Thread clock;

	@Implementation
	protected void setPlaybackPositionUpdateListener(AudioTrack.OnPlaybackPositionUpdateListener listener) {
		this.listener = listener;
	}

	@Implementation
	protected int setPositionNotificationPeriod(int periodInFrames) {
		periodFrames = periodInFrames;
		return AudioTrack.SUCCESS;
	}

	@Override
	@Implementation
	protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
		int written = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
		int frameSize = track.getChannelCount() * (format == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
		framesWritten.addAndGet(Math.max(written, 0) / frameSize);
		return written;
	}

	@Override
	@Implementation
	protected void play() {
		super.play();
		Thread t = new Thread(new Runnable() {
			public void run() {
				double played = 0;
				long next = 0, last = System.nanoTime();
				while (clock == Thread.currentThread()) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
					long now = System.nanoTime();
					played = Math.min(framesWritten.get(), played + (now - last) * (double) track.getSampleRate() / 1e9);
					last = now;
					if (next == 0)
						next = periodFrames;
					while (next > 0 && played >= next && listener != null && clock == Thread.currentThread()) {
						listener.onPeriodicNotification(track);
						next += periodFrames;
					}
				}
			}
		}, "audio-track-standin");
		t.setDaemon(true);
		clock = t;
		t.start();
	}

	@Implementation
	protected void native_pause() {
		clock = null;
	}

	@Implementation
	protected void native_stop() {
		clock = null;
	}

	@Implementation
	protected void native_release() {
		clock = null;
	}
}
