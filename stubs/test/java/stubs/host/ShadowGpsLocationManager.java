/*
 * Host stand-in (not app code) for the device's location service: Robolectric's LocationManager
 * refuses GpsStatus listeners on every SDK above 30, whatever the app targets. A device keeps them
 * for an app that targets SDK 30 or less, as this one does; this one keeps them too.
 */
package stubs.host;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
	private final List<GpsStatus.Listener> listeners = new ArrayList<>();

	@Override
	@Implementation
	protected synchronized boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return listeners.add(listener);
	}

	@Override
	@Implementation
	protected synchronized void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}

	@Override
	public synchronized List<GpsStatus.Listener> getGpsStatusListeners() {
		return new ArrayList<>(listeners);
	}
}
