/*
 * Stand-in for Firebase Crashlytics (firebase-crashlytics, not served by Maven Central): custom
 * keys and recorded exceptions are kept on the device as unsent reports; sending them clears them.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final List<Throwable> unsentReports = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        unsentReports.add(throwable);
    }

    /** There is no report server: the unsent reports are dropped. */
    public synchronized void sendUnsentReports() {
        unsentReports.clear();
    }

    public synchronized Map<String, String> getCustomKeys() {
        return new LinkedHashMap<>(customKeys);
    }

    public synchronized List<Throwable> getUnsentReports() {
        return new ArrayList<>(unsentReports);
    }
}
