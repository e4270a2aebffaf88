package app.session;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The Bluetooth printer link's session (BluetoothController.getFactory()): the screen in front,
 * which each base screen registers when it is created. Held weakly, so a finished screen is not
 * kept alive by the link.
 */
public class SessionHolder {
    private WeakReference<Activity> activity = new WeakReference<>(null);

    public void registerActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        return activity.get();
    }
}
