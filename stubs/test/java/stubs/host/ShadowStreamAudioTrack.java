/*
 * Host stand-in (not app code) for the device's audio output: Robolectric's AudioTrack takes the
 * PCM that is written but never reports playback progress. This one counts the frames written and
 * delivers the periodic position notification every period, as the device's callback thread does.
 */
package stubs.host;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowStreamAudioTrack extends ShadowAudioTrack {
	@RealObject
	private AudioTrack track;
	private AudioTrack.OnPlaybackPositionUpdateListener listener;
	private int periodFrames;
	private long framesSincePeriod;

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
		framesSincePeriod += Math.max(written, 0) / frameSize;
		while (listener != null && periodFrames > 0 && framesSincePeriod >= periodFrames) {
			framesSincePeriod -= periodFrames;
			listener.onPeriodicNotification(track);
		}
		return written;
	}
}
