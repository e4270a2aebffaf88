package util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.graphics.drawable.IconCompat;

import java.io.ByteArrayOutputStream;

public class DisplayUtils {
    public static final void hideKeyboard(final Activity activity) {
        // "input_method" is Context.INPUT_METHOD_SERVICE. Nothing happens when no view has focus.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
        if (activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static final float dpToPx(final Context context, final float value) {
        // Unit 1 is COMPLEX_UNIT_DIP; for example, 25dp at density 2.0 gives 50px.
        return TypedValue.applyDimension(1, value, context.getResources().getDisplayMetrics());
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The intrinsic size must be positive. A drawable reporting -1, such as a plain colour,
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static IconCompat drawableToIcon(Drawable drawable) {
        // A BitmapDrawable's own bitmap is used directly; any other drawable is first rendered
        // into a new bitmap.
        if(drawable instanceof BitmapDrawable) {
            return IconCompat.createWithAdaptiveBitmap(((BitmapDrawable) drawable).getBitmap());
        }

        return IconCompat.createWithAdaptiveBitmap(drawableToBitmap(drawable));
    }

    public static final StateListDrawable createStateDrawable(final Drawable normal, final Drawable pressed) {
        StateListDrawable stateDrawable = new StateListDrawable();

        // A minus sign means the state must be absent. Three sets map to pressed and the empty set
        // to normal. The first matching set wins, so the empty catch-all must stay last.
        stateDrawable.addState(new int[]{16842908, -16842919}, pressed);
        stateDrawable.addState(new int[]{16842908, 16842919}, pressed);
        stateDrawable.addState(new int[]{-16842908, 16842919}, pressed);
        stateDrawable.addState(new int[0], normal);
        return stateDrawable;
    }

    /**
     * Returns one measure chosen by type code, and 0 for an unknown code. 1600 is the rounded
     * diagonal in inches, 1500/1400 are height/width in pixels, 1300/1200 are width/height in dp,
     * and 1100 is density.
     */
    public static final float getScreenDimension(final Context context, final int type) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displaymetrics);
        float height = displaymetrics.heightPixels;
        float width = displaymetrics.widthPixels;
        float density = context.getResources().getDisplayMetrics().density;
        // For example, 1080 px wide at density 2.625 gives about 411dp.
        float dpHeight = height / density;
        float dpWidth = width / density;

        // Diagonal in inches from the physical dpi. For example, 1080x1920 px at 400 dpi gives
        // sqrt(2.7² + 4.8²) ≈ 5.5, which case 1600 rounds to 6.
        float screenSize = (float) Math.sqrt(Math.pow(width / displaymetrics.xdpi, 2) + Math.pow(height / displaymetrics.ydpi, 2));
        float dp = 0;

        switch (type) {
            case 1600:
                dp = Math.round(screenSize);
                break;
            case 1500:
                dp = height;
                break;
            case 1400:
                dp = width;
                break;
            case 1300:
                dp = dpWidth;
                break;
            case 1200:
                dp = dpHeight;
                break;
            case 1100:
                dp = density;
                break;
            default:
                break;
        }

        return dp;
    }

    /**
     * Opens the soft keyboard for the view that has focus in the activity; nothing without one.
     */
    public static final void showKeyboard(final Activity activity) {
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Keeps the screen's text at the given scale of its design, whatever font size the device is
     * set to: the layouts of the payment screens are drawn for scale 1.0.
     */
    @SuppressWarnings("deprecation")
    public static final void applyScale(final Activity activity, final float scale) {
        android.content.res.Configuration configuration = activity.getResources().getConfiguration();
        if (configuration.fontScale != scale) {
            configuration.fontScale = scale;
            activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
        }
    }

    /**
     * Clears what the screen shows over its content (the focused field and its keyboard) before
     * an alert is put in front.
     */
    public static final void resetDisplay(final Activity activity) {
        hideKeyboard(activity);
        if (activity.getCurrentFocus() != null) {
            activity.getCurrentFocus().clearFocus();
        }
    }

    /**
     * Flags of a screen the launcher routes to: an open copy of it is brought back rather than
     * a second one stacked.
     */
    public static final int getActivityFlags() {
        return android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP;
    }

    /**
     * Flags of the app's start from outside a screen (a receiver): a task of its own, cleared.
     */
    public static final int getLaunchFlags() {
        return android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK;
    }

    /**
     * Starts the screen that the intent action names, of the device's own apps when includePackage
     * holds this app's package too; a task of its own, since the caller may not be a screen.
     */
    public static void launchIntent(Context context, String action, boolean includePackage) {
        android.content.Intent intent = new android.content.Intent(action);
        if (includePackage) {
            intent.setData(android.net.Uri.fromParts("package", context.getPackageName(), null));
        }
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The bitmap as PNG in Base64 (no line breaks), the form images are stored and sent in.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reads a Base64 image back into a bitmap; null for null, empty or undecodable text.
     */
    public static Bitmap decodeBitmap(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
