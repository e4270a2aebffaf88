package util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Device checks called under this name.
 */
public final class ConnectivityChecker {

    /**
     * True when Google Play services cannot be used on this device; with showDialog and an
     * activity, the Play services error dialog is shown as well.
     */
    public static boolean checkAvailable(Context context, boolean showDialog, Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS && showDialog && activity != null) {
            availability.getErrorDialog(activity, status, 0).show();
        }
        return status != ConnectionResult.SUCCESS;
    }
}
