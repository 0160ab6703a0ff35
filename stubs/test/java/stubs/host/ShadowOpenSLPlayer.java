/*
 * Host stand-in (not app code) for OpenSLPlayer's native OpenSL ES library, which Robolectric
 * cannot load: the native calls answer as a device's audio engine would and report the status
 * changes back through OpenSLPlayer.setStatus, as the native side does.
 */
package stubs.host;

import com.renvolia.utilsplayer.OpenSLPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(OpenSLPlayer.class)
public class ShadowOpenSLPlayer {
	@RealObject
	private OpenSLPlayer player;
	private boolean engine;
	private String uri;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected boolean initializeOpenSL() {
		engine = true;
		return true;
	}

	@Implementation
	protected void cleanupOpenSL() {
		engine = false;
		uri = null;
	}

	@Implementation
	protected boolean createUriAudioPlayer(String uri) {
		this.uri = engine ? uri : null;
		return this.uri != null;
	}

	@Implementation
	protected boolean startUriAudioPlayer() {
		if (uri == null) {
			player.setStatus(OpenSLPlayer.OPENSL_PLAYER_STATUS_ERROR);
			return false;
		}
		player.setStatus(OpenSLPlayer.OPENSL_PLAYER_STATUS_BUFFERING);
		player.setStatus(OpenSLPlayer.OPENSL_PLAYER_STATUS_PLAYING);
		return true;
	}

	@Implementation
	protected boolean pauseUriAudioPlayer() {
		return stopUriAudioPlayer();
	}

	@Implementation
	protected boolean stopUriAudioPlayer() {
		if (uri == null)
			return false;
		player.setStatus(OpenSLPlayer.OPENSL_PLAYER_STATUS_STOPPED);
		return true;
	}
}
