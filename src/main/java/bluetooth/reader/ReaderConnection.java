/*
 * Declares a Bluetooth link to a card reader. connect2 opens the link to a device with a port and
 * a GattProfile. read and write move raw bytes and may throw IOException, and getState reports a
 * ConnectionState. ConnectionListener receives the connected, failed, lost and error events.
 */
package bluetooth.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

public interface ReaderConnection {
    interface ConnectionListener {
        void onConnected(BluetoothDevice device, BluetoothSocket socket);

        void onConnectionFailed(BluetoothDevice device);

        void onConnectionLost();

        void onError(String message);
    }

    enum ConnectionState {
        STATE_NONE,
        STATE_CONNECTED,
        STATE_CONNECTING,
        STATE_DISCONNECTED;

        ConnectionState() {
        }

        /**
         * Builds a new array on each call, with the four states in declaration order.
         */
        public static ConnectionState[] all() {
            return new ConnectionState[]{
                    STATE_NONE, STATE_CONNECTED, STATE_CONNECTING, STATE_DISCONNECTED
            };
        }
    }

    void connect2(BluetoothDevice device, int port, GattProfile helper);

    int read(byte[] data) throws IOException;

    void write(byte[] data) throws IOException;

    void disconnect();

    ConnectionState getState();
}
