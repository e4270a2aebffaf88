/*
 * Stand-in for Firebase Performance Monitoring's Trace (firebase-perf, not served by Maven
 * Central): a named timer with attributes, measured on the device and sent nowhere.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public final class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private long startTime = -1;
    private long duration = -1;

    public Trace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
        duration = -1;
    }

    /** A trace that was never started records nothing. */
    public void stop() {
        if (startTime >= 0 && duration < 0) {
            duration = SystemClock.elapsedRealtime() - startTime;
        }
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public String getAttribute(String attribute) {
        return attributes.get(attribute);
    }

    /** Milliseconds between start and stop, or -1 while the trace has not been stopped. */
    public long getDuration() {
        return duration;
    }
}
