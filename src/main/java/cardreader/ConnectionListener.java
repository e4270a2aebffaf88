/*
 * Callback receiving connect or disconnect events, which BaseDeviceManager.setHandler passes on to
 * listeners.
 */
package cardreader;

public interface ConnectionListener {
    enum ConnectionEvent{
        connect,
        disconnect,
    }
    void onEvent(ConnectionEvent event);
}
