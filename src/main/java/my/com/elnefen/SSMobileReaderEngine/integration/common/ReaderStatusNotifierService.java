/*
 * Bridges card reader events to the rest of the app: the service registers itself as the handler
 * on BaseDeviceManager and as the listener on BluetoothController. It forwards each callback as a
 * broadcast carrying a "status" string and, for some callbacks, a "data" extra. It also reacts to
 * USB attach, detach and permission events and to headset plug events, starting, connecting,
 * pausing or detaching readers in MobileReaderEngine as they arrive. The send helpers reuse one
 * intent field that registerListeners creates in onCreate, so no status can go out before that.
 * The static connected flag is written by both the USB path and the headset path.
 */
package my.com.elnefen.SSMobileReaderEngine.integration.common;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.IBinder;

import cardreader.BaseDeviceManager;

import cardreader.BluetoothController;

import app.reader.callback.StatusListener;

import app.reader.MobileReaderEngine;

import app.codec.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;

import payment.ReaderIOType;
import payment.ReaderSupportFeatureType;

import app.reader.callback.DeviceCallback;

public class ReaderStatusNotifierService extends Service implements DeviceCallback, StatusListener {

    /**
     * Null until registerListeners creates it, then reused by every send helper; extras stay on it
     * from one send to the next.
     */
    public Intent statusIntent;
    /**
     * Static, so it is shared across instances; set true on a USB attach or a headset with a
     * microphone, and false on a USB detach or any other headset state.
     */
    public static boolean connected = false;

    // Cleared while a headset plug event is being handled, set again once the state update is done
    public boolean headsetReady = true;

    /**
     * Registered only when BaseDeviceManager reports ready; see registerListeners.
     */
    public final ReaderStatusNotifierService.HeadsetReceiver headsetReceiver = new ReaderStatusNotifierService.HeadsetReceiver();

