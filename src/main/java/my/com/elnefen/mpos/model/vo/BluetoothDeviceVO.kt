/*
 * Immutable Bluetooth device name and address. Two entries with the same address but different
 * names count as one device in sets or maps.
 */
package my.com.elnefen.mpos.model.vo

class BluetoothDeviceVO(
    private val deviceName: String,
    private val deviceAddress: String
) {

    fun getDeviceName(): String = this.deviceName

    fun getDeviceAddress(): String = this.deviceAddress

    // Devices are considered equal when their addresses match
    override fun equals(other: Any?): Boolean {

        if (other != null && other is BluetoothDeviceVO) {
            return other.getDeviceAddress() == this.getDeviceAddress()
        }
        return false

    }

    /**
     * Hashes only the address, which keeps it consistent with equals.
     */
    override fun hashCode(): Int = this.deviceAddress.hashCode()
}
