package my.com.elnefen.SSMobileThirdPartyEngine.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Each constant pairs the write type passed to a characteristic write with the property bit that
 * the characteristic must advertise for that type.
 */
public enum WriteType
{
    WITH_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, BluetoothGattCharacteristic.PROPERTY_WRITE), // Write with acknowledgement from the remote device
    WITHOUT_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE), // Write without any acknowledgement from the remote device
    SIGNED(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED, BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE); // Write with an authentication signature

    public final int writeType;
    /**
     * This is a bit flag, meant to be tested against a characteristic's properties mask.
     */
    public final int property;

    WriteType(int writeType, int property)
    {
        this.writeType = writeType;
        this.property = property;
    }
}
