/*
 * Binder interface in the usual AIDL shape with one call, printData, which returns a binder for a
 * DeviceType. Stub.asInterface returns the local object when the binder lives in this process and
 * implements the interface; otherwise it returns a Proxy that marshals each call. Proxy.printData
 * writes the interface token, a presence flag and the type name, then sends transaction code 1. It
 * reads back an exception status and a strong binder. If transact returns false and a default
 * implementation is set, that implementation serves the call instead.
 */
package device.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceManager extends IInterface {
    IBinder printData(DeviceType devType) throws RemoteException;

    public static abstract class Stub extends Binder implements IDeviceManager {
        public static IDeviceManager asInterface(IBinder iBinder) {
            IDeviceManager iDeviceManager;
            if (iBinder == null) {
                return null;
            }
            // The descriptor string must match the one the remote side registers, or every call
            // goes through a Proxy.
            IInterface localInterface = iBinder.queryLocalInterface("com.pos.sdk.IDeviceManager");
            if (localInterface == null || !(localInterface instanceof IDeviceManager)) {
                iDeviceManager = new Proxy(iBinder);
            } else {
                iDeviceManager = (IDeviceManager) localInterface;
            }
            return iDeviceManager;
        }

        public static IDeviceManager getDefaultImpl() {
            // Null unless Proxy.defaultImpl has been assigned; printData uses it only as a
            // fallback.
            return Proxy.defaultImpl;
        }

        public static class Proxy implements IDeviceManager {
            public static IDeviceManager defaultImpl;
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                remote = iBinder;
            }

            public IBinder asBinder() {
                return remote;
            }

            public IBinder printData(DeviceType deviceType) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.pos.sdk.IDeviceManager");
                    if (deviceType != null) {
                        // Writes 1 followed by the type name, or a lone 0 for null; the remote
                        // side must read the same layout.
                        obtain.writeInt(1);
                        deviceType.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // The reply is read when transact succeeds or when no fallback exists.
                    // readException rethrows any exception the remote side wrote before the
                    // binder.
                    if (remote.transact(1, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return obtain2.readStrongBinder();
                    }
                    return Stub.getDefaultImpl().printData(deviceType);
                } finally {
                    // Both parcels are recycled in finally, on success, fallback and exception
                    // alike.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
