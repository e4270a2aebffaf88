/*
 * Client side of a Binder link to a remote printer service. IPrinter lists the printer operations.
 * PrinterStub.asInterface gives back an in-process implementation when the binder has one, and
 * otherwise wraps the binder in a PrinterProxy. Each proxy method marshals its arguments into a
 * pooled Parcel after the interface token and sends them with a fixed transaction code. If the
 * remote side does not handle the call, the proxy forwards it to the shared static sDefaultImpl
 * when one is set. Otherwise it reads the reply, which rethrows any exception the service
 * reported.
 */
package app.printer.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import parcel.BitmapParcelable;

/**
 * Operations of the remote printer. Each can throw RemoteException when the transaction fails. All
 * but setPrintEnabled carry a PrintCallback, which is sent to the service as a binder.
 */
public interface IPrinter extends IInterface {
        void setDensity(float density, PrintCallback callback) throws RemoteException;
        void setAlignment(int alignment, PrintCallback callback) throws RemoteException;
        void printBitmap(BitmapParcelable bitmap, PrintCallback callback) throws RemoteException;
        void setPrintEnabled(boolean enabled) throws RemoteException;
        void printText(String text, PrintCallback callback) throws RemoteException;
        void feedPaper(int heightInPixels, PrintCallback callback) throws RemoteException;

        abstract class PrinterStub extends Binder implements IPrinter {
                /**
                 * Gives null for a null binder. If the binder is an in-process object registered
                 * under this descriptor, it is returned directly and no marshalling happens. Any
                 * other binder gets a new PrinterProxy on each call.
                 */
                public static IPrinter asInterface(IBinder obj) {
                        if ((obj == null)) {
                                return null;
                        }
                        IInterface iin = obj.queryLocalInterface("com.pos.sdk.printer.IPrinter");
                        // The instanceof check keeps a local object of another interface type,
                        // registered under the same descriptor, from being cast here.
                        if (((iin != null) && (iin instanceof IPrinter))) {
                                return ((IPrinter) iin);
                        }

                        return new PrinterProxy(obj);
                }

                /**
                 * Returns the fallback that every proxy shares. It stays null unless some code
                 * assigns PrinterProxy.sDefaultImpl.
                 */
                public static IPrinter getDefaultImpl() {
                        return PrinterProxy.sDefaultImpl;
                }

                /**
                 * Holds the remote binder. Every method obtains two Parcels, writes the token and
                 * then the arguments in the exact order the service reads them, transacts
                 * synchronously and recycles both Parcels.
                 */
                public static class PrinterProxy implements IPrinter {
                        public IBinder mRemote;
                        /**
                         * Public, static and mutable, so one assignment affects every proxy. It is
                         * consulted only when transact returns false.
                         */
                        public static IPrinter sDefaultImpl;

                        public PrinterProxy(IBinder remote) {
                                mRemote = remote;
                        }

                        @Override
                        public IBinder asBinder() {
                                return mRemote;
                        }

                        @Override
                        public void setDensity(float gray, PrintCallback callback) throws RemoteException {
                                // Both Parcels come from the platform pool and must go back. The
                                // finally block recycles them on every path, including the early
                                // fallback return and a thrown exception.
                                Parcel _data = Parcel.obtain();
                                Parcel _reply = Parcel.obtain();
                                try {
                                        // The receiving side checks this token before reading any
                                        // arguments, so it must be the first thing written.
                                        _data.writeInterfaceToken("com.pos.sdk.printer.IPrinter");

                                        _data.writeFloat(gray);

                                        // A null callback is sent as a null binder, so the service
                                        // sees no callback rather than a failure.
                                        _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                                        // The code picks which method runs on the service side and
                                        // must match the service's numbering. Flags 0 makes this a
                                        // blocking call that waits for _reply. A false result
                                        // means the remote did not handle the code.
                                        boolean _status = mRemote.transact(11, _data, _reply, 0);
                                        // The fallback gets the original arguments and the method
                                        // returns without reading _reply, which holds nothing from
                                        // the service.
                                        if (!_status && getDefaultImpl() != null) {
                                                getDefaultImpl().setDensity(gray, callback);
                                                return;
                                        }
                                        // Rethrows an exception the service wrote into the reply.
                                        // When the reply holds no exception this returns normally.
                                        _reply.readException();
                                }
                                finally {
                                        _reply.recycle();
                                        _data.recycle();
                                }
                        }

