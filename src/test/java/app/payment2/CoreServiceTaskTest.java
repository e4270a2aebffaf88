/*
 * Robolectric tests that send a login through ServiceInvoker to a BackendServer, which is started
 * before and stopped after each test, and that check CoreUtil's payment user timer. The call
 * helper waits for the callback by idling the main looper and sleeping in turns. It returns the
 * response or the ReaderException.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.attestation.CoreUtil;
import app.service.ServiceCallback;
import app.service.ServiceInvoker;
import error.ReaderException;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType;
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.LoginModelDAO;
import stubs.backend.BackendServer;
import testing.Backend;

/**
 * A service call the way the screens make it: ServiceInvoker queues it on the core's online task, which opens
 * the session with the server and sends the call, and the answer comes back on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTaskTest {
    private BackendServer server;
    /**
     * A one-slot array lets the anonymous callback hand its result back to call.
     */
    private final Object[] answer = new Object[1];

    @Before
    public void start() throws Exception {
        server = Backend.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private Object call(ServiceType serviceType, Object request) throws InterruptedException {
        // The slot is cleared first, since the wait loop below stops once it is non-null.
        answer[0] = null;
        ServiceInvoker.invoke(RuntimeEnvironment.getApplication(), serviceType, request, new ServiceCallback() {
            @Override
            public void onSuccess(ServiceType type, Object response) {
                answer[0] = response;
            }

            @Override
            public void onError(ServiceType type, ReaderException error) {
                answer[0] = error;
            }
        });
        // At most 200 rounds of 50 ms, about 10 seconds. Idling delivers callbacks posted to the
        // main thread, and the sleep gives the online task time to work. The result is null if
        // neither callback ran.
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return answer[0];
    }

    @Test
    public void logInByPinThroughTheOnlineTask() throws Exception {
        LoginModelDAO login = new LoginModelDAO();
        login.setUserID("seri01");
        login.setUserPIN("246810");

        Object result = call(ServiceType.ServiceTypeLogin, login);

        // An error answer fails the test with its primary info, message and description, not with
        // a bare type mismatch.
        if (result instanceof ReaderException) throw new AssertionError(((ReaderException) result).getPrimaryInfo() + " " + ((ReaderException) result).getMessage() + " " + ((ReaderException) result).getDescription());
        assertTrue(String.valueOf(result), result instanceof LoginModelDAO);
        assertEquals("000000123456001", ((LoginModelDAO) result).getMID());
    }

    /** The core starts the user's timer again at each prompt of a payment: the one started before stops ticking. */
    @Test
    public void aRestartedUserTimerIsTheOnlyOneTicking() throws Exception {
        CoreUtil core = CoreUtil.getInstance();
        core.startPaymentUserTimer();
        core.startPaymentUserTimer();
        core.stopPaymentUserTimer();
        // userElapsed is read 100 ms after the stop and again 1.5 s later. Any timer still running
        // between the two reads would change it, and the check allows no difference.
        Thread.sleep(100);
        float stopped = core.userElapsed;
        Thread.sleep(1500);
        assertEquals(stopped, core.userElapsed, 0f);
    }
}
