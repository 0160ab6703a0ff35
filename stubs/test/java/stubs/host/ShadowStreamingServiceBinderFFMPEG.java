/*
 * Host stand-in (not app code): the binder's static block loads the FFmpeg native libraries,
 * which do not exist here; ShadowFFMpegPlayer stands in for them, so loading is skipped.
 */
package stubs.host;

import com.renvolia.utilsplayer.StreamingServiceBinderFFMPEG;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(StreamingServiceBinderFFMPEG.class)
public class ShadowStreamingServiceBinderFFMPEG {
	@Implementation
	protected static void __staticInitializer__() {
	}
}