                        @Override
                        public void setAlignment(int align, PrintCallback callback) throws RemoteException {
                                Parcel _data = Parcel.obtain();
                                Parcel _reply = Parcel.obtain();
                                try {
                                        _data.writeInterfaceToken("com.pos.sdk.printer.IPrinter");

                                        _data.writeInt(align);

                                        _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                                        // Same pattern as setDensity, with code 9 and the
                                        // alignment as a raw int that is not range-checked here.
                                        boolean _status = mRemote.transact(9, _data, _reply, 0);
                                        if (!_status && getDefaultImpl() != null) {
                                                getDefaultImpl().setAlignment(align, callback);
                                                return;
                                        }
                                        _reply.readException();
                                }
                                finally {
                                        _reply.recycle();
                                        _data.recycle();
                                }
                        }


                        @Override
                        public void printBitmap(BitmapParcelable image, PrintCallback callback) throws RemoteException {
                                Parcel _data = Parcel.obtain();
                                Parcel _reply = Parcel.obtain();
                                try {
                                        _data.writeInterfaceToken("com.pos.sdk.printer.IPrinter");

                                        // Nullable-object convention: a 1 marker followed by the
                                        // object's fields, or a lone 0. The service reads the
                                        // marker to decide whether to unmarshal a
                                        // BitmapParcelable.
                                        if (image != null) {
                                                _data.writeInt(1);
                                                image.writeToParcel(_data, 0);
                                        }
                                        else {
                                                _data.writeInt(0);
                                        }

                                        _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                                        // Code 15. The callback binder follows the bitmap data, so
                                        // the write order above must stay as it is.
                                        boolean _status = mRemote.transact(15, _data, _reply, 0);
                                        if (!_status && getDefaultImpl() != null) {
                                                getDefaultImpl().printBitmap(image, callback);
                                                return;
                                        }
                                        _reply.readException();
                                }
                                finally {
                                        _reply.recycle();
                                        _data.recycle();
                                }
                        }


                        @Override
                        public void setPrintEnabled(boolean enable) throws RemoteException {
                                Parcel _data = Parcel.obtain();
                                Parcel _reply = Parcel.obtain();
                                try {
                                        _data.writeInterfaceToken("com.pos.sdk.printer.IPrinter");

                                        // The boolean travels as an int, 1 for true and 0 for
                                        // false.
                                        _data.writeInt(((enable) ? (1) : (0)));


                                        // Only the token and the flag are written; no callback
                                        // binder is sent for this call.
                                        boolean _status = mRemote.transact(27, _data, _reply, 0);
                                        if (!_status && getDefaultImpl() != null) {
                                                getDefaultImpl().setPrintEnabled(enable);
                                                return;
                                        }
                                        _reply.readException();
                                }
                                finally {
                                        _reply.recycle();
                                        _data.recycle();
                                }
                        }

                        @Override
                        public void printText(String text, PrintCallback callback) throws RemoteException {
                                Parcel _data = Parcel.obtain();
                                Parcel _reply = Parcel.obtain();
                                try {
                                        _data.writeInterfaceToken("com.pos.sdk.printer.IPrinter");

                                        // writeString accepts null, so a null text reaches the
                                        // service as a null string.
                                        _data.writeString(text);

                                        _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                                        boolean _status = mRemote.transact(12, _data, _reply, 0);
                                        if (!_status && getDefaultImpl() != null) {
                                                getDefaultImpl().printText(text, callback);
                                                return;
                                        }
                                        _reply.readException();
                                }
                                finally {
                                        _reply.recycle();
                                        _data.recycle();
                                }
                        }

                        @Override
                        public void feedPaper(int distance, PrintCallback callback) throws RemoteException {
                                Parcel _data = Parcel.obtain();
                                Parcel _reply = Parcel.obtain();
                                try {
                                        _data.writeInterfaceToken("com.pos.sdk.printer.IPrinter");

                                        // The paper distance goes out as a raw int with no range
                                        // check on this side.
                                        _data.writeInt(distance);

                                        _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                                        // Code 7, followed by the same fallback and reply handling
                                        // as the other calls.
                                        boolean _status = mRemote.transact(7, _data, _reply, 0);
                                        if (!_status && getDefaultImpl() != null) {
                                                getDefaultImpl().feedPaper(distance, callback);
                                                return;
                                        }
                                        _reply.readException();
                                }
                                finally {
                                        _reply.recycle();
                                        _data.recycle();
                                }
                        }
                }
        }
}
