/*
 * Stand-in for blessed-android's AdvertiseError (com.welie.blessed, served only outside Maven
 * Central): why advertising could not start, after android.bluetooth.le.AdvertiseCallback's codes.
 */
package com.welie.blessed;

import android.bluetooth.le.AdvertiseCallback;

/**
 * Maps an AdvertiseCallback failure code to its constant by linear search; any unmatched code
 * yields INTERNAL_ERROR.
 */
public enum AdvertiseError {
    DATA_TOO_LARGE(AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE),
    TOO_MANY_ADVERTISERS(AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS),
    ALREADY_STARTED(AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED),
    INTERNAL_ERROR(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR),
    FEATURE_UNSUPPORTED(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);

    public final int value;

    AdvertiseError(int value) {
        this.value = value;
    }

    public static AdvertiseError fromValue(int value) {
        for (AdvertiseError error : values()) {
            if (error.value == value) {
                return error;
            }
        }
        return INTERNAL_ERROR;
    }
}
