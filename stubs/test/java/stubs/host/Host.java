/*
 * Host stand-in (not app code): the part of the device that Robolectric does not serve. Binding
 * to StreamingService: Robolectric answers bindService with a null binder unless the service's
 * binder is registered first, so the host builds the service and registers what onBind hands out.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.renvolia.utilsplayer.StreamingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Host {
	private Host() {
	}

	/** Creates StreamingService and registers its binder (as StreamingService.useFFMPEG chooses) for bindService. */
	public static StreamingService registerStreamingService() {
		Application app = RuntimeEnvironment.getApplication();
		StreamingService service = Robolectric.buildService(StreamingService.class).create().get();
		Intent intent = new Intent(app, StreamingService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, StreamingService.class), service.onBind(intent));
		// as on a device, unbinding does not report a disconnect to the app's connection
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		return service;
	}
}
