package my.com.elnefen.mpos;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.config2.UserSession;
import app.device.KeystoreStorage;
import my.com.elnefen.mpos.common.internal.BackgroundHandlerService;
import testing.SoftAndroidKeyStore;

/**
 * The app's start the way the system runs it in Robolectric: the application from the manifest, then the
 * launcher, whose permission requests are granted and answered, and each screen it routes to in turn,
 * until one starts no other. Returns the screens in the order they came to the front (the last is in front).
 */
public final class AppStart {
    private AppStart() {
    }

    public static List<Activity> run() throws Exception {
        return run(null);
    }

    /** The same, for the launcher started with this intent (a link or another app's request); null: from the launcher. */
    public static List<Activity> run(Intent launch) throws Exception {
        SSMPOSApp app = (SSMPOSApp) RuntimeEnvironment.getApplication();
        // the session object outlives the test's application: a new process reads these settings afresh
        UserSession.getInstance().accessPrompted = null;
        UserSession.getInstance().firstTimeLogin = null;
        UserSession.getInstance().fingerprintEnabled = null;
        SoftAndroidKeyStore.install(); // the device key store, in memory
        KeystoreStorage.ensureKeyPair(app);
        // the screens bind the app's background service, which the system would start
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundHandlerService.class), new Binder());
        Activity front = Robolectric.buildActivity(SSMPOSMainActivity.class, launch).setup().get();
        List<Activity> screens = new ArrayList<>();
        screens.add(front);
        while (true) {
            ShadowActivity.PermissionsRequest request, answered = null;
            while ((request = Shadows.shadowOf(front).getLastRequestedPermission()) != null && request != answered) {
                answered = request;
                Shadows.shadowOf(app).grantPermissions(request.requestedPermissions);
                front.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                idle();
            }
            idle();
            Intent next = Shadows.shadowOf(front).getNextStartedActivity();
            while (next != null && next.getComponent() == null) { // the permission controller's screen
                next = Shadows.shadowOf(front).getNextStartedActivity();
            }
            if (next == null) {
                return screens;
            }
            front = (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            screens.add(front);
        }
    }

    /** Runs what the main thread has due, including the launcher's delayed checks (up to a few seconds). */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }
}
