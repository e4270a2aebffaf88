/*
 * Wraps the remote IDeviceManager and turns its binder lookups into client objects; getPrinter
 * asks for the PRINTER binder and wraps it in a PrinterClient.
 */
package device.ipc;

import android.os.IBinder;
import android.os.RemoteException;

import app.printer.ipc.IPrinter;
import app.printer.ipc.PrinterClient;

public class DeviceServiceHolder {
    public volatile IDeviceManager manager = null;

    public DeviceServiceHolder(IDeviceManager manager) {
        this.manager = manager;
    }

    public IBinder queryDevice(DeviceType devType) {
        try {
            // A RemoteException from the binder call is rethrown as an unchecked RuntimeException,
            // so callers such as getPrinter need no throws clause.
            return manager.printData(devType);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public IDeviceManager getManager() {
        return manager;
    }

    public PrinterClient getPrinter() {
        return new PrinterClient(IPrinter.PrinterStub.asInterface(queryDevice( DeviceType.PRINTER)));
    }
}
