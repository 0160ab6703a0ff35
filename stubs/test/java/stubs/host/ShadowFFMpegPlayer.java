/*
 * Host stand-in (not app code) for FFMpegPlayer's native FFmpeg library, which Robolectric cannot
 * load: Java versions of its native methods. The "decoder" opens the data source it is given (the
 * binder's local relay) and hands the stream's bytes on as 16-bit mono PCM at 8 kHz.
 */
package stubs.host;

import com.renvolia.utilsplayer.FFMpegPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FFMpegPlayer.class)
public class ShadowFFMpegPlayer {
	public static final int SAMPLE_RATE = 8000;

	private volatile StreamSource source;
	private byte[] frameBuffer;
	private volatile boolean aborted;

	@Implementation
	protected int nativeOpenFromFile(String uri) {
		aborted = false;
		try {
			source = new StreamSource(uri);
			return source.header.startsWith("HTTP/1.1 200") || source.header.startsWith("HTTP/1.0 200") ? 0 : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	@Implementation
	protected int nativeOpenAudio(byte[] buffer) {
		frameBuffer = buffer;
		return source == null ? -1 : 0;
	}

	@Implementation
	protected int nativeDecodeFrameFromFile() {
		StreamSource s = source;
		if (aborted || s == null)
			return -1;
		// whole 16-bit samples only
		int len = s.read(frameBuffer, 0, Math.min(frameBuffer.length, 4096) & ~1);
		return len < 0 ? -1 : len;
	}

	@Implementation
	protected int getAudioSampleRate() {
		return SAMPLE_RATE;
	}

	@Implementation
	protected int getAudioSampleFormat() {
		return 1; // 16 bit
	}

	@Implementation
	protected int getAudioNumChannels() {
		return 1;
	}

	@Implementation
	protected void nativeAbort() {
		aborted = true;
		if (source != null)
			source.close();
	}

	@Implementation
	protected void nativeClose() {
		if (source != null)
			source.close();
		source = null;
	}

	@Implementation
	protected void nativeCloseAudio() {
		frameBuffer = null;
	}
}
