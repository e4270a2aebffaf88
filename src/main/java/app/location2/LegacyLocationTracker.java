/*
 * Feeds position fixes to the base LocationTracker through the platform LocationManager.
 * startUpdates drops any earlier listener, then registers one listener with the network, GPS and
 * best fine-accuracy providers. Each fix is dispatched on the main thread with its mock-provider
 * flag, and stopUpdates unregisters the listener.
 */
package app.location2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.location.LocationTracker;
import util.MainThreadRunner;

/**
 * Detects device location changes through the platform {@link LocationManager}.
 */
@Deprecated
@SuppressLint("MissingPermission")
public final class LegacyLocationTracker extends LocationTracker {
	public LocationManager locationManager;
	public LocationListener locationListener;

	@Override
	public void startUpdates() {
		allowMockLocation = false;

		// The manager is fetched only on the first call; later calls remove the previous listener
		// first, so an old registration is not left behind.
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		} else if (locationListener != null) {
			// Just stop the listener
			locationManager.removeUpdates(locationListener);
			locationListener = null;
		}
		locationListener = new LocationListener() {

			// Posts through MainThreadRunner before dispatching, passing
			// Location.isFromMockProvider as the mocked flag.
			public void onLocationChanged(final Location location) {
				MainThreadRunner.post(new Runnable() {
					@Override
					public void run() {
						dispatchLocation(
								location, 
								location.isFromMockProvider());
					}
				});
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};

		// Requests an update every 5000 ms with a 0 m minimum distance, so only the interval
		// throttles fixes.
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0,
					locationListener, Looper.getMainLooper());
		}

		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0,
					locationListener, Looper.getMainLooper());
		}

		Criteria cri = new Criteria();
		cri.setAccuracy(Criteria.ACCURACY_FINE);
		// The true argument limits the choice to enabled providers; a null or empty name skips
		// this request.
		String provider = locationManager.getBestProvider(cri, true);
		if ((provider != null) && (provider.length() > 0)) {
			locationManager.requestLocationUpdates(provider, 5000, 0, locationListener,
					Looper.getMainLooper());
		}

		notifyUnavailable();
	}

	/**
	 * Stops listening for device location changes.
	 */
	@Override
	public void stopUpdates() {
		// The field stays set, so the next startUpdates removes this listener again before
		// replacing it.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}
}
