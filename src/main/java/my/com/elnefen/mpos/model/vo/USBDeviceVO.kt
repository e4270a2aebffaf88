/*
 * Wraps a UsbDevice so that two wrappers are equal, and share a hash code, exactly when their
 * devices are equal.
 */
package my.com.elnefen.mpos.model.vo

import android.hardware.usb.UsbDevice

class USBDeviceVO(val usbDevice: UsbDevice) {
    override fun equals(other: Any?): Boolean {
        if ((other != null) && (other is USBDeviceVO)) {
            return (other.usbDevice == this.usbDevice)
        }
        return false
    }

    override fun hashCode(): Int {
        return usbDevice.hashCode()
    }
}
