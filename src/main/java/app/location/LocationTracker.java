/*
 * Keeps one location tracker per provider type in a static map and holds the shared static
 * settings that configure sets and getInstance reuses. start stores the request flag, turns off
 * mock permission and queues requestLocation through MainThreadRunner.execute. requestLocation
 * clears a fix that has expired, then checks the location permission, enabled providers and the
 * mock-location setting, and calls the subclass startUpdates only when every check passes.
 * Subclasses push fixes into dispatchLocation, and each result, error or state change reaches the
 * callback through MainThreadRunner.runOnMainThread.
 */
package app.location;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import app.device.PermissionUtil;
import app.location2.LegacyLocationTracker;
import app.location2.PlayLocationTracker;
import app.location2.TimedLocationTracker;
import util.MainThreadRunner;

import error.ErrorType;
import error.ReaderException;

import java.util.Date;
import java.util.HashMap;

public abstract class LocationTracker {
    // Trackers keyed by the ordinal of their provider type
    public static final HashMap<Integer, LocationTracker> instances = new HashMap<>();
    /**
     * One context is shared by all trackers; each getInstance call with a context argument and
     * each configure call replaces it.
     */
    public static Context context;
    // Age in seconds after which the last known location is discarded
    public static long maxLocationAgeSeconds;
    /**
     * Read only when a simulated tracker is first built, so changing it later does not affect a
     * cached instance.
     */
    public static int simulateInterval;
    /**
     * start resets this to false, so setMockLocationAllowed must be called after start for mock
     * fixes to be accepted.
     */
    public boolean allowMockLocation;
    public String longitude;
    public String altitude;
    public String latitude;
    /**
     * Cleared at the start of every requestLocation and set only when dispatchLocation accepts a
     * non-zero fix.
     */
    public boolean hasLocation;
    public int providerType;
    public boolean requestFlag;
    /**
     * Null means there is no usable fix; otherwise it is the reference point for the age check in
     * requestLocation.
     */
    public Date lastLocationTime;
    public LocationTrackerCallback callback;

    public LocationTracker() {
        super();
        // "999" marks a coordinate that is not known yet
        this.latitude = "999";
        this.longitude = "999";
        this.altitude = "999";
        this.lastLocationTime = null;
        this.callback = null;
    }

    /**
     * These static accessors serve the anonymous Runnables, which read the fields only when they
     * run, not when they are posted.
     */
    public static boolean accessRequestFlag(final LocationTracker locationTracker) {
        return locationTracker.requestFlag;
    }

    public static String accessAltitude(final LocationTracker locationTracker) {
        return locationTracker.altitude;
    }

    public static String accessLatitude(final LocationTracker locationTracker) {
        return locationTracker.latitude;
    }

    public static String accessLongitude(final LocationTracker locationTracker) {
        return locationTracker.longitude;
    }

    public static void accessRequestLocation(final LocationTracker locationTracker) {
        locationTracker.requestLocation();
    }

    public static final LocationTracker getInstance(final LocationProviderType locationProviderType) {
        return getInstance(locationProviderType, LocationTracker.context);
    }

    /**
     * Cache lookups and inserts run under the class lock, and each type is built at most once; the
     * default branch cannot be reached with the three current constants.
     */
    public static final synchronized LocationTracker getInstance(final LocationProviderType locationProviderType, final Context context) {
        LocationTracker.context = context;
        final LocationTracker locationTracker = LocationTracker.instances.get(locationProviderType.ordinal());
        if (locationTracker == null) {
            synchronized (LocationTracker.class) {
                LocationTracker locationTracker2;
                if ((locationTracker2 = LocationTracker.instances.get(locationProviderType.ordinal())) == null) {
                    switch (locationProviderType) {
                        default: {
                            throw new IllegalArgumentException();
                        }
                        case LocationProviderTypeSimulate: {
                            locationTracker2 = new TimedLocationTracker(LocationTracker.simulateInterval);
                            break;
                        }
                        case LocationProviderTypeGoogle: {
                            locationTracker2 = new PlayLocationTracker();
                            break;
                        }
                        case LocationProviderTypeAndroid: {
                            locationTracker2 = new LegacyLocationTracker();
                            break;
                        }
                    }
                    // The assignment inside put stores the ordinal on the tracker and also uses it
                    // as the map key.
                    LocationTracker.instances.put(locationTracker2.providerType = locationProviderType.ordinal(), locationTracker2);
                }
                return locationTracker2;
            }
        }
        return locationTracker;
    }

    /**
     * Call this before start, because requestLocation reads the context; with the age left at 0,
     * every request treats the previous fix as expired.
     */
    public static void configure(final Context context, final long maxLocationAgeSeconds, final int simulateInterval) {
        LocationTracker.context = context;
        LocationTracker.maxLocationAgeSeconds = maxLocationAgeSeconds;
        LocationTracker.simulateInterval = simulateInterval;
    }

