package my.com.elnefen.mpos;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.config2.UserSession;
import my.com.elnefen.mpos.ui.login.LoginActivity;
import my.com.elnefen.mpos.ui.login.WelcomeActivity;

/** The launcher's routing on a fresh install and on an activated one. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void aFreshInstallStartsAtTheLoginScreen() throws Exception {
        List<Activity> screens = AppStart.run();
        assertEquals(LoginActivity.class, screens.get(screens.size() - 1).getClass());
    }

    @Test
    public void anActivatedInstallStartsAtTheWelcomeScreen() throws Exception {
        // what activation and the SSO token leave stored: signed in, with the SSO entry "user|token"
        UserSession.getInstance().setLoggedIn(true);
        UserSession.getInstance().saveSsoEntry("seri01|token");
        try {
            // the launcher routes to the welcome screen, which then signs in with the SSO token
            assertEquals(WelcomeActivity.class, AppStart.run().get(1).getClass());
        } finally {
            UserSession.getInstance().setLoggedIn(false); // the session object outlives the test's application
        }
    }
}