    /**
     * Registered three times in registerUsbReceivers, once for each filter: the permission result,
     * device attached and device detached.
     */
    public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("InlinedApi")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra("device");
            // Events with no action, with no device, or from a device whose vendor ID differs from
            // the value getFirmwareLevel returns are ignored.
            if (!TextUtil.isNullOrEmpty(action)
                    && device != null
                    && device.getVendorId() == MobileReaderEngine.getInstance3().getFirmwareLevel()) {
                if (action.equals("my.com.elnefen.permission.USB_PERMISSION")) {
                    BaseDeviceManager.getFactory().getLogger().info(":: USB request permission");
                    // Locks on this receiver object, so only one permission result is applied at a
                    // time.
                    synchronized (this) {
                        // A granted permission hands the device to the engine; a denial is handled
                        // like a detach of the active reader.
                        if (intent.getBooleanExtra(
                                "permission", false)) {
                            MobileReaderEngine.getInstance3()
                                    .registerUsbDevice(device);
                        } else {
                            MobileReaderEngine.getInstance3().getActiveReader()
                                    .onDetach();
                        }
                    }
                } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    BaseDeviceManager.getFactory().getLogger().info(":: USB device attached");
                    connected = true;
                    MobileReaderEngine.getInstance3().connectAnyReader(context);
                    // onAttach goes to whatever getActiveReader returns after connectAnyReader has
                    // run.
                    MobileReaderEngine.getInstance3().getActiveReader()
                            .onAttach();
                } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                    BaseDeviceManager.getFactory().getLogger()
                            .info(":: USB device detached");
                    connected = false;
                    MobileReaderEngine.getInstance3().getActiveReader()
                            .onDetach();
                }
            }
        }
    };

    public ReaderStatusNotifierService() {
    }

    @Override
    public void onCreate() {
        // Hooks up the handlers and receivers as soon as the service exists; statusIntent is only
        // available after this call.
        registerListeners();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is used only as a started
        // service.
        return null;
    }

    @Override
    public void onDestroy() {
        // Undoes registerListeners using the same readiness and support checks.
        unregisterListeners();
    }

    @Override
    public void onMessage(String s) {
        // Each callback below maps to one fixed status string, and receivers match on these exact
        // strings, so renaming one changes what they see.
        sendStringData("PrinterConnected", s);
    }

    @Override
    public void onResult(boolean b, String s) {

    }

    @Override
    public void onReady() {

    }

    @Override
    public void onTimeout() {
        sendStatus("ReceiveOnBoardKernelData");

    }

    @Override
    public void onWarning(String s) {
        sendStringData("PrinterPrintReceiptFailed", s);
    }

    @Override
    public void onRetry() {
        sendStatus("ReceiveTappedTriggeredOnBoard");
    }

    @Override
    public void onReset() {
        // Uses a fresh intent rather than statusIntent, so it carries only the status and no
        // leftover data; no package is set on it, so delivery is not limited to this app.
        Intent statusIntent = new Intent("my.com.elnefen.SSMobileReaderEngine.integration.common.ReaderStatusNotifierService");
        statusIntent.putExtra("status", "ConnectionFailed");
        // Receivers must hold ACCESS_NETWORK_STATE to get any of these broadcasts.
        sendBroadcast(statusIntent, "android.permission.ACCESS_NETWORK_STATE");
    }

    @Override
    public void onInfo(String s) {
        sendStringData("ReaderFailedWithError", s);
    }

    @Override
    public void onEnabled(boolean b) {
        if (b) {
            sendStatus("PinVerificationStatusReceived");
        } else {
            sendStatus("PinVerificationErrorReceived");
        }

    }

    @Override
    public void onIdle() {
        sendStatus("BaseHostAuthenticationUpdateProgress");
    }

    @Override
    public void onCancel() {
        sendStatus("WaitForCardTimeOut");
    }


    @Override
    public void onFinish3() {
        sendStatus("ReceiveSwipe");
    }

    @Override
    public void onStop2() {
        sendStatus("PrinterDisconnected");
    }

    @Override
    public void onStart2() {
        sendStatus("PrinterPrintReceiptDone");
    }

    @Override
    public void onSuspend() {
        sendStatus("ReaderConnectingInProgress");
    }

    @Override
    public void onOpen() {
        sendStatus("CardReady");
    }

    @Override
    public void onClose() {
        sendStatus("UpdateProgress");
    }

    @Override
    public void onConnected() {
        sendStatus("CardReadyFailed");
    }

    @Override
    public void onStatusMessage(boolean forceClose, String message) {
        // Packs both arguments as strings in order; for example forceClose true with a null
        // message gives ["true", ""], because a null message becomes the empty string.
        ArrayList<String> statusMessage = new ArrayList<String>();
        statusMessage.add(String.valueOf(forceClose));
        statusMessage.add(message != null ? message : "");

        sendStringListData("ConnectionFailed", statusMessage);
    }

    @Override
    public void onTextData(String content) {
        sendStringData("ReaderConnected", content);
    }

    @Override
    public void onRawData(byte[] content) {
        // A null array is allowed here; sendBytesData then removes the data extra.
        sendBytesData("ReceiveMagstripeData", content);
    }

    @Override
    public void onDisconnect() {
        sendStatus("ReaderDisconnected");
    }

    @Override
    public void onCardPresence(boolean present) {
        this.sendBooleanData("ReaderFinishPerformingUpdate", present);
    }

    @Override
    public void onFeatureAmount(EnumSet<ReaderSupportFeatureType> feature, double amount) {
        // Only the amount is sent, boxed as a Double; the feature set argument is not included.
        sendSerializableData("ReaderUpdateFirmwareProgress", amount);

    }

    @Override
    public void onFeatures(EnumSet<ReaderSupportFeatureType> supportId) {
        // EnumSet is Serializable, so the whole set goes in as the data extra.
        sendSerializableData("ReaderNeedsToPerformingUpdate", supportId);
    }

    public final void registerListeners() {
        // With no BaseDeviceManager instance nothing is registered and statusIntent stays null,
        // which the send helpers need to be set.
        if (BaseDeviceManager.getInstance() != null) {
            BaseDeviceManager.getInstance().setHandler(this);
            if (BluetoothController.getInstance() != null) {
                BluetoothController.getInstance().setListener(this);
            }

            // The action is this class's full name, the same string onReset uses for its own
            // intent.
            statusIntent = new Intent(ReaderStatusNotifierService.class.getName());
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger()
                        .debug("readerStatusNotifierServiceOnCreate iotype = "
                                + BaseDeviceManager.getInstance().getDeviceInfo()
                                .getLabel());
            }
            // Headset events are watched only when the manager is ready, and USB events only when
            // it is supported.
            if (BaseDeviceManager.getInstance().isReady()) {
                this.registerHeadsetReceiver();
            }

            if (BaseDeviceManager.getInstance().isSupported()) {
                this.registerUsbReceivers();
            }
        }

    }

    public final void unregisterListeners() {
        if (BaseDeviceManager.getInstance() != null) {
            // The checks mirror registerListeners because unregisterReceiver throws
            // IllegalArgumentException for a receiver that was never registered.
            if (BaseDeviceManager.getInstance().isReady()) {
                this.unregisterReceiver(this.headsetReceiver);
            }
            if (BaseDeviceManager.getInstance().isSupported()) {
                // One call removes all three filter registrations of usbReceiver.
                this.unregisterReceiver(this.usbReceiver);
            }
        }

    }


    /**
     * Overwrites "status" and "data" on the shared intent and limits delivery to this app's
     * package before broadcasting.
     */
    public final void sendStringData(String statusType, String data) {
        statusIntent.putExtra("status", statusType);
        statusIntent.putExtra("data", data);
        statusIntent.setPackage(getApplicationContext().getPackageName());
        sendBroadcast(statusIntent, "android.permission.ACCESS_NETWORK_STATE");
    }

    public final void sendStringListData(String statusType, ArrayList<String> data) {
        statusIntent.putExtra("status", statusType);
        statusIntent.putStringArrayListExtra("data", data);
        statusIntent.setPackage(getApplicationContext().getPackageName());
        sendBroadcast(statusIntent, "android.permission.ACCESS_NETWORK_STATE");

    }

    /**
     * Sets only "status", so any "data" from an earlier send stays on the intent and goes out with
     * this status.
     */
    public final void sendStatus(String statusType) {
        statusIntent.putExtra("status", statusType);
        statusIntent.setPackage(getApplicationContext().getPackageName());
        sendBroadcast(statusIntent, "android.permission.ACCESS_NETWORK_STATE");
    }

    /**
     * Does not call setPackage itself; the package is whatever an earlier send left on the shared
     * intent, if any.
     */
    public final void sendBooleanData(String statusType, boolean data) {
        this.statusIntent.putExtra("status", statusType);
        this.statusIntent.putExtra("data", data);
        this.sendBroadcast(this.statusIntent, "android.permission.ACCESS_NETWORK_STATE");
    }

    public final void sendBytesData(String statusType, byte[] data) {
        statusIntent.putExtra("status", statusType);
        // Removing the extra on null keeps bytes from a previous send from going out with this
        // status.
        if (data != null) {
            statusIntent.putExtra("data", data);
        } else {
            statusIntent.removeExtra("data");
        }

        statusIntent.setPackage(getApplicationContext().getPackageName());
        sendBroadcast(statusIntent, "android.permission.ACCESS_NETWORK_STATE");

    }

    public final void sendSerializableData(String statusType, Serializable data) {
        statusIntent.putExtra("status", statusType);
        statusIntent.putExtra("data", data);
        statusIntent.setPackage(getApplicationContext().getPackageName());
        sendBroadcast(statusIntent,"android.permission.ACCESS_NETWORK_STATE");

    }

    public final void registerHeadsetReceiver() {
        this.registerReceiver(this.headsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
        // Starts from the disconnected state right after registering, so an audio-jack reader is
        // paused until a plug event with a microphone arrives.
        this.updateHeadsetState(false);
    }

    @SuppressLint("InlinedApi")
    public final void registerUsbReceivers() {
        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
            BaseDeviceManager.getFactory().getLogger().debug("startUSBChecking");
        }

        // From API 33 the permission receiver is registered as not exported, so only this app can
        // reach it through that filter; attach and detach use the two-argument form on every
        // version.
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(
                    this.usbReceiver,
                    new IntentFilter(
                            "my.com.elnefen.permission.USB_PERMISSION"),
                    RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(
                    this.usbReceiver,
                    new IntentFilter(
                            "my.com.elnefen.permission.USB_PERMISSION"));
        }
        this.registerReceiver(
                this.usbReceiver,
                new IntentFilter(
                        "android.hardware.usb.action.USB_DEVICE_ATTACHED"));
        this.registerReceiver(
                this.usbReceiver,
                new IntentFilter(
                        "android.hardware.usb.action.USB_DEVICE_DETACHED"));
    }

    /**
     * The parameter shadows the static connected field; this method never writes that field, and
     * the receiver threads set it after this returns.
     */
    public final void updateHeadsetState(boolean connected) {
        if (connected) {
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("%s: %s", "ReaderStatusNotifierImpl", "updateHeadsetState -- connected");
            }
            // On connect the reader is started and connected only when auto-connect is enabled;
            // otherwise only the debug log runs.
            if (BaseDeviceManager.getFactory().isAutoConnectEnabled()) {
                MobileReaderEngine.getInstance3().startReader();
                MobileReaderEngine.getInstance3().connectAnyReader(this.getApplicationContext());
            }
        } else {
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("%s: %s", "ReaderStatusNotifierImpl", "updateHeadsetState -- disconnected");
            }
            // A disconnect only affects an audio-jack reader: it is paused, and the connection
            // state is reported false only if the pause took effect.
            if (MobileReaderEngine.getInstance3().getDeviceInfo() == ReaderIOType.ReaderIOTypeAudioJack) {
                MobileReaderEngine.getInstance3().pauseReader(MobileReaderEngine.getInstance3().getActiveReader());
                if (MobileReaderEngine.getInstance3().isPaused()) {
                    MobileReaderEngine.getInstance3().updateConnectionState(false, MobileReaderEngine.getInstance3().getActiveReader());
                }
            }
        }

        // Reopens the gate in HeadsetReceiver, so plug events that arrived while this ran were
        // dropped rather than queued.
        this.headsetReady = true;
    }


    public class HeadsetReceiver extends BroadcastReceiver {
        public HeadsetReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ReaderStatusNotifierService.this.headsetReady) {
                // Closes the gate before the work starts, so a second plug event cannot start a
                // parallel update.
                ReaderStatusNotifierService.this.headsetReady = false;
                int state = intent.getIntExtra("state", 0);
                int microphone = intent.getIntExtra("microphone", 0);
                // State 1 means plugged in and microphone 1 means the headset has a microphone;
                // earphones without one give state 1, microphone 0 and take the disconnected
                // branch, as does an unplug with state 0.
                if (state == 1 && microphone == 1) {
                    (new Thread() {
                        // The update runs on a new thread, off the thread that delivers
                        // broadcasts, and connected is set only after it returns.
                        public void run() {
                            ReaderStatusNotifierService.this.updateHeadsetState(true);
                            connected = true;
                        }
                    }).start();
                } else {
                    (new Thread() {
                        public void run() {
                            ReaderStatusNotifierService.this.updateHeadsetState(false);
                            connected = false;
                        }
                    }).start();
                }
            }

        }
    }

}
