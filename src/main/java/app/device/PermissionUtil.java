/*
 * Wraps Android runtime permission checks and requests, and posts a local broadcast that carries
 * the outcome of a check. checkPermission maps the platform result onto PermissionResult. Its int
 * value is what broadcastPermissionStatus puts in the "status" extra, next to the caller's "data"
 * code.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import util.MainThreadRunner;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.functions.Predicate;

public final class PermissionUtil {

  /**
   * A null activity or permission array is ignored. data is the request code that the activity
   * gets back in its permission result callback.
   */
  public static final void requestPermissions(final Activity activity, String[] permissions, int data) {
    if (activity == null || permissions == null) {
        return;
    }
    ActivityCompat.requestPermissions(activity, permissions, data);
  }

  /**
   * Returns true, and asks for nothing, when at least one permission should have a rationale shown
   * first. For example, with two permissions where only the second needs a rationale, the result
   * is true and no request is made. When neither needs one, the request is sent and the result is
   * false.
   */
  public static boolean requestPermissionsWithRationale(final Activity activity,
      String[] permissions, int data) {
    if (activity == null || permissions == null) {
        return false;
    }
    // true when any of the permissions needs a rationale shown first
    boolean blFlag = (Boolean) Observable.fromArray(permissions).map(new Function<String, Boolean>() {
      @Override
      public Boolean apply(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
      }
    }).any(new Predicate<Boolean>() {
      @Override
      public boolean test(Boolean value) {
        return value;
      }
    }).blockingGet();

    if (!blFlag) {
      requestPermissions(activity, permissions, data);
    }
    return blFlag;
  }

  /**
   * A null context or result is ignored, and a context that is not a ContextWrapper throws. The
   * broadcast is sent from the main thread through MainThreadRunner.
   */
  public static final void broadcastPermissionStatus(final Context context,
      final int data, final PermissionResult result) {
    if (context == null || result == null) {
        return;
    }
    if (!(context instanceof ContextWrapper)) {
        throw new IllegalArgumentException();
    }
    MainThreadRunner.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent();
        intent.setAction("com.example.location.PERMISSION");
        intent.putExtra("data", data);
        intent.putExtra("status", result.getValue());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }
    });
  }

  /**
   * A null context or permission counts as NOT_GRANT, and so does any platform result other than
   * granted or denied.
   */
  public static final PermissionResult checkPermission(Context context, String permission) {
    if (!isRuntimePermissionRequired()) {
        return PermissionResult.GRANT;
    }
    if (context == null || permission == null) {
        return PermissionResult.NOT_GRANT;
    }
    int checkResult = ContextCompat.checkSelfPermission(context, permission);
    if (checkResult == PackageManager.PERMISSION_GRANTED) {
        return PermissionResult.GRANT;
    }
    if (checkResult == PackageManager.PERMISSION_DENIED) {
        return PermissionResult.DENIED;
    }
    return PermissionResult.NOT_GRANT;
  }

  public static final boolean isRuntimePermissionRequired() {
    return true;
  }

  /**
   * True only for GRANT. DENIED and NOT_GRANT both give false.
   */
  public static final boolean hasPermission(Context context, String permission) {
    return checkPermission(context, permission) == PermissionResult.GRANT;
  }

  /**
   * Outcome of a permission check; the value travels in the "status" extra of the broadcast.
   */
  public enum PermissionResult {
    GRANT(0), NOT_GRANT(1), DENIED(2);

    public final int value;

    PermissionResult(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    /**
     * An unknown value reads as NOT_GRANT.
     */
    public static PermissionResult fromValue(int value) {
      // For example, 2 maps to DENIED.
      for (PermissionResult result : values()) {
        if (result.value == value) {
          return result;
        }
      }
      return NOT_GRANT;
    }
  }
}
