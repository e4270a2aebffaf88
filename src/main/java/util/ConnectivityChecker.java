package util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import error.ErrorType;
import error.ReaderException;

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

    /** Where an su binary is found on a rooted device. */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};

    /** Throws when the device is rooted: a test-keys build or an su binary. */
    public static void checkRootedDevice(Context context) throws Exception {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            throw new SecurityException("Rooted device: test-keys build");
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                throw new SecurityException("Rooted device: " + path);
            }
        }
    }

    /** The error of a call that cannot go out (no network connection, -1009), or null. */
    public static ReaderException checkConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return new ReaderException("SSMobileHttpEngine", ErrorType.SSErrorTypeApplication, "-1009", null,
                    "The Internet connection appears to be offline.", null, null);
        }
        return null;
    }
}
