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
     * Set once the app may see every installed package (QUERY_ALL_PACKAGES granted, or not needed
     * below Android 11): the root check then looks for root managers among them too.
     */
    private static boolean allPackagesVisible = false;

    private static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su"
    };

    public static void enableQueryAllPackages(Context context) {
        allPackagesVisible = true;
    }

    /**
     * Shows the rooted-device alert when the device is rooted (an su binary, a test-keys build, a
     * root manager installed) or the app is not signed with the key whose SHA-256 certificate
     * digest is appSigningHash (hex).
     */
    public static void showRootDetectedAlert(Context context, String appSigningHash) {
        if (isRooted(context) || !appSigningHash.equalsIgnoreCase(getSigningHash(context))) {
            app.ui.dialog.AlertDialogManager.show3(context, null,
                    app.ui.dialog.AlertDialogType.AlertDialogTypeNoAction, 0,
                    context.getString(com.baiduri.tap2pay.R.string.ALERT_JAIL_BROKEN_DEVICE),
                    context.getString(com.baiduri.tap2pay.R.string.ALERT_JAIL_BROKEN_DEVICE_MSG,
                            context.getString(com.baiduri.tap2pay.R.string.app_name)),
                    null, null);
        }
    }

    private static boolean isRooted(Context context) {
        try {
            checkRootedDevice(context);
        } catch (Exception e) {
            return true;
        }
        if (allPackagesVisible) {
            android.content.pm.PackageManager packageManager = context.getPackageManager();
            for (String packageName : ROOT_PACKAGES) {
                try {
                    packageManager.getPackageInfo(packageName, 0);
                    return true;
                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    // not installed
                }
            }
        }
        return false;
    }

    /**
     * The SHA-256 digest (upper-case hex) of the certificate the app is signed with, or "" when it
     * cannot be read.
     */
    @SuppressWarnings("deprecation")
    private static String getSigningHash(Context context) {
        try {
            android.content.pm.PackageManager packageManager = context.getPackageManager();
            android.content.pm.Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.content.pm.SigningInfo signingInfo = packageManager.getPackageInfo(context.getPackageName(),
                        android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signatures = signingInfo == null ? null : signingInfo.getApkContentsSigners();
            } else {
                signatures = packageManager.getPackageInfo(context.getPackageName(),
                        android.content.pm.PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isDeveloperOptionsEnabled(Context context) {
        return android.provider.Settings.Global.getInt(context.getContentResolver(),
                android.provider.Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    /**
     * False while the screen can be shown elsewhere: a presentation display is attached (cast,
     * HDMI, wireless display) or the activity runs on another display than the device's own.
     */
    public static boolean isDeviceSafe(Activity activity) {
        android.hardware.display.DisplayManager displayManager =
                (android.hardware.display.DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager != null && displayManager.getDisplays(
                android.hardware.display.DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0) {
            return false;
        }
        return activity.getWindowManager().getDefaultDisplay().getDisplayId() == android.view.Display.DEFAULT_DISPLAY;
    }

    public static void openAppSettings(Context context) {
        android.content.Intent intent = new android.content.Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openLocationSettings(Context context) {
        android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (!(context instanceof Activity)) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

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
