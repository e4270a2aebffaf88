/*
 * Robolectric tests that walk the sign-in jobs end to end: fresh-install language choice, PIN
 * login, activation, fingerprint, OTP, forgotten PIN, another app's registration and the settings
 * screens. The helpers chain into one another: launch runs the app's start route, loginScreen
 * picks English when the language list comes first, logIn types and taps, and home follows the
 * permission screen to the payment tab. Each step after a tap waits for the next started intent
 * with nextScreen and opens it with follow, because Robolectric starts no screen by itself. The
 * @After method resets the feature list, both third-party requests and the logged-in flag.
 */
package my.com.elnefen.mpos.ui.login;

import static my.com.elnefen.mpos.ui.login.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;

import com.baiduri.tap2pay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.util.Collections;
import java.util.List;

import app.auth2.SessionState;
import app.attestation.PaymentState;
import app.config2.UserSession;
import my.com.elnefen.SSMobileThirdPartyEngine.ThirdPartyIntegrationHandler;
import my.com.elnefen.SSMobileThirdPartyEngine.ThirdPartyIntegrationHandlerTest;
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationRequestVO;
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum;
import my.com.elnefen.mpos.AppStart;
import my.com.elnefen.mpos.SSMPOSMainActivity;
import my.com.elnefen.mpos.common.Enums;
import my.com.elnefen.mpos.ui.acknowledgement.SuccessfulScreenActivity;
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity;
import my.com.elnefen.mpos.ui.language.LanguageSelectionActivity;
import stubs.backend.BackendServer;
import testing.Backend;
import valbeno.wrapper.SdkManager;

