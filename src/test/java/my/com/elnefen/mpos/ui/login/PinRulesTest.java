package my.com.elnefen.mpos.ui.login;

import static my.com.elnefen.mpos.ui.login.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.baiduri.tap2pay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableTextInputLayout;
import my.com.elnefen.mpos.common.Enums;
import stubs.backend.BackendServer;
import testing.Backend;

/** The PIN and input rules the sign-in screens enforce before and after the server answers. */
@RunWith(RobolectricTestRunner.class)
public class PinRulesTest {
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = Backend.start();
        // Registered before any screen opens, since every screen binds this service as it starts.
        bindBackgroundService();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Resolves a string resource in the test's application, so expected texts follow the app's
     * resources rather than a typed copy.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static LoginActivity loginScreen() {
        // Opens the login screen directly, not through the launcher, with the
        // Login_Prompt_Fingerprint extra set to false.
        return open(LoginActivity.class, new Intent().putExtra("Login_Prompt_Fingerprint", false));
    }

    private static String dialogTitle() {
        // Reads the title view of the latest alert dialog; it is called only after dialogMessage
        // has waited for a dialog to show, because with no dialog getLatestDialog gives null and
        // this line throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void theLoginPinMustBeSixDigitsAndAnEmptyOneIsNotSent() {
        LoginActivity login = loginScreen();
        type(login, R.id.txtLoginUserId, "seri01");
        // With only the user ID filled in, the login button stays disabled, so the tap does
        // nothing.
        tap(login, R.id.btnLogin);
        assertFalse(login.findViewById(R.id.btnLogin).isEnabled());
        // Nothing has been sent, so no dialog has been created at all.
        assertNull(ShadowDialog.getLatestDialog()); // nothing sent: no loading view, no answer

        // Six characters with a letter fail the format rule; five digits below fail the length
        // rule instead.
        type(login, R.id.txtLoginUserPin, "24681a");
        tap(login, R.id.btnLogin);
        assertEquals(text(R.string.PASSWORD_ERROR_FORMAT_INVALID), errorOf(login, R.id.txtLoginUserPin).toString());

        type(login, R.id.txtLoginUserPin, "24681");
        tap(login, R.id.btnLogin);
        assertEquals(text(R.string.PASSWORD_ERROR_LENGTH_INVALID), errorOf(login, R.id.txtLoginUserPin).toString());
        // Neither malformed PIN reached the server: still no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theUserIdTakesTwentyCharactersAtMost() {
        LoginActivity login = loginScreen();
        // Twenty-six letters typed; the field keeps only the first twenty.
        type(login, R.id.txtLoginUserId, "abcdefghijklmnopqrstuvwxyz");

        assertEquals("abcdefghijklmnopqrst", ((CustomClearableTextInputLayout) login.findViewById(R.id.txtLoginUserId)).getText());
    }

    @Test
    public void aWrongPinShowsTheServersAnswerWarnsBeforeTheLastAttemptAndSuspendsAtTheLimit() {
        LoginActivity login = loginScreen();
        type(login, R.id.txtLoginUserId, "seri01");
        type(login, R.id.txtLoginUserPin, "111111");
        tap(login, R.id.btnLogin);
        assertEquals("Invalid user ID or PIN.", dialogMessage());
        assertEquals(text(R.string.ALERT_LOGIN_FAIL_DENIED_TITLE), dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();
        // A refused PIN is cleared once its dialog is dismissed, so each later attempt types both
        // fields again.
        assertEquals("", ((CustomClearableTextInputLayout) login.findViewById(R.id.txtLoginUserPin)).getText()); // cleared

        type(login, R.id.txtLoginUserId, "seri01");
        type(login, R.id.txtLoginUserPin, "222222");
        tap(login, R.id.btnLogin);
        // The second wrong PIN for the same user gets the last-attempt warning, and the third gets
        // the suspension.
        assertEquals("Invalid PIN. One attempt left before the user is suspended.", dialogMessage());
        assertEquals(text(R.string.ALERT_LOGIN_FAIL_LAST_ATTEMPT_TITLE), dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();

        type(login, R.id.txtLoginUserId, "seri01");
        type(login, R.id.txtLoginUserPin, "333333");
        tap(login, R.id.btnLogin);
        assertEquals("This user is suspended. Please reset the PIN.", dialogMessage());
        assertEquals(text(R.string.ALERT_LOGIN_FAIL_SUSPENDED_TITLE), dialogTitle());
    }

    @Test
    public void aNewPinMustBeConfirmedWithTheSameDigits() {
        // The change-PIN screen is opened in its ChangePin mode through the Pin_View_Type_Arg
        // extra.
        ChangePINActivity change = open(ChangePINActivity.class,
                new Intent().putExtra("Pin_View_Type_Arg", Enums.PinViewType.ChangePin));
        type(change, R.id.txt_pin, "975310");
        type(change, R.id.txt_confirm_pin, "975311");
        tap(change, R.id.btnPassword);

        // The two PINs differ in their last digit, so the confirm field carries the mismatch
        // error.
        assertEquals(text(R.string.PASSWORD_ERROR_DO_NOT_MATCH), errorOf(change, R.id.txt_confirm_pin).toString());
        assertNull(ShadowDialog.getLatestDialog()); // nothing sent
    }

    @Test
    public void forgotPinNeedsAWellFormedEmail() {
        // The e-mail error shows as soon as the text is typed, with no tap, and the Next button
        // stays disabled.
        ForgotPinMainActivity forgot = open(ForgotPinMainActivity.class, new Intent());
        type(forgot, R.id.txt_forgot_pin_userid, "seri01");
        type(forgot, R.id.txt_forgot_pin_email, "seri01-at-shop");

        assertEquals(text(R.string.REGISTER_ET_EMAIL_ERROR_FORMAT), errorOf(forgot, R.id.txt_forgot_pin_email).toString());
        assertFalse(forgot.findViewById(R.id.btnNextForgotPin).isEnabled());
    }
}
