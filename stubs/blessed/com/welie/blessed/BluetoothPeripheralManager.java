/*
 * Stand-in for blessed-android's BluetoothPeripheralManager (com.welie.blessed, served only outside
 * Maven Central): runs this phone as a BLE peripheral over Android's BluetoothGattServer and
 * BluetoothLeAdvertiser. Centrals read and write the added services' characteristics; their
 * requests are answered here and passed to the BluetoothPeripheralManagerCallback. A write to a
 * Client Characteristic Configuration descriptor turns notifications or indications on or off for
 * that central, and notifyCharacteristicChanged sends the new value to every central that turned
 * them on. A central that reads gets the characteristic's current value.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothPeripheralManager {

    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothManager bluetoothManager;
    private final BluetoothPeripheralManagerCallback callback;
    private final BluetoothGattServer bluetoothGattServer;
    private final Map<String, BluetoothCentral> connectedCentrals = new ConcurrentHashMap<>();
    // Per central address, the characteristics it asked to be notified or indicated of
    private final Map<String, Set<BluetoothGattCharacteristic>> subscriptions = new ConcurrentHashMap<>();
    // Per central address, the last value sent to it, told to the callback when the send completes
    private final Map<String, byte[]> sentValues = new ConcurrentHashMap<>();
    private final Map<String, BluetoothGattCharacteristic> sentCharacteristics = new ConcurrentHashMap<>();

    private final BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BluetoothCentral central = new BluetoothCentral(device);
                connectedCentrals.put(device.getAddress(), central);
                callback.onCentralConnected(central);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                BluetoothCentral central = connectedCentrals.remove(device.getAddress());
                subscriptions.remove(device.getAddress());
                callback.onCentralDisconnected(central != null ? central : new BluetoothCentral(device));
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            callback.onServiceAdded(GattStatus.fromValue(status), service);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            callback.onCharacteristicRead(centralOf(device), characteristic);
            answerRead(device, requestId, offset, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            GattStatus status = (preparedWrite || offset != 0) ? GattStatus.REQUEST_NOT_SUPPORTED
                    : callback.onCharacteristicWrite(centralOf(device), characteristic, value);
            if (status == GattStatus.SUCCESS) {
                characteristic.setValue(value);
            }
            if (responseNeeded) {
                bluetoothGattServer.sendResponse(device, requestId, status.value, offset, value);
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            callback.onDescriptorRead(centralOf(device), descriptor);
            answerRead(device, requestId, offset, descriptor.getValue());
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            BluetoothCentral central = centralOf(device);
            GattStatus status;
            if (preparedWrite || offset != 0) {
                status = GattStatus.REQUEST_NOT_SUPPORTED;
            } else if (CCC_DESCRIPTOR_UUID.equals(descriptor.getUuid())) {
                status = GattStatus.SUCCESS;
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                Set<BluetoothGattCharacteristic> subscribed = subscriptions.computeIfAbsent(device.getAddress(), k -> ConcurrentHashMap.newKeySet());
                if (Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    subscribed.remove(characteristic);
                    callback.onNotifyingDisabled(central, characteristic);
                } else {
                    subscribed.add(characteristic);
                    callback.onNotifyingEnabled(central, characteristic);
                }
            } else {
                status = callback.onDescriptorWrite(central, descriptor, value);
            }
            if (status == GattStatus.SUCCESS) {
                descriptor.setValue(value);
            }
            if (responseNeeded) {
                bluetoothGattServer.sendResponse(device, requestId, status.value, offset, value);
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            byte[] value = sentValues.remove(device.getAddress());
            BluetoothGattCharacteristic characteristic = sentCharacteristics.remove(device.getAddress());
            if (characteristic != null) {
                callback.onNotificationSent(centralOf(device), value, characteristic, GattStatus.fromValue(status));
            }
        }
    };

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            callback.onAdvertisingStarted(settingsInEffect);
        }

        @Override
        public void onStartFailure(int errorCode) {
            callback.onAdvertiseFailure(AdvertiseError.fromValue(errorCode));
        }
    };

    public BluetoothPeripheralManager(Context context, BluetoothManager bluetoothManager, BluetoothPeripheralManagerCallback callback) {
        this.bluetoothManager = bluetoothManager;
        this.callback = callback;
        this.bluetoothGattServer = bluetoothManager.openGattServer(context, serverCallback);
    }

    /**
     * Adds the service to the GATT server; onServiceAdded tells when it is in place.
     */
    public boolean add(BluetoothGattService service) {
        return bluetoothGattServer.addService(service);
    }

    /**
     * Starts advertising; onAdvertisingStarted or onAdvertiseFailure tells how it went. A phone that
     * cannot advertise (Bluetooth off, no LE advertising) gets FEATURE_UNSUPPORTED.
     */
    public void startAdvertising(AdvertiseSettings settings, AdvertiseData advertiseData, AdvertiseData scanResponse) {
        BluetoothLeAdvertiser advertiser = bluetoothManager.getAdapter().getBluetoothLeAdvertiser();
        if (advertiser == null) {
            callback.onAdvertiseFailure(AdvertiseError.FEATURE_UNSUPPORTED);
            return;
        }
        advertiser.startAdvertising(settings, advertiseData, scanResponse, advertiseCallback);
    }

    /**
     * Stores the value on the characteristic, for the next read, and sends it to each connected
     * central that turned notifications or indications on for it (an indication when the
     * characteristic has PROPERTY_INDICATE). False when no central was sent the value.
     */
    public boolean notifyCharacteristicChanged(byte[] value, BluetoothGattCharacteristic characteristic) {
        characteristic.setValue(value);
        boolean confirm = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        boolean sent = false;
        for (BluetoothCentral central : connectedCentrals.values()) {
            Set<BluetoothGattCharacteristic> subscribed = subscriptions.get(central.getAddress());
            if (subscribed == null || !subscribed.contains(characteristic)) {
                continue;
            }
            sentValues.put(central.getAddress(), value);
            sentCharacteristics.put(central.getAddress(), characteristic);
            if (Build.VERSION.SDK_INT >= 33) {
                sent |= bluetoothGattServer.notifyCharacteristicChanged(central.device, characteristic, confirm, value) == 0;
            } else {
                sent |= bluetoothGattServer.notifyCharacteristicChanged(central.device, characteristic, confirm);
            }
        }
        return sent;
    }

    /**
     * Stops advertising and closes the GATT server; the manager is not used again after this.
     */
    public void close() {
        BluetoothLeAdvertiser advertiser = bluetoothManager.getAdapter().getBluetoothLeAdvertiser();
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
        bluetoothGattServer.close();
    }

    private BluetoothCentral centralOf(BluetoothDevice device) {
        BluetoothCentral central = connectedCentrals.get(device.getAddress());
        return central != null ? central : new BluetoothCentral(device);
    }

    private void answerRead(BluetoothDevice device, int requestId, int offset, byte[] value) {
        byte[] data = value != null ? value : new byte[0];
        if (offset > data.length) {
            bluetoothGattServer.sendResponse(device, requestId, GattStatus.INVALID_OFFSET.value, offset, null);
        } else {
            bluetoothGattServer.sendResponse(device, requestId, GattStatus.SUCCESS.value, offset, Arrays.copyOfRange(data, offset, data.length));
        }
    }
}
