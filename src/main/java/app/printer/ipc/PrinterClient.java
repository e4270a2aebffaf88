/*
 * Convenience wrapper over an IPrinter. It converts app-level types, such as a Bitmap or an
 * Alignment enum, into the IPC arguments. Every RemoteException is discarded, so a failed
 * transaction returns silently and gives the caller no signal.
 */
package app.printer.ipc;

import android.graphics.Bitmap;
import android.os.RemoteException;

import parcel.BitmapParcelable;

public class PrinterClient {
        public final IPrinter printer;

        public PrinterClient(IPrinter printer) {
                this.printer = printer;
        }

        public enum Alignment{
                LEFT, CENTER, RIGHT
        }

        /**
         * A new BitmapParcelable wraps the image on each call before the proxy marshals it.
         */
        public void printBitmap(Bitmap image, PrintCallback callback) {
                try {
                        printer.printBitmap(new BitmapParcelable(image), callback);
                }
                catch (RemoteException ignored) {
                }
        }

        public void feedPaper(int distance, PrintCallback callback) {
                try {
                        printer.feedPaper(distance, callback);
                }
                catch (RemoteException ignored) {
                }
        }

        public void printText(String text, PrintCallback callback) {
                try {
                        printer.printText(text, callback);
                }
                catch (RemoteException ignored) {
                }
        }

        /**
         * The ordinal is sent, so LEFT is 0, CENTER is 1 and RIGHT is 2. Reordering the enum
         * changes the values the service receives. No callback is passed.
         */
        public void setAlignment(Alignment alignment) {
                try {
                        printer.setAlignment(alignment.ordinal(), null);
                }
                catch (RemoteException ignored) {
                }
        }

        /**
         * The int is widened to the float that setDensity expects; for example, 3 is sent as 3.0f.
         * No callback is passed.
         */
        public void setDensity(int gray) {
                try {
                        printer.setDensity(gray, null);
                }
                catch (RemoteException ignored) {
                }
        }

        public void setPrintEnabled(boolean status) {
                try {
                        printer.setPrintEnabled(status);
                }
                catch (RemoteException ignored) {
                }
        }
}
