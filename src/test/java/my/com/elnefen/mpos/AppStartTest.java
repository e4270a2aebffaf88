package my.com.elnefen.mpos;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config2.UserSession;
import my.com.elnefen.mpos.ui.login.WelcomeActivity;

/** The launcher's routing on an activated install (a fresh one: SignInScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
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
