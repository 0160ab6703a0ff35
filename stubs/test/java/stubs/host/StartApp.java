/*
 * The start of the app on this machine (not app code, not a test): `mvn test -Dtest=StartApp`.
 * Starts the stand-in listen server on the port the default config names, does the host's part
 * (StreamingService bound, natives replaced), launches the launcher activity, runs the device,
 * answers the location dialog with Skip as a user would, then prints what the screen shows and
 * saves a screenshot (target/screenshot.png, or -Dscreenshot=FILE). -Drun.seconds=N runs longer.
 */
package stubs.host;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.bratebex.bratebex90s.Absolute90sIntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.server.ListenServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		ListenServer server = new ListenServer();
		server.start(8090);
		try {
			Host.registerStreamingService();
			Device device = new Device();
			device.launch(Absolute90sIntroActivity.class);
			long seconds = Long.getLong("run.seconds", 8);
			long end = System.currentTimeMillis() + seconds * 1000;
			while (System.currentTimeMillis() < end) {
				device.run(500);
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog instanceof AlertDialog && dialog.isShowing()
						&& "Skip".contentEquals(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
					System.out.println("Location dialog shown: Skip");
					System.out.println(device.describe());
					((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
			}
			System.out.println(device.describe());
			File shot = new File(System.getProperty("screenshot", "target/screenshot.png"));
			device.screenshot(shot);
			System.out.println("Screenshot: " + shot.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}