    public final void requestLocation() {
        this.hasLocation = false;
        boolean expired;
        // With a maximum age of 60, a fix taken 45 s ago gives 45000 < 60000 and is kept, while
        // one taken 60 s ago is dropped; a null time always counts as expired.
        if (this.lastLocationTime == null || new Date().getTime() - this.lastLocationTime.getTime() >= LocationTracker.maxLocationAgeSeconds * 1000L) {
            expired = true;
        }
        else {
            expired = false;
        }
        if (expired) {
            // onStopped is only posted here, and the coordinates are reset on the calling thread
            // right away, possibly before the callback runs.
            MainThreadRunner.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (LocationTracker.this.callback != null) {
                        LocationTracker.this.callback.onStopped();
                    }
                }
            });
            this.latitude = "999";
            this.longitude = "999";
            this.altitude = "999";
            this.lastLocationTime = null;
        }
        final PermissionUtil.PermissionResult permissionResult = PermissionUtil.checkPermission(LocationTracker.context, "android.permission.ACCESS_FINE_LOCATION");
        // On devices without runtime permissions, the request continues whatever the check
        // returned; otherwise any result other than GRANT is broadcast with code 10000 and nothing
        // starts.
        if (PermissionUtil.isRuntimePermissionRequired() && permissionResult != PermissionUtil.PermissionResult.GRANT) {
            try {
                PermissionUtil.broadcastPermissionStatus(LocationTracker.context, 10000, permissionResult);
                return;
            }
            catch (Exception ex) {
                // 9950 is reported only when the broadcast itself throws.
                reportError("9950", null);
                return;
            }
        }
        final LocationManager locationManager = (LocationManager)LocationTracker.context.getSystemService("location");
        final PackageManager packageManager = LocationTracker.context.getPackageManager();
        // Every location provider the device has must be switched on
        if ((packageManager.hasSystemFeature("android.hardware.location.gps") && !locationManager.isProviderEnabled("gps")) || (packageManager.hasSystemFeature("android.hardware.location.network") && !locationManager.isProviderEnabled("network"))) {
            // 9951 is reported, and no updates start while either provider is off.
            reportError("9951", null);
            return;
        }
        // Mock locations stop the request with 9953 even when allowMockLocation is true.
        if (this.isMockLocationEnabled(LocationTracker.context)) {
            reportError("9953", null);
            return;
        }
        this.startUpdates();
    }

    @SuppressLint({ "InlinedApi" })
    public final boolean isMockLocationEnabled(final Context context) {
        try {
            // A checkOp result of 0 is AppOpsManager.MODE_ALLOWED; a SecurityException is treated
            // as mock locations being off.
            return ((AppOpsManager)context.getSystemService("appops")).checkOp("android:mock_location", Process.myUid(), context.getPackageName()) == 0;
        }
        catch (SecurityException ex) {
            return false;
        }
    }

    public final String getAltitude() {
        return this.altitude;
    }

    public final String getLongitude() {
        return this.longitude;
    }

    public final String getLatitude() {
        return this.latitude;
    }

    public abstract void startUpdates();

    public abstract void stopUpdates();

    /**
     * A rejected mock fix reports 9953 and leaves the earlier coordinates and time untouched.
     */
    public void dispatchLocation(final Location location, final boolean isMock) {
        if (isMock && !this.allowMockLocation) {
            this.reportError("9953", null);
            return;
        }
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        final double altitude = location.getAltitude();
        // A fix at exactly 0,0 counts as no fix: the time is cleared so the next request treats it
        // as expired, and no callback is posted.
        if (latitude == 0.0 && longitude == 0.0) {
            this.lastLocationTime = null;
        }
        else {
            // Coordinates are stored as strings, e.g. 51.5 becomes "51.5".
            this.latitude = Double.toString(latitude);
            this.longitude = Double.toString(longitude);
            this.altitude = Double.toString(altitude);
            // The callback reads the fields when it runs, so a newer fix arriving first can be the
            // one delivered.
            MainThreadRunner.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (LocationTracker.this.callback != null) {
                        LocationTracker.this.callback.onLocation(LocationTracker.accessLatitude(LocationTracker.this), LocationTracker.accessLongitude(LocationTracker.this), LocationTracker.accessAltitude(LocationTracker.this));
                    }
                }
            });
            this.hasLocation = true;
            this.lastLocationTime = new Date();
        }
    }

    /**
     * The ReaderException is built on the posted thread, and only if a callback is set; message
     * may be null.
     */
    public void reportError(final String errorCode, final String message) {
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (LocationTracker.this.callback != null) {
                    final ReaderException error = new ReaderException("SSMobileAndroidUtilEngine", ErrorType.SSErrorTypeApplication, errorCode, message, null, null, null);
                    LocationTracker.this.callback.onError(error, accessRequestFlag(LocationTracker.this));
                }
            }
        });
    }

    /**
     * A null callback is allowed; every notification checks for it before calling.
     */
    public final void setCallback(final LocationTrackerCallback callback) {
        this.callback = callback;
    }

    public void setMockLocationAllowed(final boolean mockLocationAllowed) {
        this.allowMockLocation = mockLocationAllowed;
    }

    /**
     * Posts onProviderDisabled so subclasses can report a provider that is unavailable.
     */
    public void notifyUnavailable() {
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (LocationTracker.this.callback != null) {
                    LocationTracker.this.callback.onProviderDisabled();
                }
            }
        });
    }

    /**
     * The flag and the mock reset are applied at once on the caller's thread, before the queued
     * request runs.
     */
    public final void start(final boolean requestFlag) {
        this.requestFlag = requestFlag;
        this.allowMockLocation = false;
        MainThreadRunner.execute(new Runnable() {
            @Override
            public void run() {
                LocationTracker.accessRequestLocation(LocationTracker.this);
            }
        });
    }

    /**
     * stopUpdates is queued through the same MainThreadRunner.execute as start, not called
     * directly.
     */
    public final void stop() {
        MainThreadRunner.execute(new Runnable() {
            @Override
            public void run() {
                LocationTracker.this.stopUpdates();
            }
        });
    }
}
