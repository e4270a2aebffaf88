/*
 * Emits one simulated position, chosen by carrier mcc, to the base LocationTracker after a 5000 ms
 * timer, marked as not mocked; stopUpdates cancels a timer that is still pending.
 */
package app.location2;

import android.location.Location;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Consumer;
import app.location.LocationTracker;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public final class TimedLocationTracker extends LocationTracker {
	public Disposable disposable;
	public SimulatedLocation selectedLocation;

	public TimedLocationTracker(int carrierMcc) {
		SimulatedLocation[] locations = SimulatedLocation.getAll();
		// Takes the first match in SimulatedLocation.ALL; for example, 392 selects TOKYO, while an
		// mcc that no entry carries falls back to KUALA_LUMPUR.
		for (SimulatedLocation theLocation: locations) {
			if (theLocation.getMcc() == carrierMcc) {
				selectedLocation = theLocation;
				break;
			}
		}

		if (selectedLocation == null) {
			selectedLocation = SimulatedLocation.getDefault();
		}
	}

	@Override
	public void startUpdates() {
		allowMockLocation = false;
		// A call while a timer is still pending does not schedule a second one.
		if (disposable == null || disposable.isDisposed()) {
			disposable = Observable.timer(5000, TimeUnit.MILLISECONDS)
				.map(new Function<Long, Location>() {
						public Location apply(Long t) {
							return selectedLocation;
						}
					})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Location>() {
						public void accept(Location location) {
							dispatchLocation(location, false);
						}
					});
		}

		notifyUnavailable();
	}

	@Override
	public void stopUpdates() {
		if (disposable != null) {
			disposable.dispose();
			disposable = null;
		}
	}
}
