package util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;
import java.util.TimeZone;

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

    /** The device's identifier for this app's signing key (Settings.Secure.ANDROID_ID). */
    public static String getUDID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The device's model, e.g. "SM-A515F". */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /** The language the device is set to, e.g. "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The device's time zone id, e.g. "Asia/Brunei". */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
