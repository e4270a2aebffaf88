package my.com.elnefen.mpos.ui;

import static my.com.elnefen.mpos.ui.login.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.baiduri.tap2pay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.config2.UserSession;
import my.com.elnefen.mpos.AppStart;
import stubs.backend.BackendServer;
import testing.Backend;

/**
 * The app on a phone of 360 by 740 dp, walked by touch from its start: each control on the way is shown whole on
 * the screen with a size, and a touch at its centre reaches it (the screen, page or dialog it opens follows).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreensTest {
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = Backend.start();
    }

    @After
    public void stop() {
        UserSession.getInstance().setLoggedIn(false); // the session object outlives the test's application
        server.stop();
    }

    @Test
    public void theWayInFromTheStartIsWholeOnThePhoneAndTakesTouches() throws Exception {
        List<Activity> started = AppStart.run();
        AfterSale.INSTANCE.touch(((RecyclerView) started.get(started.size() - 1).findViewById(R.id.language_list_recycler_view)).getChildAt(0));
        Activity login = follow(nextScreen());
        whole(login, R.id.txtLoginTitle, R.id.txtLoginMessage, R.id.txtLoginUserId, R.id.txtLoginUserPin,
                R.id.btnForgotUserPin, R.id.btnActivation, R.id.btnSupport, R.id.btnAboutApp);
        type(login, R.id.txtLoginUserId, "seri01");
        type(login, R.id.txtLoginUserPin, "246810");
        AfterSale.INSTANCE.touch(login.findViewById(R.id.btnLogin));
        Activity access = follow(nextScreen());
        AfterSale.INSTANCE.touch(access.findViewById(R.id.btnSkipAccess));
        Activity home = follow(nextScreen());
        Activity tutorial = follow(nextScreen()); // the payment tab's first-use tutorial, over it
        AfterSale.INSTANCE.touch(tutorial.findViewById(R.id.backButton));
        assertTrue(tutorial.isFinishing());

        // the payment tab: the card page's buttons, then the QR page by its dot
        ViewPager pages = home.findViewById(R.id.paymentViewPager);
        whole(home, R.id.payButton, R.id.moreOptionButton);
        AfterSale.INSTANCE.touch(shown(home, R.id.payButton));
        assertTrue(nextScreen().getComponent().getClassName().endsWith("PaymentMainActivity"));
        AfterSale.INSTANCE.touch(((ViewGroup) ((ViewGroup) home.findViewById(R.id.paymentTabLayout)).getChildAt(0)).getChildAt(1));
        assertEquals(1, pages.getCurrentItem());
        whole(home, R.id.payButton, R.id.moreOptionButton);

        // the history tab: its page tabs and the empty card page's button, then the QR page by its tab
        AfterSale.INSTANCE.touch(home.findViewById(R.id.tab_transaction_history));
        whole(home, R.id.tah_tabLayout, R.id.emptyActionButton);
        AfterSale.INSTANCE.touch(((ViewGroup) ((ViewGroup) home.findViewById(R.id.tah_tabLayout)).getChildAt(0)).getChildAt(1));
        assertEquals(1, ((ViewPager) home.findViewById(R.id.tah_viewPager)).getCurrentItem());

        // the notifications tab: its list's first notification
        AfterSale.INSTANCE.touch(home.findViewById(R.id.tab_notification));
        whole(home, R.id.notificationTitleLabel, R.id.notificationMessageLabel, R.id.notificationTimeLabel);

        // the settings tab: its last row, Log out, asks; No keeps the session
        AfterSale.INSTANCE.touch(home.findViewById(R.id.tab_settings));
        RecyclerView menu = home.findViewById(R.id.settings_recyclerView);
        AfterSale.INSTANCE.touch(menu.getChildAt(menu.getChildCount() - 1));
        Dialog ask = ShadowDialog.getLatestDialog();
        whole(ask.getWindow().getDecorView(), android.R.id.message, android.R.id.button1, android.R.id.button2);
        AfterSale.INSTANCE.touch(ask.findViewById(android.R.id.button2));
        assertFalse(ask.isShowing());
        assertTrue(UserSession.getInstance().isLoggedIn());
    }

    /** Each view with these ids that is shown lies whole on the screen, with a size (one at least is shown). */
    static void whole(Activity screen, int... ids) {
        whole(screen.getWindow().getDecorView(), ids);
    }

    static void whole(View window, int... ids) {
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) { // half a second of frames: a page's scroll ends
            idle();
            window.draw(frame);
        }
        for (int id : ids) {
            shown(window, id);
        }
    }

    /** The one view with this id that is shown on the screen (a pager's other pages lie beside it); it must be whole. */
    static View shown(Activity screen, int id) {
        return shown(screen.getWindow().getDecorView(), id);
    }

    static View shown(View window, int id) {
        List<View> found = new ArrayList<>();
        collect(window, id, found);
        String name = window.getResources().getResourceEntryName(id);
        assertTrue(name + " is not shown", !found.isEmpty());
        Rect visible = new Rect();
        for (View view : found) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            boolean whole = view.getGlobalVisibleRect(visible) && view.getWidth() > 0 && view.getHeight() > 0
                    && visible.width() == view.getWidth() && visible.height() == view.getHeight();
            assertTrue(name + " at " + at[0] + "," + at[1] + " is " + view.getWidth() + "x" + view.getHeight()
                    + ", of it on the screen: " + visible.toShortString(), whole);
        }
        return found.get(0);
    }

    private static void collect(View view, int id, List<View> found) {
        if (!view.isShown()) return;
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        if (view.getId() == id && at[0] < view.getRootView().getWidth() && at[0] + view.getWidth() > 0) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }
}
