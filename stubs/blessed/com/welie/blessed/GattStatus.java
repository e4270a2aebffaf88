/*
 * Stand-in for blessed-android's GattStatus (com.welie.blessed, served only outside Maven Central):
 * the ATT status codes that the peripheral manager answers a central's request with.
 */
package com.welie.blessed;

public enum GattStatus {
    SUCCESS(0x00),
    REQUEST_NOT_SUPPORTED(0x06),
    INVALID_OFFSET(0x07),
    UNKNOWN_STATUS(0xFFFF);

    public final int value;

    GattStatus(int value) {
        this.value = value;
    }

    public static GattStatus fromValue(int value) {
        for (GattStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return UNKNOWN_STATUS;
    }
}
