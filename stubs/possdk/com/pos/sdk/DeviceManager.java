/*
 * Stand-in for the POS terminal SDK's device manager: the binder ("com.pos.sdk.IDeviceManager")
 * that its service com.pos.sdk.CpaySdkQService hands to device.ipc.DeviceConnector. It hands out
 * the binder of each built-in device (printer, scanner...) that a run or a test registers with it,
 * and null for a device the terminal does not have. Attached under the descriptor that
 * IDeviceManager.Stub.asInterface looks up, so in the same process the binder resolves to this
 * object itself.
 */
package com.pos.sdk;

import android.os.IBinder;

import java.util.EnumMap;
import java.util.Map;

import device.ipc.DeviceType;
import device.ipc.IDeviceManager;

public class DeviceManager extends IDeviceManager.Stub {

    public final Map<DeviceType, IBinder> devices = new EnumMap<>(DeviceType.class);

    public DeviceManager() {
        attachInterface(this, "com.pos.sdk.IDeviceManager");
    }

    public DeviceManager register(DeviceType type, IBinder device) {
        devices.put(type, device);
        return this;
    }

    @Override
    public IBinder printData(DeviceType devType) {
        return devType == null ? null : devices.get(devType);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
