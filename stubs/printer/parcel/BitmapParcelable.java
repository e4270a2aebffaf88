/*
 * Stand-in for the printer SDK's bitmap parcel (parcel.BitmapParcelable), in which PrinterClient
 * hands an image to the device's printer service (IPrinter.printBitmap). It holds the bitmap and
 * writes it into a Parcel for a call across processes.
 */
package parcel;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class BitmapParcelable implements Parcelable {
        public final Bitmap bitmap;

        public BitmapParcelable(Bitmap bitmap) {
                this.bitmap = bitmap;
        }

        @Override
        public int describeContents() {
                return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
                dest.writeParcelable(bitmap, flags);
        }
}
