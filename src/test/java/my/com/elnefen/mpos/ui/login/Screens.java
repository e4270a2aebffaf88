package my.com.elnefen.mpos.ui.login;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.Supplier;

import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableTextInputLayout;
import my.com.elnefen.mpos.common.internal.BackgroundHandlerService;

/** A user at the sign-in screens: opens a screen with the intent the app gives it, types, taps and waits for what follows. */
public final class Screens {
    private Screens() {
    }

    /** The system's part: the app's background service that every screen binds. */
    static void bindBackgroundService() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundHandlerService.class), new Binder());
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** Opens the screen that the last started intent names, with that intent. */
    public static Activity follow(Intent intent) throws ClassNotFoundException {
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    static void type(View screen, int field, String text) {
        ((CustomClearableTextInputLayout) screen.findViewById(field)).setText(text);
    }

    public static void type(Activity screen, int field, String text) {
        type(screen.getWindow().getDecorView(), field, text);
    }

    static CharSequence errorOf(Activity screen, int field) {
        return ((CustomClearableTextInputLayout) screen.findViewById(field)).getError();
    }

    public static void tap(Activity screen, int button) {
        idle();
        screen.findViewById(button).performClick();
    }

    /** Waits (the service calls run on background threads) until the app starts a screen, and returns its intent. */
    public static Intent nextScreen() {
        return await(() -> {
            Intent next;
            do { // the permission controller's screen and other outside ones carry no component
                next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            } while (next != null && next.getComponent() == null);
            return next;
        });
    }

    /** Forgets the screens started so far (those the test does not follow). */
    public static void forgetStartedScreens() {
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /** Waits until the app opens a page outside it (a view intent), and returns its address. */
    static String nextUri() {
        return await(() -> {
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next == null || next.getData() == null ? null : next.getData().toString();
        });
    }

    /** Waits until a dialog shows, and returns its message. */
    static String dialogMessage() {
        return await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) return null;
            TextView message = dialog.findViewById(android.R.id.message);
            return message == null ? null : message.getText().toString();
        });
    }

    public static <T> T await(Supplier<T> what) {
        for (int i = 0; i < 300; i++) {
            idle();
            T value = what.get();
            if (value != null) return value;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("nothing came");
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
