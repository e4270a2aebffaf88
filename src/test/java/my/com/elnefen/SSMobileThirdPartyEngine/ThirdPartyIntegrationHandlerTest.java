/*
 * Drives the third-party integration end to end under Robolectric against a stub backend: another
 * app's sale by intent, a web page's payment link by URI, and answers sent back by intent or by
 * link. It also covers sign-in on the caller's token and the TMS job services uploading to the
 * server. Intents are captured from the shadow application or activity and handed to
 * ThirdPartyIntegrationHandler inside a bare activity built by receiving. Each test starts the
 * server and arms the handler through acceptRequests, and tearDown resets process-wide singletons
 * through forgetSession, because they outlive the test's application. Waits go through
 * Screens.await with lambdas that return null until the wanted intent or value appears.
 */
package my.com.elnefen.SSMobileThirdPartyEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.attestation.CoreUtil;
import app.attestation.PaymentState;
import app.auth2.AuthService;
import app.auth2.SessionState;
import app.config2.UserSession;
import app.navigation.ViewControlManager;
import app.setup.AppInitializer;
import app.util.hex.HexUtils;
import com.baiduri.tap2pay.R;
import crypto.CipherUtil;
import error.ReaderException;
import my.com.elnefen.SSMobileMPOSCore.service.dao.ErrorDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.EventDAO;
import my.com.elnefen.SSMobileMPOSCore.tms.ErrorLogJobService;
import my.com.elnefen.SSMobileMPOSCore.tms.EventLogJobService;
import my.com.elnefen.SSMobileMPOSCore.tms.HeartbeatJobService;
import my.com.elnefen.mpos.AppStart;
import my.com.elnefen.mpos.SSMPOSMainActivity;
import my.com.elnefen.mpos.common.Enums;
import my.com.elnefen.mpos.model.vo.GetSSOTokenVO;
import my.com.elnefen.mpos.model.vo.PaymentVO;
import my.com.elnefen.mpos.ui.AfterSale;
import my.com.elnefen.mpos.ui.acknowledgement.PaymentAcknowledgementActivity;
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity;
import my.com.elnefen.mpos.ui.login.LoginActivity;
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity;
import my.com.elnefen.mpos.ui.login.Screens;
import my.com.elnefen.mpos.ui.login.SignInScreensTest;
import my.com.elnefen.mpos.ui.language.LanguageSelectionActivity;
import stubs.backend.BackendServer;
import testing.Backend;
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationRequestVO;
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationResponseVO;
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyIntegrationHandlerTest {

    /**
     * The Robolectric application of the current test, used both to start activities and to read
     * the ones started.
     */
    private Application app;
    /**
     * Started by Backend.start in setUp and stopped in tearDown.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The server starts before the handler is armed, so calls made during a test reach this
        // test's server.
        server = Backend.start();
        app = RuntimeEnvironment.getApplication();
        acceptRequests();
    }

    /** The launcher takes another app's request (intent extras made by putRequestExtras) from here on. */
    public static void acceptRequests() {
        // Public and static so other test classes can arm the handler in the same way.
        ThirdPartyIntegrationAPI.init(RuntimeEnvironment.getApplication());
        // Resets the static web-payment flag, so a payment link handled in an earlier test does
        // not change how this test's requests are answered.
        ReflectionHelpers.setStaticField(ThirdPartyIntegrationHandler.class, "isWebPayment", false);
        // the handler recognises a request by its marker extra, kept encrypted under the partners' shared key,
        // which the tree does not hold: the test gives the marker under the key it runs with
        ReflectionHelpers.setStaticField(ThirdPartyIntegrationHandler.class, "thirdpartyextra",
                ReflectionHelpers.callInstanceMethod(ThirdPartyIntegrationHandler.getInstance(), "encryptValue",
                        ReflectionHelpers.ClassParameter.from(String.class, "thirdPartyRequest")));
    }

    @After
    public void tearDown() {
        server.stop();
        // The server stops before the singletons are reset, and both steps run even when a test
        // fails.
        forgetSession();
    }

    /** Leaves the process-wide session as a fresh start finds it. */
    public static void forgetSession() {
        // The third-party request is held in SessionState and in PaymentState, so both are
        // cleared, along with the supported features.
        SessionState.Companion.getInstance().setThirdPartyRequest(null);
        PaymentState.getInstance().setThirdPartyRequest(null);
        Enums.AppFeature.setSupportedFeatures(Collections.emptyList());
        UserSession.getInstance().setLoggedIn(false); // the session object outlives the test's application
    }

    private static Activity receiving(Intent intent) {
        // Only get() is called, not setup(), so no lifecycle callback runs. The activity just
        // carries the intent that the handler reads.
        return Robolectric.buildActivity(Activity.class, intent).get();
    }

    @Test
    public void anotherAppStartsASaleByIntentAndGetsTheResultBack() {
        // this app's launcher, as the calling app's package manager finds it
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = app.getPackageName();
        resolveInfo.activityInfo.name = "Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);

        ThirdPartyIntegrationRequestVO sale = new ThirdPartyIntegrationRequestVO();
        sale.setMposUrl(app.getPackageName());
        sale.setActionType(ThirdPartyEnum.ActionType.ActionTypePayment);
        sale.setAmount("12.50");
        sale.setCurrency("MYR");
        sale.setDeveloperId("DEV01");
        sale.setReturnIntentName("com.example.shop.PAYMENT_RESULT");
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        items.put("Coffee", "12.50");
        sale.setItemDescriptionHashMap(items);
        // The request targets the package named in mposUrl, here this app itself.
        ThirdPartyIntegrationHandler.requestMPOSIntegration(app, sale);

        // The intent the request started is delivered to a bare activity, as if this app had been
        // launched by it.
        Intent sent = shadowOf(app).getNextStartedActivity();
        Activity mpos = receiving(sent);
        ThirdPartyIntegrationRequestVO request = ThirdPartyIntegrationHandler.processRequestThirdPartyIntegration(mpos);
        // The amount arrives in cents with the decimal point removed: 12.50 becomes 1250. The item
        // map comes back with its entries intact.
        assertEquals("1250", request.getAmount());
        assertEquals("MYR", request.getCurrency());
        assertEquals("DEV01", request.getDeveloperId());
        assertEquals("com.example.shop.PAYMENT_RESULT", request.getReturnIntentName());
        assertEquals(ThirdPartyEnum.ActionType.ActionTypePayment, request.getActionType());
        assertEquals(items, request.getItemDescriptionHashMap());
        // No error code means the request passed the handler's marker check.
        assertNull(request.getErrorCode());

        // The answer goes to the return intent name, addressed to the package given as
        // thirdPartyUrl.
        ThirdPartyIntegrationResponseVO result = new ThirdPartyIntegrationResponseVO();
        result.setThirdPartyAppIntentName(request.getReturnIntentName());
        result.setThirdPartyUrl("com.example.shop");
        result.setStatusCode("00");
        result.setApprovalCode("A1B2C3");
        result.setAmount(request.getAmount());
        result.setCurrency(request.getCurrency());
        ThirdPartyIntegrationHandler.responseThirdPartyIntegration(mpos, result);

        // The answer is started from the activity that handled the request, so it is read from
        // that activity's shadow, not from the application's.
        Intent answer = shadowOf(mpos).getNextStartedActivity();
        assertEquals("com.example.shop.PAYMENT_RESULT", answer.getAction());
        assertEquals("com.example.shop", answer.getPackage());
        ThirdPartyIntegrationResponseVO response = ThirdPartyIntegrationHandler.processResponseMPOSIntegration(receiving(answer));
        assertEquals("00", response.getStatusCode());
        assertEquals("A1B2C3", response.getApprovalCode());
        assertEquals("1250", response.getAmount());
        assertEquals("MYR", response.getCurrency());
    }

    @Test
    public void intentNotEncryptedWithTheSharedKeyIsNoRequest() {
        // The marker extra is plain text here, not the encrypted form set in acceptRequests, so
        // the handler treats the intent as no request and returns null.
        Intent plain = new Intent(Intent.ACTION_VIEW).putExtra("thirdPartyRequest", "TRUE").putExtra("amount", "12.50");
        assertNull(ThirdPartyIntegrationHandler.processRequestThirdPartyIntegration(receiving(plain)));
    }

    @Test
    public void webPaymentHashMustCoverTheFieldsAfterTheReturnUrlAndTheActionTypeMustBeKnown() {
        String fields = "amount=12.50&currency=MYR&id=DEV01";
        // The hash covers a fixed prefix string followed by the fields between url and hash,
        // converted to hex before hashing.
        String hash = CipherUtil.hash(HexUtils.stringToHex("HASH_SALT_PLACEHOLDER" + fields));

        // The url field comes first and is outside the hash, so only the fields after it have to
        // match.
        ThirdPartyIntegrationRequestVO valid = webPayment("url=shop.example/return&" + fields + "&hash=" + hash);
        assertEquals("1250", valid.getAmount());
        assertNull(valid.getErrorCode());

        // Changing amount to 99.00 leaves the hash made for 12.50, so the check fails with 9806. A
        // link with no hash fails with the same code.
        ThirdPartyIntegrationRequestVO tampered = webPayment("url=shop.example/return&amount=99.00&currency=MYR&id=DEV01&hash=" + hash);
        assertEquals("9806", tampered.getErrorCode());
        assertEquals("9806", webPayment("url=shop.example/return&" + fields).getErrorCode());
        // a value's encoded '&' and '=' are its own characters, not the query's separators
        assertEquals("A&B=C", webPayment("url=shop.example/return&merchant_data=A%26B%3DC&" + fields).getMerchantData());

        // The hash is computed over the unknown action as well, so the hash check passes and only
        // the unknown action causes the failure, 9805. The action type is then set to Undefined.
        String unknownAction = fields + "&action_type=ActionTypeTeleport";
        ThirdPartyIntegrationRequestVO unknown = webPayment("url=shop.example/return&" + unknownAction + "&hash="
                + CipherUtil.hash(HexUtils.stringToHex("HASH_SALT_PLACEHOLDER" + unknownAction)));
        assertEquals("9805", unknown.getErrorCode());
        assertEquals(ThirdPartyEnum.ActionType.ActionTypeUndefined, unknown.getActionType());
    }

    private static ThirdPartyIntegrationRequestVO webPayment(String query) {
        return ThirdPartyIntegrationHandler.processRequestThirdPartyIntegration(
                receiving(new Intent(Intent.ACTION_VIEW, Uri.parse("mpos://pay?" + query))));
    }

    @Test
    public void anIntentCallerAfterAPaymentLinkIsAnsweredByIntent() {
        // A payment link is handled first; its hash does not match, but the test only needs a link
        // to have been seen before the intent request.
        webPayment("url=shop.example/return&amount=1.00&isHTTPS=TRUE&hash=x");
        ThirdPartyIntegrationRequestVO sale = new ThirdPartyIntegrationRequestVO();
        sale.setAmount("2.00");
        Intent request = new Intent();
        // putRequestExtras writes the extras, including the marker, that the handler recognises as
        // another app's request.
        ThirdPartyIntegrationHandler.putRequestExtras(sale, request);
        Activity mpos = receiving(request);
        assertNotNull(ThirdPartyIntegrationHandler.processRequestThirdPartyIntegration(mpos));

        ThirdPartyIntegrationResponseVO result = new ThirdPartyIntegrationResponseVO();
        result.setThirdPartyAppIntentName("com.example.shop.PAYMENT_RESULT");
        result.setThirdPartyUrl("com.example.shop");
        // Even after the earlier link, the answer to an intent caller is an intent with the return
        // action and no data URI, not a link.
        result.setStatusCode("100");
        ThirdPartyIntegrationHandler.responseThirdPartyIntegration(mpos, result);

        Intent answer = shadowOf(mpos).getNextStartedActivity();
        assertEquals("com.example.shop.PAYMENT_RESULT", answer.getAction());
        assertNull(answer.getData());
    }

    /** A web page's payment link of 19.90, opened in the signed-in app: the sale's approval goes back as a link. */
    @Test
    public void aPaymentLinkSaleIsAnsweredWithTheApprovalByLink() throws Exception {
        // The link is handled by an app that is already signed in.
        signIn();
        String fields = "amount=19.90&currency=BND&id=DEV01&reference_no=WEB001";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mpos://pay?url=shop.example/return&" + fields
                + "&hash=" + CipherUtil.hash(HexUtils.stringToHex("HASH_SALT_PLACEHOLDER" + fields))))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // the browser finds the app's launcher for the link (the manifest's filter)
        assertEquals(SSMPOSMainActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // AppStart.run starts the main activity with the link, as the launcher would receive it.
        AppStart.run(link.setClass(app, SSMPOSMainActivity.class));
        // Handling the link stores the request, including reference_no from the link, in the
        // session singleton.
        assertEquals("WEB001", SessionState.Companion.getInstance().getThirdPartyRequest().getReferenceNo());

        PaymentVO sale = approvedSale("19.90");

        // Waits for an activity start whose data host is the return URL's host, which is how the
        // link answer is sent.
        Uri answer = Screens.await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getData() != null && "shop.example".equals(next.getData().getHost()) ? next.getData() : null;
        });
        // The return url carries no scheme, and the answer comes back as an http link carrying the
        // sale's approval code and transaction id. reference_no is echoed from the link.
        assertEquals("http", answer.getScheme());
        assertEquals(sale.getApplicationResultVO().getAuthCode(), answer.getQueryParameter("approval_code"));
        assertEquals(sale.getApplicationResultVO().getTransactionID(), answer.getQueryParameter("trans_id"));
        assertEquals("WEB001", answer.getQueryParameter("reference_no"));
    }

    /**
     * A payment link sale whose acknowledgement the merchant sends to the background before it completes itself: the
     * caller is answered only once the app is in front again.
     */
    @Test
    public void aBackgroundedAcknowledgementAnswersTheLinkOnlyBackInFront() throws Exception {
        // Same link flow as above with reference WEB002, but the acknowledgement is driven step by
        // step instead of through approvedSale.
        signIn();
        String fields = "amount=19.90&currency=BND&id=DEV01&reference_no=WEB002";
        AppStart.run(new Intent(Intent.ACTION_VIEW, Uri.parse("mpos://pay?url=shop.example/return&" + fields
                + "&hash=" + CipherUtil.hash(HexUtils.stringToHex("HASH_SALT_PLACEHOLDER" + fields))))
                .addCategory(Intent.CATEGORY_BROWSABLE).setClass(app, SSMPOSMainActivity.class));
        // Clears pending transactions before the sale, as approvedSale also does.
        CoreUtil.getInstance().removeAllPendingTransactions();
        PaymentVO sale = AfterSale.INSTANCE.sale("1990", false);
        ActivityController<PaymentAcknowledgementActivity> acknowledgement = Robolectric.buildActivity(PaymentAcknowledgementActivity.class,
                new Intent(app, PaymentAcknowledgementActivity.class).putExtra("Acknowledgement_Amount", "19.90")
                        .putExtra("Acknowledgement_Approval_Code", sale.getApplicationResultVO().getAuthCode())).setup();

        // Pausing sends the acknowledgement to the background, and two seconds of main-looper time
        // then pass. approvedSale completes an acknowledgement within the same two seconds when it
        // is not paused.
        acknowledgement.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(acknowledgement.get().getCompleted()); // nothing went back while in the background

        // Back in front, the acknowledgement completes and the link answer is sent, still carrying
        // the link's reference_no.
        acknowledgement.resume();
        Uri answer = Screens.await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getData() != null && "shop.example".equals(next.getData().getHost()) ? next.getData() : null;
        });
        assertEquals("WEB002", answer.getQueryParameter("reference_no"));
    }

    /**
     * Another app's sale of 12.05 by intent (past the marker, as the setup gives it) while nobody is signed in: the
     * login screen signs in with the caller's token (the SSO token it got for the merchant), and the sale's approval
     * goes back to the caller by intent.
     */
    @Test
    public void anIntentSaleSignsInWithTheCallersTokenAndIsAnsweredWithTheApproval() throws Exception {
        // Getting the SSO token needs a merchant session on the server, so the test logs in
        // through AfterSale first and then marks the phone signed out.
        AfterSale.INSTANCE.login(false); // the merchant's session with this server, in which the token is asked for
        String token = ((GetSSOTokenVO) AfterSale.INSTANCE.call(() -> {
            GetSSOTokenVO vo = new GetSSOTokenVO();
            vo.setUserID("seri01");
            vo.setUserPIN("246810");
            vo.setDeveloperID("DEV01");
            AuthService.Companion.getInstance().getSsoToken(app, vo, AfterSale.INSTANCE.getListener());
            return kotlin.Unit.INSTANCE;
        })).getSsoToken();
        UserSession.getInstance().setLoggedIn(false); // then nobody is signed in on the phone
        ThirdPartyIntegrationRequestVO sale = new ThirdPartyIntegrationRequestVO();
        sale.setActionType(ThirdPartyEnum.ActionType.ActionTypePayment);
        sale.setIntegrationType(ThirdPartyEnum.IntegrationType.IntegrationTypeNormal);
        sale.setAmount("12.05");
        sale.setDeveloperId("DEV01");
        // The caller's token is sent with the request, and the login screen then signs in with it.
        sale.setAuthToken(token);
        sale.setReturnIntentName("com.example.shop.PAYMENT_RESULT");
        sale.setMposUrl("com.example.shop");
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        items.put("dscp", "Tea, large"); // the description the payment screen shows
        sale.setItemDescriptionHashMap(items);
        Intent request = new Intent(app, SSMPOSMainActivity.class);
        ThirdPartyIntegrationHandler.putRequestExtras(sale, request);
        // The item map is written by putDescriptionMap, separately from the other request extras.
        ThirdPartyIntegrationHandler.putDescriptionMap(sale, request);

        // AppStart.run returns the activities it started, and the last one is the front screen.
        List<Activity> screens = AppStart.run(request);
        Activity front = screens.get(screens.size() - 1);
        // Screens are followed one by one until the login screen appears. At each step, the next
        // started activity with a component is built by its class name through setup(), so its
        // lifecycle runs.
        while (!(front instanceof LoginActivity)) { // the launcher routes the request to the login screen
            if (front instanceof LanguageSelectionActivity) { // a fresh install asks for the language first
                ((RecyclerView) front.findViewById(R.id.language_list_recycler_view)).getChildAt(0).performClick();
            }
            Intent next = Screens.await(() -> {
                Intent started = shadowOf(app).getNextStartedActivity();
                return started != null && started.getComponent() != null ? started : null;
            });
            front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        LoginActivity login = (LoginActivity) front;
        Screens.type(login, R.id.txtLoginUserId, "seri01");
        Screens.type(login, R.id.txtLoginUserPin, "246810");
        // Idling after typing lets the fields' pending work run before the button is clicked.
        Screens.idle();
        login.findViewById(R.id.btnLogin).performClick();
        // The lambda returns null until the session reports signed in, so the wait ends only after
        // the login completes.
        Screens.await(() -> UserSession.getInstance().isLoggedIn() ? true : null);
        assertEquals("seri01", UserSession.getInstance().getUserId());

        // the landing's pay button: the payment screen shows the caller's amount and item
        TabBaseManagerActivity landing = Robolectric.buildActivity(TabBaseManagerActivity.class, new Intent(app, TabBaseManagerActivity.class)
                .putExtra("MPOS_App_Tab_Type", ViewControlManager.TabType.SSMPOSTabTypePayment)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the screens drop taps within a second
        landing.findViewById(R.id.payButton).performClick();
        Intent paymentScreen = Screens.await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity(); // the tutorial comes first on a first start
            return next != null && PaymentMainActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        // The payment screen is built from the exact intent the landing started, so it sees the
        // caller's amount and items.
        PaymentMainActivity payment = Robolectric.buildActivity(PaymentMainActivity.class, paymentScreen).setup().get();
        Screens.idle();
        RecyclerView rows = payment.findViewById(R.id.descriptionRecyclerView);
        // The item stored under the dscp key appears as the first row of the description list.
        assertEquals("Tea, large", ((TextView) rows.getChildAt(0).findViewById(R.id.lbl_row_name)).getText().toString());
        assertTrue(((TextView) payment.findViewById(R.id.amountTextView)).getText().toString().contains("12.05"));

        // The sale and its acknowledgement run as approvedSale describes, and the caller's answer
        // is awaited by its return action.
        PaymentVO approved = approvedSale("12.05");

        Intent answer = Screens.await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && "com.example.shop.PAYMENT_RESULT".equals(next.getAction()) ? next : null;
        });
        ThirdPartyIntegrationResponseVO response = ThirdPartyIntegrationHandler.processResponseMPOSIntegration(receiving(answer));
        assertEquals(approved.getApplicationResultVO().getAuthCode(), response.getApprovalCode());
        assertEquals(approved.getApplicationResultVO().getTransactionID(), response.getTransactionID());
        // The assertion checks only that the status code is not "0".
        assertFalse("0".equals(response.getStatusCode()));
    }

    /** After sign-in, the heartbeat and error log jobs are scheduled; each run sends to the server. */
    @Test
    public void theTmsJobsReachTheServerAfterSignIn() throws Exception {
        // the launcher's set-up of the first start, which registers the phone's NFC reader (a flag that outlives the
        // test's application skips it after the first test; Backend.start() gave this test a new device manager)
        AppInitializer.INSTANCE.setupServices(app);
        // Signing in also schedules the heartbeat and error log jobs, which the test then runs by
        // id.
        signIn();
        // The kept error is what the error log job must upload.
        CoreUtil.getInstance().addError(errorOf("9001", "Reader not found")); // an error the app kept

        // The job ids must match the ones the app schedules with, or run fails its not-scheduled
        // assertion.
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        run(jobs, 55010002, HeartbeatJobService.class);
        run(jobs, 55010003, ErrorLogJobService.class);

        // The server keeps uploads by kind. The error upload must contain the kept error's code
        // 9001, and the keep-alive upload must contain the signed-in user seri01.
        assertTrue(Screens.await(() -> server.getUploads("ERROR_LOG").isEmpty() ? null : server.getUploads("ERROR_LOG").get(0)).contains("9001"));
        assertTrue(Screens.await(() -> server.getUploads("KEEP_ALIVE").isEmpty() ? null : server.getUploads("KEEP_ALIVE").get(0)).contains("seri01"));
    }

    /** The merchant's coupon logon at sign-in (login parameter 151) gives lastTxnRef; the event log job then sends what the app kept. */
    @Test
    public void theEventLogReachesTheServerAfterSignIn() throws Exception {
        // The event log job is scheduled during sign-in, so signIn must come first.
        signIn();
        EventDAO event = new EventDAO();
        event.setCode("2001");
        event.setMessage("Reader connected");
        CoreUtil.getInstance().addEvent(event); // an event the app kept
        EventLogJobService.getInstance().setBaseInterval(0); // the job run in a process the system started anew
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // The kept event's code 2001 must appear in the first EVENT_LOG upload.
        run(jobs, 55010005, EventLogJobService.class);
        assertTrue(Screens.await(() -> server.getUploads("EVENT_LOG").isEmpty() ? null : server.getUploads("EVENT_LOG").get(0)).contains("2001"));
        // After the run, the job is scheduled again with a minimum latency of 60000 ms, even
        // though the base interval was set to 0.
        assertEquals(60000L, jobs.getPendingJob(55010005).getMinLatencyMillis()); // the next run waits the interval
    }

    private static ErrorDAO errorOf(String code, String message) {
        ErrorDAO error = new ErrorDAO();
        error.setCode(code);
        error.setMessage(message);
        return error;
    }

    /** The system's part: runs the pending job with this id on its service. */
    private static void run(JobScheduler jobs, int id, Class<? extends JobService> service) throws Exception {
        // Robolectric does not run scheduled jobs by itself, so this method builds the parameters
        // a system run would pass.
        JobInfo job = jobs.getPendingJob(id);
        assertNotNull("job " + id + " not scheduled", job);
        // JobParameters has no public constructor for tests. The method takes a declared
        // constructor with more than one parameter, the last one found if there are several.
        Constructor<?> constructor = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (c.getParameterTypes().length > 1) constructor = c;
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idGiven = false;
        // Arguments are filled by type. The first int gets the job id and any later int gets 0, so
        // a constructor of the form (int, PersistableBundle, int) gets (id, extras, 0). Booleans
        // get false, a PersistableBundle gets the job's extras, a Bundle gets an empty one, and
        // every other type stays null.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) { args[i] = idGiven ? 0 : id; idGiven = true; }
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == PersistableBundle.class) args[i] = job.getExtras();
            else if (types[i] == Bundle.class) args[i] = new Bundle();
        }
        // setAccessible is needed because the constructor is not public.
        constructor.setAccessible(true);
        JobParameters parameters = (JobParameters) constructor.newInstance(args);
        // A fresh service instance is created and started with these parameters, and idling then
        // lets the work it posts run.
        Robolectric.buildService(service).create().get().onStartJob(parameters);
        Screens.idle();
    }

    /** The app started from its launcher and signed in with the merchant's PIN (seri01), then its landing opened. */
    public static void signIn() throws Exception {
        // The login screen reached from the launcher, as SignInScreensTest builds it.
        LoginActivity login = SignInScreensTest.loginScreen();
        Screens.type(login, R.id.txtLoginUserId, "seri01");
        Screens.type(login, R.id.txtLoginUserPin, "246810");
        Screens.idle();
        login.findViewById(R.id.btnLogin).performClick();
        // Any started activity with a component counts as sign-in having moved on.
        Screens.await(() -> { // signed in: the next screen
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && next.getComponent() != null ? next : null;
        });
        // The landing is built on the payment tab and idled, so the state it sets up exists before
        // the test goes on.
        Robolectric.buildActivity(TabBaseManagerActivity.class, new Intent(RuntimeEnvironment.getApplication(), TabBaseManagerActivity.class)
                .putExtra("MPOS_App_Tab_Type", ViewControlManager.TabType.SSMPOSTabTypePayment)).setup();
        Screens.idle();
    }

    /**
     * An approved sale of this amount as the payment screen makes it (AfterSale), then the acknowledgement that ends
     * it, which completes itself for a third-party request.
     */
    public static PaymentVO approvedSale(String amount) {
        // Earlier pending transactions are removed first, so the new sale is not mixed with them.
        CoreUtil.getInstance().removeAllPendingTransactions();
        PaymentVO sale = AfterSale.INSTANCE.sale(amount.replace(".", ""), false); // in cents, as the payment screen sends it
        Intent acknowledgement = new Intent(RuntimeEnvironment.getApplication(), PaymentAcknowledgementActivity.class)
                .putExtra("Acknowledgement_Amount", amount)
                .putExtra("Acknowledgement_Approval_Code", sale.getApplicationResultVO().getAuthCode());
        // The acknowledgement gets the display amount and the sale's approval code. Two seconds of
        // main-looper time then let it complete itself for a third-party request.
        Robolectric.buildActivity(PaymentAcknowledgementActivity.class, acknowledgement).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return sale;
    }
}