/** The sign-in jobs through their screens, typed and tapped as a user would, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = Backend.start();
        // Registered before any screen opens, since every screen binds this service as it starts.
        bindBackgroundService();
    }

    @After
    public void stop() {
        // These singletons outlive the test's application, so values a test set here would
        // otherwise reach the next test.
        Enums.AppFeature.setSupportedFeatures(Collections.emptyList());
        // Clears the request left by the test where another app registers its user.
        SessionState.Companion.getInstance().setThirdPartyRequest(null);
        PaymentState.getInstance().setThirdPartyRequest(null);
        UserSession.getInstance().setLoggedIn(false); // the session object outlives the test's application
        server.stop();
    }

    /** The screen the launcher routes a fresh install to. */
    static Activity launch() throws Exception {
        // AppStart.run gives the screens it started in order; the last is where the start route
        // stopped.
        List<Activity> screens = AppStart.run();
        return screens.get(screens.size() - 1);
    }

    /** The login screen after the app's start, with English chosen where a fresh install asks for the language. */
    public static LoginActivity loginScreen() throws Exception {
        Activity front = launch();
        // Only the language list or the login screen is expected in front; any other screen fails
        // the cast below.
        if (front instanceof LanguageSelectionActivity) {
            ((RecyclerView) front.findViewById(R.id.language_list_recycler_view)).getChildAt(0).performClick();
            front = follow(nextScreen());
        }
        return (LoginActivity) front;
    }

    /**
     * Does not wait for the server's answer: callers wait with nextScreen or dialogMessage, and
     * the returned screen lets them type again after a refusal.
     */
    public static LoginActivity logIn(String userID, String pin) throws Exception {
        LoginActivity login = loginScreen();
        type(login, R.id.txtLoginUserId, userID);
        type(login, R.id.txtLoginUserPin, pin);
        tap(login, R.id.btnLogin);
        return login;
    }

    /** The home screen (payment tab) after a PIN login, with the app's permission request skipped. */
    public static Activity home(String userID, String pin) throws Exception {
        logIn(userID, pin);
        // A PIN login leads to the permission screen, as logInWithThePin checks; skipping it
        // starts the home screen.
        Activity access = follow(nextScreen());
        tap(access, R.id.btnSkipAccess);
        return follow(nextScreen());
    }

    /** The settings tab's menu, and the row with this text, tapped. */
    private static void tapSettingsRow(Activity home, int text) {
        tap(home, R.id.tab_settings);
        // findViewById gives null until the settings tab's content is in place, so await keeps
        // retrying until it is found.
        RecyclerView menu = await(() -> home.findViewById(R.id.settings_recyclerView));
        // Drops the started intents up to here, the home tab's tutorial among them, so the next
        // nextScreen gives the screen the row opens.
        forgetStartedScreens(); // the home tab's tutorial
        await(() -> {
            View row = rowWithText(menu, text(text));
            // Only rows that are laid out can be found; scrolling to the last item lets the next
            // round of await, after idle, lay out the lower rows.
            if (row == null) menu.scrollToPosition(menu.getAdapter().getItemCount() - 1); // further down
            return row;
        }).performClick();
    }

    /** Another app's registration request (developer dev1) for its user newshop01, as its intent reaches the launcher. */
    private static Intent registrationRequest() {
        // The developer ID and third-party user ID set here form the key dev1|newshop01 that the
        // token is stored under.
        ThirdPartyIntegrationRequestVO request = new ThirdPartyIntegrationRequestVO();
        request.setActionType(ThirdPartyEnum.ActionType.ActionTypeRegistration);
        request.setIntegrationType(ThirdPartyEnum.IntegrationType.IntegrationTypeSSO);
        request.setDeveloperId("dev1");
        request.setThirdPartyUserID("newshop01");
        request.setReturnIntentName("com.example.shop.RESULT");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SSMPOSMainActivity.class);
        // Puts the request onto an intent for the app's main activity, the way another app's
        // intent would arrive.
        ThirdPartyIntegrationHandler.putRequestExtras(request, intent);
        return intent;
    }

    /**
     * Resolves a string resource in the test's application, so expected texts follow the app's
     * resources.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The Create PIN or Change PIN screen shows its two PIN fields and none of the activation's fields and buttons. */
    private static void onlyThePinFieldsShow(Activity pinScreen) {
        // The PIN screen's layout also holds the activation fields and buttons; all six ids listed
        // below must stay hidden.
        assertTrue(pinScreen.findViewById(R.id.txt_pin).isShown() && pinScreen.findViewById(R.id.txt_confirm_pin).isShown());
        for (int id : new int[] {R.id.layout_fragment_pin_activation_txtUserId, R.id.layout_fragment_pin_activation_txtEmail,
                R.id.layout_fragment_pin_activation_txtMobileNo, R.id.layout_fragment_pin_activation_button,
                R.id.layout_fragment_pin_confirm_activation_button, R.id.layout_fragment_pin_skip_button}) {
            assertFalse(pinScreen.findViewById(id).isShown());
        }
    }

    @Test
    public void aFreshInstallAsksForTheLanguageThenLogsIn() throws Exception {
        // On a fresh install the start route stops at the language list; the cast fails if it does
        // not.
        LanguageSelectionActivity languages = (LanguageSelectionActivity) launch();
        RecyclerView list = languages.findViewById(R.id.language_list_recycler_view);
        assertEquals("English", ((TextView) list.getChildAt(0).findViewById(R.id.lbl_row_name)).getText().toString());

        list.getChildAt(0).performClick();

        // Choosing the first row sets the session's locale to en and starts the login screen.
        assertEquals("en", UserSession.getInstance().getLocale());
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void activateWithTheActivationCode() throws Exception {
        // Logging in with the temporary PIN starts the login screen again, this time in its
        // activation type.
        logIn("seri02", "135790"); // the temporary PIN
        LoginActivity activation = (LoginActivity) follow(nextScreen());
        assertEquals(LoginActivity.LoginActivityType.LoginActivityTypeActivation, activation.getActivityType());

        type(activation, R.id.txtLoginActivationCode, "11111111");
        tap(activation, R.id.btnLogin);
        assertEquals("Invalid activation code.", dialogMessage());
        // Dismissed because dialogMessage returns at once if the latest dialog is still showing,
        // so the next check would read this old message.
        ShadowDialog.getLatestDialog().dismiss();

        type(activation, R.id.txtLoginActivationCode, "41862095");
        tap(activation, R.id.btnLogin);
        // The right code leads to the PIN screen, showing only the new PIN and its confirmation.
        ChangePINActivity newPin = (ChangePINActivity) follow(nextScreen());
        onlyThePinFieldsShow(newPin);
        type(newPin, R.id.txt_pin, "112233");
        type(newPin, R.id.txt_confirm_pin, "112233");
        tap(newPin, R.id.btnPassword);
        assertEquals(text(R.string.SUCCESSFUL_CHANGE_PASSWORD_MSG), dialogMessage());
        // Drops earlier started intents so that the next nextScreen gives the screen opened by the
        // dialog's positive button.
        forgetStartedScreens();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName()); // logged out, to log in with the new PIN
        assertFalse(UserSession.getInstance().isLoggedIn());
    }

    /**
     * Registration as the app reaches it: another app's registration request registers its user without a screen, then
     * the token screen (GetSSOTokenScreen, shipped on) takes the merchant's ID and PIN for that app; the app's next
     * request (registering again: the user is known now) signs in with that token.
     */
    @Test
    public void anotherAppRegistersItsUserAndItsNextRequestSignsIn() throws Exception {
        // The handler is set up from ThirdPartyIntegrationHandlerTest before the launch carries
        // the request.
        ThirdPartyIntegrationHandlerTest.acceptRequests();
        List<Activity> screens = AppStart.run(registrationRequest());
        Activity front = screens.get(screens.size() - 1);
        while (!(front instanceof GetSSOTokenActivity)) front = follow(nextScreen()); // through the launcher's route 5008
        // The first outbox entry for the third-party user begins with activationCode=, which shows
        // that the server registered that user.
        assertTrue(server.getOutbox("newshop01").get(0).startsWith("activationCode=")); // registered
        Activity token = front;
        type(token, R.id.userIdInput, "seri01");
        type(token, R.id.pinInput, "246810");
        tap(token, R.id.submitButton);
        // await stops on a non-null value, so the check gives true or null until the token screen
        // is finishing.
        await(() -> token.isFinishing() ? true : null); // back to the app that asked
        // The token is stored under developer|third-party user, and its value begins with the
        // merchant's user ID.
        assertTrue(UserSession.getInstance().getSsoEntry("dev1|newshop01").startsWith("seri01|")); // the token, for that app's user
        // Storing the token does not log the merchant in.
        assertFalse(UserSession.getInstance().isLoggedIn());

        // The same request again finds the user known, signs in with the stored token and shows no
        // screen, so the test waits on the session flag.
        AppStart.run(registrationRequest());

        await(() -> UserSession.getInstance().isLoggedIn() ? true : null);
        assertEquals("seri01", UserSession.getInstance().getUserId());
    }

    @Test
    public void logInWithThePin() throws Exception {
        logIn("seri01", "246810");

        // The login answer fills the session before the permission screen is started.
        Intent next = nextScreen();
        assertEquals("seri01", UserSession.getInstance().getUserId());
        assertEquals("Kedai Runcit Seri", UserSession.getInstance().getShopName()); // from the login answer
        // The second payment method, at index 1, is the QR one.
        assertEquals("QR Payment", UserSession.getInstance().getPaymentMethods().get(1).getPaymentMethodValue());
        assertTrue(UserSession.getInstance().isSsoUser("seri01")); // the SSO token kept for the welcome screen
        assertEquals(PermissionAccessActivity.class.getName(), next.getComponent().getClassName());
    }
    /** A device with a fingerprint sensor, a finger enrolled and a screen lock. */
    private static ShadowFingerprintManager fingerprintSensor() {
        // The permission is granted, the hardware reports present, one finger is enrolled and the
        // keyguard is secure; the shadow is returned so the test can report a match.
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        ((ShadowKeyguardManager) Shadow.extract(app.getSystemService(KeyguardManager.class))).setIsKeyguardSecure(true);
        return fingerprints;
    }

    @Test
    public void logInByFingerprint() throws Exception {
        ShadowFingerprintManager fingerprints = fingerprintSensor();
        logIn("seri01", "246810");
        tap(follow(nextScreen()), R.id.btnSkipAccess);
        // the fingerprint offer after the first login: allowed with a finger
        FingerPrintPermissionActivity offer = (FingerPrintPermissionActivity) follow(nextScreen());
        tap(offer, R.id.btnAllowPermission);
        // The match is reported only once the fragment tagged FingerPrintFragment is added, so
        // that it is listening when authenticationSucceeds runs.
        await(() -> offer.getSupportFragmentManager().findFragmentByTag("FingerPrintFragment"));
        fingerprints.authenticationSucceeds();
        Activity home = follow(nextScreen());
        assertEquals(TabBaseManagerActivity.class.getName(), home.getClass().getName());
        // After the first login, allowing the offer with a matching finger turns fingerprint login
        // on and opens the home screen.
        assertTrue(UserSession.getInstance().isFingerprintEnabled());

        // The logout row is found by its text; dialogMessage waits for the confirmation before its
        // positive button is pressed.
        tapSettingsRow(home, R.string.ALERT_LOGOUT_TITLE); // logged out: back at the login screen
        dialogMessage();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity login = (LoginActivity) follow(nextScreen());
        // Only the user ID is typed; the fingerprint stands in for the PIN.
        type(login, R.id.txtLoginUserId, "seri01");
        tap(login, R.id.btnFingerprint);
        await(() -> login.getSupportFragmentManager().findFragmentByTag("FingerPrintFragment"));
        fingerprints.authenticationSucceeds();

        assertEquals(TabBaseManagerActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void turnOnFingerprintInSettingsWithTheAdminPin() throws Exception {
        fingerprintSensor();
        logIn("seri01", "246810");
        tap(follow(nextScreen()), R.id.btnSkipAccess);
        // Declining the fingerprint offer here leaves fingerprint login off, so the settings
        // switch has to turn it on.
        tap(follow(nextScreen()), R.id.btnSkipPermission); // the fingerprint offer after the login: not now
        Activity home = follow(nextScreen());
        tapSettingsRow(home, Enums.MenuItem.SettingAccountSettings.getStringID());
        Activity account = follow(nextScreen());
        RecyclerView rows = account.findViewById(R.id.menu_list_recycler_view);
        await(() -> rowWithText(rows, text(Enums.MenuItem.SettingAccountSettingsFingerprintAccess.getStringID())))
                .findViewById(R.id.switch_toggle).performClick();
        Intent adminLogin = nextScreen();
        LoginActivity level2 = (LoginActivity) follow(adminLogin);
        assertEquals("Enter admin PIN - Fingerprint setting", ((TextView) level2.findViewById(R.id.txtLoginTitle)).getText().toString());
        type(level2, R.id.txtLoginUserPin, "246810");
        tap(level2, R.id.btnLogin);
        await(() -> level2.isFinishing() ? true : null);
        // Robolectric delivers no result between screens by itself, so the admin screen's result
        // is handed to the account screen by hand.
        Shadows.shadowOf(account).receiveResult(adminLogin, Shadows.shadowOf(level2).getResultCode(), Shadows.shadowOf(level2).getResultIntent());

        // Fingerprint login is turned on only after the account screen gets that result.
        await(() -> UserSession.getInstance().isFingerprintEnabled() ? true : null);
    }

    @Test
    public void changeThePinInSettings() throws Exception {
        Activity home = home("seri01", "246810");
        tapSettingsRow(home, Enums.MenuItem.SettingAccountSettings.getStringID());
        Activity account = follow(nextScreen());
        RecyclerView rows = account.findViewById(R.id.menu_list_recycler_view);
        await(() -> rowWithText(rows, text(Enums.MenuItem.SettingAccountSettingsChangePin.getStringID()))).performClick();
        ChangePINActivity change = (ChangePINActivity) follow(nextScreen());
        // Reached from settings, the PIN screen shows the same two fields as after activation.
        onlyThePinFieldsShow(change);
        type(change, R.id.txt_pin, "975310");
        type(change, R.id.txt_confirm_pin, "975310");
        tap(change, R.id.btnPassword);

        assertEquals(text(R.string.SUCCESSFUL_CHANGE_PASSWORD_MSG), dialogMessage());
    }

    @Test
    public void forgotPinSendsATemporaryPinToChange() throws Exception {
        LoginActivity login = loginScreen();
        tap(login, R.id.btnForgotUserPin);
        ForgotPinMainActivity forgot = (ForgotPinMainActivity) follow(nextScreen());
        type(forgot, R.id.txt_forgot_pin_userid, "seri01");
        type(forgot, R.id.txt_forgot_pin_email, "seri01@shop.test");
        tap(forgot, R.id.btnNextForgotPin);
        assertEquals(SuccessfulScreenActivity.class.getName(), nextScreen().getComponent().getClassName());

        // The forgotten-PIN request puts tempPIN= and the temporary PIN in the user's outbox; the
        // prefix is removed to get the PIN.
        String tempPin = server.getOutbox("seri01").get(0).replace("tempPIN=", "");
        // The login screen opened before the forgot-PIN screen is still there to type into.
        type(login, R.id.txtLoginUserId, "seri01");
        type(login, R.id.txtLoginUserPin, tempPin);
        tap(login, R.id.btnLogin);
        assertEquals(ChangePINActivity.class.getName(), nextScreen().getComponent().getClassName()); // the temporary PIN must be changed
    }

    @Test
    public void confirmTheLoginWithAnOtp() throws Exception {
        Backend.setting("SUPPORTED_FEATURES", Backend.setting("SUPPORTED_FEATURES") + ",OTP"); // as the README says
        // Logging in as this user starts the OTP step, where the server's refusal shows as a
        // dialog.
        LoginActivity login = logIn("gadong02", "975310"); // a user with no phone or e-mail: the server cannot send a code
        follow(nextScreen());
        assertEquals("There is no mobile number or e-mail address to send the code to.", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        type(login, R.id.txtLoginUserId, "seri01");
        type(login, R.id.txtLoginUserPin, "246810");
        tap(login, R.id.btnLogin);
        OTPActivity otp = (OTPActivity) follow(nextScreen());
        // The code goes to the user's phone number; the outbox entry is otp= followed by the
        // digits, and await waits for the entry to come.
        String code = await(() -> server.getOutbox("6738800001").isEmpty() ? null : server.getOutbox("6738800001").get(0));
        // The wrong code is chosen so that it cannot equal the real one: a code ending in 0, such
        // as otp=482910, gets 111111, and any other gets 000000, which ends in 0.
        String wrong = code.endsWith("0") ? "111111" : "000000";
        ((TextView) otp.findViewById(R.id.edtOtp)).setText(wrong);
        // No tap submits the OTP; the idle, pause and idle give the check on background threads
        // time to answer before the flag is read.
        idle();
        Thread.sleep(500);
        idle();
        assertFalse(UserSession.getInstance().isLoggedIn()); // refused: the screen stays for another try

        ((TextView) otp.findViewById(R.id.edtOtp)).setText(code.replace("otp=", ""));

        // The right code is submitted once set in the field, and leads to the permission screen
        // with the user logged in.
        assertEquals(PermissionAccessActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void aSignedInAppStartsAtTheWelcomeScreenWhichSignsInWithTheToken() throws Exception {
        logIn("seri01", "246810");
        // Waiting for the next screen makes sure the login, and with it the stored SSO token, is
        // complete before the app starts again.
        nextScreen(); // signed in, the SSO token kept

        List<Activity> screens = AppStart.run(); // the app started again
        // On the second start the welcome screen is the second screen started, not the language
        // list or login.
        assertEquals(WelcomeActivity.class, screens.get(1).getClass());
        Activity last = screens.get(screens.size() - 1);
        // If the start route stopped at the welcome screen, the token login's landing comes as the
        // next started intent; otherwise the last started screen is the landing itself.
        assertEquals(TabBaseManagerActivity.class.getName(), // the token login's landing (a refused token: the login screen)
                last instanceof WelcomeActivity ? nextScreen().getComponent().getClassName() : last.getClass().getName());
    }

    @Test
    public void theHomeTabShowsItsTutorialAfterTheLogin() throws Exception {
        home("seri01", "246810");
        // The home tab starts its tutorial as the next screen after the home screen.
        Activity tutorial = follow(nextScreen());

        assertEquals(text(R.string.SETTINGS_TUTORIAL_HOME_PAGE_TITLE), ((TextView) tutorial.findViewById(R.id.tutorialTitleText)).getText().toString());
        // internet, navigation, payment type (card and QR), start payment
        assertEquals(4, ((ViewPager) tutorial.findViewById(R.id.tutorialViewPager)).getAdapter().getCount());
    }

    @Test
    public void settingsShowTheTerminalAndLogOut() throws Exception {
        Activity home = home("seri01", "246810"); // a device without a fingerprint sensor
        tapSettingsRow(home, Enums.MenuItem.SettingContactUs.getStringID());
        Activity support = follow(nextScreen());
        // The terminal and merchant numbers come from the login answer and show on the support
        // screen and in the settings header.
        assertEquals("70000001", ((TextView) support.findViewById(R.id.tidText)).getText().toString()); // from the login answer
        assertEquals("000000123456001", ((TextView) support.findViewById(R.id.midText)).getText().toString());
        assertEquals("70000001", ((TextView) home.findViewById(R.id.lbl_tid_id)).getText().toString()); // the settings header

        // The logout row asks for confirmation; the positive button logs out and starts the login
        // screen.
        tapSettingsRow(home, R.string.ALERT_LOGOUT_TITLE);
        dialogMessage();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertFalse(UserSession.getInstance().isLoggedIn());
    }

    /**
     * Only rows attached to the list are searched; a row without a lbl_row_name view is skipped,
     * and contentEquals compares the text whatever CharSequence type it is.
     */
    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.lbl_row_name);
            if (name != null && text.contentEquals(name.getText())) return list.getChildAt(i);
        }
        // Null lets await retry after the list has scrolled or laid out more rows.
        return null;
    }

    @Test
    public void showTheTotpToVerifyTheApp() throws Exception {
        LoginActivity login = loginScreen();
        // The about screen opens a prompt screen through its verify-app button.
        tap(login, R.id.btnAboutApp);
        Activity about = follow(nextScreen());
        tap(about, R.id.btn_verify_app);
        Activity prompt = follow(nextScreen());

        // the SDK's current password (none while the settings give the SDK no secret key)
        String totp = SdkManager.getInstance().getPinCallback().getCurrentTOTP(prompt);
        // A null password from the SDK shows as an empty token text.
        assertEquals(totp == null ? "" : totp, ((TextView) prompt.findViewById(R.id.tv_token)).getText().toString());
        // the attestation host's page; the SDK is set up once a run, by the first launch (in a whole run an
        // earlier test class may have set it up with another configuration, and then it gives no page)
        String verifyPage = SdkManager.getInstance().getPinCallback().getVerifyTOTPURL();
        // With no verify page the button is not tapped; with one, tapping it opens that page as a
        // view intent.
        if (verifyPage != null) {
            tap(prompt, R.id.btn_start_validate_app);
            assertEquals(verifyPage, nextUri());
        }
    }
}
