/*
 * Stand-in for the device's built-in receipt printer: the printer service that the terminal's
 * device manager hands out (binder "com.pos.sdk.printer.IPrinter", reached through
 * DeviceServiceHolder.getPrinter() and PrinterClient). Nothing is printed: each call is accepted
 * and what it sends is kept, in order, for a run or a test to read.
 */
package app.printer.ipc;

import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import parcel.BitmapParcelable;

public class DevicePrinter extends IPrinter.PrinterStub {
        private final List<String> calls = new ArrayList<>();
        private final List<BitmapParcelable> bitmaps = new ArrayList<>();
        private final ByteArrayOutputStream paper = new ByteArrayOutputStream();

        /**
         * Attached under the descriptor that IPrinter.PrinterStub.asInterface looks up, so in the
         * same process the binder resolves to this object itself.
         */
        public DevicePrinter() {
                attachInterface(this, "com.pos.sdk.printer.IPrinter");
        }

        @Override
        public IBinder asBinder() {
                return this;
        }

        @Override
        public synchronized void setDensity(float density, PrintCallback callback) {
                calls.add("density " + density);
        }

        @Override
        public synchronized void setAlignment(int alignment, PrintCallback callback) {
                calls.add("align " + alignment);
        }

        @Override
        public synchronized void printBitmap(BitmapParcelable bitmap, PrintCallback callback) {
                calls.add("bitmap");
                bitmaps.add(bitmap);
        }

        @Override
        public synchronized void setPrintEnabled(boolean enabled) {
                calls.add("enabled " + enabled);
        }

        /**
         * Each text goes on the paper as one line (UTF-8, ended by "\n"); a null text as an
         * empty line.
         */
        @Override
        public synchronized void printText(String text, PrintCallback callback) {
                calls.add("text " + text);
                byte[] line = ((text == null ? "" : text) + "\n").getBytes(StandardCharsets.UTF_8);
                paper.write(line, 0, line.length);
        }

        /**
         * Feeds are kept as that many empty lines.
         */
        @Override
        public synchronized void feedPaper(int heightInPixels, PrintCallback callback) {
                calls.add("feed " + heightInPixels);
                for (int i = 0; i < heightInPixels; i++) {
                        paper.write('\n');
                }
        }

        /** Every call received, in order, e.g. "align 1", "text TOTAL", "feed 2". */
        public synchronized List<String> getCalls() {
                return new ArrayList<>(calls);
        }

        /** The bitmaps received, in order. */
        public synchronized List<BitmapParcelable> getBitmaps() {
                return new ArrayList<>(bitmaps);
        }

        /** The text printed so far, with the feeds, as UTF-8 bytes. */
        public synchronized byte[] getPaper() {
                return paper.toByteArray();
        }
}
