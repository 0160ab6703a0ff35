/*
 * Host stand-in (not app code) for FFMpegPlayer's native FFmpeg library, which Robolectric cannot
 * load: Java versions of its native methods. The "decoder" opens the data source it is given (the
 * binder's local relay) and decodes the MPEG-1 Layer III frames at 44.1 kHz that the stand-in
 * stream sends (silent ones) into 16-bit mono PCM: 1152 samples a frame, so playback keeps time
 * with the stream.
 */
package stubs.host;

import com.renvolia.utilsplayer.FFMpegPlayer;

import java.io.IOException;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FFMpegPlayer.class)
public class ShadowFFMpegPlayer {
	public static final int SAMPLE_RATE = 44100;
	private static final int SAMPLES_PER_FRAME = 1152;
	private static final int[] KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

	private volatile StreamSource source;
	private byte[] frameBuffer;
	private volatile boolean aborted;
	private volatile Socket opening;

	@Implementation
	protected int nativeOpenFromFile(String uri) {
		// an abort (stop) before or during the open makes it fail, as the native interrupt callback does
		Socket socket = new Socket();
		opening = socket;
		try {
			if (aborted)
				return -1;
			source = new StreamSource(uri, socket);
			return source.header.startsWith("HTTP/1.1 200") || source.header.startsWith("HTTP/1.0 200") ? 0 : -1;
		} catch (Exception e) {
			return -1;
		} finally {
			opening = null;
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
		byte[] header = new byte[4];
		if (!readFully(s, header, 0, 4))
			return -1;
		// find the next frame header: MPEG-1 Layer III, a bit rate, 44.1 kHz
		while ((header[0] & 0xFF) != 0xFF || (header[1] & 0xFE) != 0xFA || ((header[2] >> 4) & 15) == 0 || ((header[2] >> 4) & 15) == 15
				|| (header[2] & 0x0C) != 0) {
			System.arraycopy(header, 1, header, 0, 3);
			if (!readFully(s, header, 3, 1))
				return -1;
		}
		int length = 144000 * KBPS[(header[2] >> 4) & 15] / 44100 + ((header[2] >> 1) & 1);
		if (!readFully(s, new byte[length - 4], 0, length - 4))
			return -1;
		int len = Math.min(SAMPLES_PER_FRAME * 2, frameBuffer.length);
		java.util.Arrays.fill(frameBuffer, 0, len, (byte) 0);
		return len;
	}

	private static boolean readFully(StreamSource s, byte[] b, int off, int len) {
		while (len > 0) {
			int n = s.read(b, off, len);
			if (n < 0)
				return false;
			off += n;
			len -= n;
		}
		return true;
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
		Socket socket = opening;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		if (source != null)
			source.close();
	}

	@Implementation
	protected void nativeClose() {
		if (source != null)
			source.close();
		source = null;
		aborted = false;
	}

	@Implementation
	protected void nativeCloseAudio() {
		frameBuffer = null;
	}
}
