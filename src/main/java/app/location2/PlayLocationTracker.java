/*
 * Feeds position fixes to the base LocationTracker through the Play services fused location
 * client. A GoogleApiClient is built and connected at construction. startUpdates checks Play
 * services availability and defers itself until the client is connected; it then posts a
 * high-accuracy request and callback registration to the main thread. Fixes pass through
 * handleLocation, which works out a mocked flag before dispatching. The boolean fields carry state
 * between these calls and the connection callbacks.
 */
package app.location2;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import app.location.LocationTracker;
import util.ConnectivityChecker;
import util.MainThreadRunner;

public final class PlayLocationTracker extends LocationTracker {
	public GoogleApiClient apiClient;
	public boolean playServicesPending, connectPending;
	public FusedLocationProviderClient fusedClient;
	public LocationRequest locationRequest;
	public LocationCallback locationCallback;
	public boolean locationAvailable;

	public PlayLocationTracker() {
		// builds client when this constructor is called
		buildAndConnectClient();
	}

	public final void buildAndConnectClient() {
			apiClient = new GoogleApiClient.Builder(context)
					.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
						@Override
						public void onConnected(Bundle connectionHint) {
							fusedClient = LocationServices.getFusedLocationProviderClient(context);

							// post back to main
							MainThreadRunner.post(new Runnable() {
								@Override
								public void run() {
									// connectPending is set only when startUpdates found the
									// client disconnected. Here it is cleared and the deferred
									// startUpdates call is repeated now that the client is
									// connected.
									if (connectPending) {
										connectPending = false;

										fusedClient = LocationServices.getFusedLocationProviderClient(context);

										startUpdates();
									}
								}
							});
						}

						@Override
						public void onConnectionSuspended(int cause) {
							MainThreadRunner.post(new Runnable() {
								@Override
								public void run() {
									// Clears any deferred start, so a later onConnected does not
									// restart updates on its own.
									connectPending = false;
									reportError(
											"9954", 
											null);
								}
							});
						}
					})
					.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
						@Override
						public void onConnectionFailed(ConnectionResult result) {
							MainThreadRunner.post(new Runnable() {
								@Override
								public void run() {
									connectPending = false;
									reportError(
											"9954", 
											null);
								}
							});
						}
					})
					.addApi(LocationServices.API).build();

			apiClient.connect();
			// Resets state for a fresh client: no deferred start and no availability report yet.
			// playServicesPending is set true so the next startUpdates runs the availability
			// check.
			connectPending = false;
			locationAvailable = false;
			playServicesPending = true;
	}

	public void handleLocation(Location location) {
		// post to main thread
		final Location l = location;
		MainThreadRunner.post(new Runnable() {
			@Override
			public void run() {
				// A mockLocation extra set to true counts as mocked; otherwise the flag falls back
				// to Location.isFromMockProvider, so either source marks the fix as mocked.
				boolean mocked = false;
				Bundle bundle = l.getExtras();
				if (bundle != null) {
					mocked = bundle.getBoolean("mockLocation", false);
				}

				if (!mocked) {
					mocked = l.isFromMockProvider();
				}

				dispatchLocation(l, mocked);
			}
		});
	}

	/**
	 * Starts listening for device location changes.
	 */
	@Override
	@SuppressLint("MissingPermission")
	public void startUpdates() {
		allowMockLocation = false;

		// while the check is pending, its result is kept and a true result stops here
		if (this.playServicesPending
				&& (this.playServicesPending = ConnectivityChecker.checkAvailable(context, false, null))) {
			reportError("9952", null);
			return;
		}

		if ((apiClient == null) || (!apiClient.isConnected())) {
			// The request is deferred: onConnected sees connectPending and calls startUpdates
			// again once the connection is up.
			this.connectPending = true;
			apiClient.connect();
			return;
		}

		// locationAvailable is set by onLocationAvailability and cleared by buildAndConnectClient
		// and by the removal that stopUpdates posts.
		if (locationAvailable) {
			notifyUnavailable();
			return;
		}

		// stop the current update first
		if (locationRequest != null) {
			stopUpdates();
			locationRequest = null;
		}

		// Targets one update every 5000 ms, accepts them as often as every 4000 ms, and asks for
		// high accuracy.
		locationRequest = new LocationRequest.Builder(5000)
				.setMinUpdateIntervalMillis(4000)
				.setPriority(Priority.PRIORITY_HIGH_ACCURACY)
				.build();

		// execute in the main thread
		MainThreadRunner.post(new Runnable() {
			@Override
			public void run() {
				locationCallback = new LocationCallback() {
					@Override
					public void onLocationAvailability(LocationAvailability locationAvailability) {
						// Set on any availability report, available or not; an unavailable report
						// also raises the error code shown.
						locationAvailable = true;
						if (!locationAvailability.isLocationAvailable()) {
							reportError(
									"9954", 
									null);
						}
					}

					@Override
					public void onLocationResult(LocationResult result) {
						// getLastLocation gives the newest fix of the batch; handleLocation posts
						// it on to dispatchLocation.
						Location location = result.getLastLocation();
						handleLocation(location);
					}
				};

				fusedClient.requestLocationUpdates(
						locationRequest, 
						locationCallback, 
						Looper.getMainLooper());
				notifyUnavailable();
			}
		});
	}

	/**
	 * Stop listening for device location changes.
	 */
	@Override
	public void stopUpdates() {
		// Does nothing unless the client is connected and a request is in place; the removal is
		// posted to the main thread like the registration.
		if ((apiClient != null) && apiClient.isConnected() && (locationRequest != null)) {
			MainThreadRunner.post(new Runnable() {
				@Override
				public void run() {
					fusedClient.removeLocationUpdates(locationCallback);
					locationAvailable = false;
				}
			});
		}
	}
}
