/*
 * Covers start-up from the intro screen. With a local server running, the intro shows the version
 * and launch makes an init request that leaves userId at -1. With no server, the start-up loop
 * must end on the fatal network error dialog, clicking through any Skip prompt on the way.
 */
package com.bratebex.absolutelistenbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.bratebex.bratebex90s.Absolute90sIntroActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Device;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null)
			run.stop();
	}

	@Test
	public void launcherShowsVersionThenSignInPanel() throws Exception {
		run = AppRun.start();
		run.device.launch(Absolute90sIntroActivity.class);
		assertEquals("v1.0", ((TextView) run.device.current().findViewById(R.id.txtVersion)).getText().toString());
		run.launch();
		assertTrue(run.server.requests().stream().anyMatch(p -> p.contains("init/")));
		// -1 is the userId expected when no account is stored before launch.
		assertEquals(-1, AppRun.app().initFeed.userId);
	}

	@Test
	public void withNoServerStartUpEndsInFatalNetworkDialog() {
		Host.registerStreamingService();
		Device device = new Device();
		device.launch(Absolute90sIntroActivity.class);
		assertTrue(device.runUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// A dialog offering Skip is dismissed through its positive button, so start-up can
			// carry on to the final failure dialog.
			if (d != null && d.isShowing() && "Skip".contentEquals(d.getButton(AlertDialog.BUTTON_POSITIVE).getText()))
				d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			return d != null && d.isShowing() && device.current().getString(R.string.fatal_network_error_title_text)
					.contentEquals(org.robolectric.Shadows.shadowOf(d).getTitle());
		}, 60000));
	}
}
