/*
 * Stand-in for the data callback of the USB serial driver library that the reader code links
 * against (serial.DataListener); no registry serves that driver.
 */
package serial;

public interface DataListener {
    /**
     * Called on the port's read thread with each chunk of bytes read from the device.
     */
    void onData(byte[] data);
}
