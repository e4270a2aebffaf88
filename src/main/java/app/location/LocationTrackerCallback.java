/*
 * Notifications that a LocationTracker posts: fixes as strings, disabled providers, errors with
 * the request flag, and stops.
 */
package app.location;

import error.ReaderException;

public interface LocationTrackerCallback {
    void onLocation(final String latitude, final String longitude, final String altitude);

    void onProviderDisabled();

    void onError(final ReaderException error, final boolean requestFlag);

    void onStopped();
}
