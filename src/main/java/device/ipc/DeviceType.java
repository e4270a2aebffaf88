/*
 * Enum of device kinds that can be sent across a binder call, marshalled by constant name.
 */
package device.ipc;

import android.os.Parcel;
import android.os.Parcelable;

public enum DeviceType implements Parcelable {
    PRINTERK9,
    SYSTEM,
    PSAM,
    SCANNER,
    SCANPRO,
    SCANQ7,
    PRINTER;

    /**
     * createFromParcel reads a name and calls valueOf, so an unknown name throws
     * IllegalArgumentException; both processes need matching constant names.
     */
    public static final Creator<DeviceType> CREATOR = new Creator<DeviceType>() {
        @Override
        public DeviceType createFromParcel(Parcel source) {
            return DeviceType.valueOf(source.readString());
        }

        @Override
        public DeviceType[] newArray(int size) {
            return new DeviceType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes name() rather than ordinal(), so reordering the constants does not change what
        // the other side reads.
        dest.writeString(name());
    }
}
