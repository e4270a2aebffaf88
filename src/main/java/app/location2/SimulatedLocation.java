/*
 * Fixed set of simulated positions, each a Location tagged with an mcc value. TimedLocationTracker
 * searches them by mcc and falls back to the default entry.
 */
package app.location2;

import android.location.Location;

public final class SimulatedLocation extends Location {

	public static SimulatedLocation
			JAKARTA      = new SimulatedLocation(360, 106.6530887634168, -6.224385451990226, 0.0),
			KUALA_LUMPUR = new SimulatedLocation(458, 101.69906, 3.1471435, 0.0),
			MANILA       = new SimulatedLocation(608, 121.535736, 14.642213, 0.0),
			SINGAPORE    = new SimulatedLocation(702, 103.832112,1.306034, 0.0),
			TAIPEI       = new SimulatedLocation(158, 121.518199, 24.992427, 0.0),
			HANOI        = new SimulatedLocation(704, 105.850000, 21.0333, 0.0),
			TOKYO        = new SimulatedLocation(392, 139.839478, 35.652832, 0.0),
			INDIA        = new SimulatedLocation(356,  78.9629,   20.5937, 0.0),
			PHNOM_PENH   = new SimulatedLocation(116, 104.888535, 11.562108, 0.0),
			BRUNEI       = new SimulatedLocation(96, 114.727669, 4.535277, 0.0);

	/**
	 * Searched in this order, so the first entry with a matching mcc wins.
	 */
	public static SimulatedLocation[] ALL = {
		JAKARTA, KUALA_LUMPUR, MANILA, SINGAPORE, TAIPEI, 
		HANOI, TOKYO, INDIA, PHNOM_PENH, BRUNEI
	};

	public int mcc;

	/**
	 * Takes longitude before latitude; every entry passes altitude 0.0.
	 */
	public SimulatedLocation(int mcc, double longitude, double latitude, double altitude) {
		super("ss-simulate");
		setLongitude(longitude);
		setLatitude(latitude);
		setAltitude(altitude);
		this.mcc = mcc;
	}

	public static final SimulatedLocation getDefault() {
		return KUALA_LUMPUR;
	}

	/**
	 * Returns the shared array itself, so changes to it reach every caller.
	 */
	public static final SimulatedLocation[] getAll() {
		return ALL;
	}

	public int getMcc() {
		return mcc;
	}
}
