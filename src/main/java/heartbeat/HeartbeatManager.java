/*
 * Keeps one lazily created manager that forwards start, reschedule and stop requests to
 * HeartbeatJobService, passing one shared interval. initialize must run before getInstance, which
 * throws IllegalStateException until then.
 */
package heartbeat;


import android.content.Context;

import my.com.elnefen.SSMobileMPOSCore.tms.HeartbeatJobService;

public class HeartbeatManager {

    public static HeartbeatManager instance;
    public static boolean initialized = false;
    /**
     * 300000 ms is five minutes. Both startHeartbeat and scheduleHeartbeat pass it.
     */
    public static long intervalMillis = 300000L;

    public static HeartbeatManager getInstance() {
        if(initialized) {
            return instance;
        } else {
            throw new IllegalStateException();
        }
    }

    public static HeartbeatManager initialize(Context context) {
        // Repeat calls return the instance created by the first call.
        if(initialized) {
            return instance;
        } else {
            instance = new HeartbeatManager();
            initialized = true;
        }

        return instance;
    }

    public void startHeartbeat(Context context) {
        HeartbeatJobService.startService(context, intervalMillis);
    }

    public void scheduleHeartbeat(Context context) {
        HeartbeatJobService.resetService(context, intervalMillis);
    }

    public void stop(Context context) {
        HeartbeatJobService.stopService(context);
    }

}
