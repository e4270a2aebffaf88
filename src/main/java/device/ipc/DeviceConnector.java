/*
 * Binds to a device service in another package and shares the resulting DeviceServiceHolder
 * through static fields. connect, under one lock, either hands the existing holder to the caller
 * or starts bindService. In the second case it chains the new callback after any callback still
 * pending, so both hear the outcome. serviceConnection stores the holder when the binding arrives,
 * fires the pending callback and clears it; on disconnect it drops the holder and rebinds. When
 * bindService succeeds, a receiver for package-added broadcasts is registered so that installing
 * the target package later triggers another connect.
 */
package device.ipc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import callback.ResultCallback;

import java.util.Objects;

public class DeviceConnector {
    /**
     * The callback waiting for the current bind; null when no bind is in flight or once the result
     * has been delivered.
     */
    public static volatile ResultCallback<DeviceServiceHolder> connectCallback;
    /**
     * Guards service and connectCallback across connect and both serviceConnection methods.
     */
    public static final Object lock = new Object();
    public static volatile DeviceServiceHolder service = null;
    /**
     * The application context, not the caller's, so the reconnect paths in the receiver and
     * onServiceDisconnected can reuse it.
     */
    public static Context appContext;
    /**
     * Records the result of the last bindService call, not whether the service is currently
     * connected.
     */
    public static boolean bound = false;
    public static PackageReceiver packageReceiver;
    /**
     * Fixed in the static initializer below from Base64 text; flag 2 is Base64.NO_WRAP.
     */
    public static final String packageName;

    static {
        String str = new String(Base64.decode("Y29tLmNlbnRlcm0uY3BheXNka3E=",2));
        packageName = str;
    }

    public static Object getLock() {
        return lock;
    }

    public static DeviceServiceHolder getService() {
        return service;
    }

    public static DeviceServiceHolder setService(DeviceServiceHolder holder) {
        service = holder;
        return holder;
    }

    public static Context getContext() {
        return appContext;
    }

    public static ResultCallback getCallback() {
        return connectCallback;
    }

    public static ResultCallback setCallback(ResultCallback callback) {
        connectCallback = callback;
        return callback;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static void connect(final Context context, final ResultCallback<DeviceServiceHolder> callback) {
        // A null context fails at once with NullPointerException carrying this message.
        Objects.requireNonNull(context, "Context can't be null");

        synchronized (getLock()) {
            // Counts as connected only when both the holder and its manager are non-null;
            // asInterface returns null for a null binder, so a holder with a null manager triggers
            // a new bind.
            if (getService() == null || getService().getManager() == null) {
                appContext = context.getApplicationContext();
                // bindService. Start SDK service first.
                Intent intent = new Intent();
                // The intent names an explicit component and package plus an action, so it can
                // bind only to that package's service.
                intent.setComponent(new ComponentName(DeviceConnector.packageName, "com.pos.sdk.CpaySdkQService"));
                intent.setPackage(DeviceConnector.packageName);
                intent.setAction("com.pos.sdk.device");

                // A bind is already pending. The new wrapper reports first to the earlier callback
                // and then to this caller. Example: A calls connect, then B calls before the
                // service arrives; onResult reaches A, then B.
                if (connectCallback != null) {
                    final ResultCallback<DeviceServiceHolder> previousCallback = connectCallback;
                    connectCallback = new ResultCallback<DeviceServiceHolder>() {

                        @Override
                        public void onError(int errCode, String errMessage) {
                            // Any error reaches both callbacks with the code -1.
                            previousCallback.onError(-1, errMessage);
                            if (callback != null) {
                                callback.onError(-1, errMessage);
                            }
                        }

                        @Override
                        public void onResult(DeviceServiceHolder t) {
                            previousCallback.onResult(t);
                            if (callback != null) {
                                callback.onResult(t);
                            }
                        }
                    };
                } else {
                    // With a null caller callback nothing is pending, and the connected service is
                    // only stored.
                    connectCallback = callback;
                }
                Log.e("DevicesFactory","create: start bindService");
                // BIND_AUTO_CREATE starts the remote service if it is not already running.
                if (appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    bound = true;
                    // This check keeps reconnects from registering the receiver a second time.
                    if (packageReceiver == null) {
                        registerPackageReceiver(appContext);
                    }
                } else {
                    bound = false;
                    // The pending callback is taken and cleared before it is called, so a failed
                    // bind is reported once with code -2 and the next connect starts fresh.
                    final ResultCallback<DeviceServiceHolder> pending = connectCallback;
                    connectCallback = null;
                    if (pending != null) {
                        pending.onError(-2, "SDK NOT FOUND");
                    }
                }
            } else if (callback != null) {
                // Already connected: hand over the existing service
                callback.onResult(getService());
            }
        }
    }

    /**
     * Listens for ACTION_PACKAGE_ADDED with the package data scheme and reuses any existing
     * receiver object; each call registers that receiver again.
     */
    public static void registerPackageReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme("package");
        if (packageReceiver == null) {
            packageReceiver = new PackageReceiver();
        }
        context.registerReceiver(packageReceiver, intentFilter);
    }


    public static class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The scheme-specific part of a "package:" URI is the package name; missing data gives
            // an empty string.
            String packageName = intent.getData() == null ? "" : intent.getData().getSchemeSpecificPart();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Action:").append(action).append(">>>")
                    .append("PackageName:").append(packageName);
            // Matches the target package exactly or any package name that starts with it; the
            // startsWith test alone already covers equality.
            if (getPackageName().equals(packageName) || (packageName).startsWith(getPackageName())) {
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append(">>").append(packageName).append(">>")
                        .append("服务安装完成，正在绑定服务...");
                // Reconnects using the stored application context with no new callback; a callback
                // still pending from an earlier connect stays chained.
                DeviceConnector.connect(getContext(), null);
            }

        }
    }

    public static final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            synchronized (getLock()) {
                // Wraps the new binder, then delivers it once to the pending callback and clears
                // the callback, so later connections don't call it again.
                setService(new DeviceServiceHolder(IDeviceManager.Stub.asInterface(iBinder)));

                if (getCallback() != null) {
                    getCallback().onResult(getService());
                    setCallback(null);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Drops the dead holder, then rebinds at once, keeping any callback still pending.
            synchronized (getLock()) {
                setService(null);
                // Calls connect while already holding the lock; Java monitors are reentrant, so
                // the nested synchronized block in connect does not deadlock.
                connect(getContext(), null);
            }
        }
    };

}
