/*
 * Stand-in for blessed-android's BluetoothPeripheralManagerCallback (com.welie.blessed, served only
 * outside Maven Central): what BluetoothPeripheralManager tells its user. Every method has a default
 * that does nothing; writes are accepted unless an override answers otherwise.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseSettings;

public abstract class BluetoothPeripheralManagerCallback {

    public void onServiceAdded(GattStatus status, BluetoothGattService service) {
    }

    public void onCharacteristicRead(BluetoothCentral central, BluetoothGattCharacteristic characteristic) {
    }

    /**
     * The value is stored on the characteristic only when this answers SUCCESS.
     */
    public GattStatus onCharacteristicWrite(BluetoothCentral central, BluetoothGattCharacteristic characteristic, byte[] value) {
        return GattStatus.SUCCESS;
    }

    public void onDescriptorRead(BluetoothCentral central, BluetoothGattDescriptor descriptor) {
    }

    public GattStatus onDescriptorWrite(BluetoothCentral central, BluetoothGattDescriptor descriptor, byte[] value) {
        return GattStatus.SUCCESS;
    }

    public void onNotifyingEnabled(BluetoothCentral central, BluetoothGattCharacteristic characteristic) {
    }

    public void onNotifyingDisabled(BluetoothCentral central, BluetoothGattCharacteristic characteristic) {
    }

    public void onNotificationSent(BluetoothCentral central, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
    }

    public void onCentralConnected(BluetoothCentral central) {
    }

    public void onCentralDisconnected(BluetoothCentral central) {
    }

    public void onAdvertisingStarted(AdvertiseSettings settingsInEffect) {
    }

    public void onAdvertiseFailure(AdvertiseError advertiseError) {
    }

    public void onAdvertisingStopped() {
    }
}
