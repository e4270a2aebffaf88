/*
 * Stand-in for blessed-android's BluetoothCentral (com.welie.blessed, served only outside Maven
 * Central): a remote central connected to this phone's GATT server.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;

public class BluetoothCentral {

    final BluetoothDevice device;

    BluetoothCentral(BluetoothDevice device) {
        this.device = device;
    }

    public String getAddress() {
        return device.getAddress();
    }
}
