/*
 * Tests AuthService's log-in, activation, PIN change and reset, log-out, registration and
 * SSO-token calls, OtpManager's OTP calls, and ThirdPartyIntegrationManager's timer and action
 * check, all under Robolectric. A BackendServer is started before each test and stopped after it.
 * Every service call goes through answer, which hands the call a listener, then drives the main
 * looper until that listener stores a result or an error. Codes the client never receives in a
 * response, the temporary PIN and the OTP, are read back from the server's outbox. Tests that need
 * a session log in first.
 */
package app.auth2

import android.os.Looper
import app.navigation.ThirdPartyIntegrationManager
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationRequestVO
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum
import my.com.elnefen.mpos.model.vo.GetSSOTokenVO
import my.com.elnefen.mpos.model.vo.LoginVO
import my.com.elnefen.mpos.model.vo.OTPVO
import my.com.elnefen.mpos.model.vo.RegistrationVO
import my.com.elnefen.mpos.model.vo.ResetPINVO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import stubs.backend.BackendServer
import testing.Backend
import java.time.Duration

/** The sign-in jobs the way the screens ask for them: AuthService and OtpManager against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthServiceTest {
    private lateinit var server: BackendServer
    private val auth = AuthService.getInstance()
    /**
     * A getter rather than a stored value, so each access reads the running test's application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = Backend.start()
    }

    @After
    fun stop() {
        server.stop()
    }

    /** Runs one call and waits for its answer: the result, or the ReaderException it was refused with. */
    private fun answer(call: (ServiceErrorHandler.ServiceListener) -> Unit): Any {
        // Written by whichever listener method fires. The loop below checks it before each idle,
        // so a call that answers synchronously needs no looper turn.
        var answer: Any? = null
        call(object : ServiceErrorHandler.ServiceListener {
            override fun onServiceResult(serviceType: ServiceType, result: Any) {
                answer = result
            }

            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                answer = error
            }
        })
        // Gives up after 200 rounds of about 50 ms each, roughly ten seconds. Each round runs the
        // tasks queued on the paused main looper, where callbacks are delivered, then sleeps so
        // background work can finish.
        for (i in 0 until 200) {
            if (answer != null) break
            Shadows.shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Fails the test when nothing arrived in time, so the Any return is never null.
        return answer ?: throw AssertionError("no answer")
    }

    private fun login(userID: String, pin: String): Any = answer {
        auth.login(context, LoginVO().apply { this.userID = userID; userPIN = pin }, it)
    }

    private fun loggedIn(result: Any): LoginVO {
        // Turns a refusal into a failure that carries the exception's primary info and message, so
        // a refused step shows why it was refused.
        if (result is ReaderException) throw AssertionError(result.primaryInfo + " " + result.message)
        return result as LoginVO
    }

    @Test
    fun logInByPinAndRefuseAWrongPin() {
        // The wrong PIN is tried first, which also shows that a refusal does not block a later
        // correct log-in.
        assertTrue(login("seri01", "111111") is ReaderException)

        val login = loggedIn(login("seri01", "246810"))

        assertEquals(20, login.loginMode)
        // A successful log-in also records the user in the shared SessionState.
        assertEquals("seri01", SessionState.getInstance().loginInfo!!.userID)
    }

    @Test
    fun confirmActivationSetsTheNewPin() {
        assertEquals(98, loggedIn(login("seri02", "135790")).loginMode) // not activated yet: the screen asks for the code
        val activation = LoginVO().apply {
            userID = "seri02"; userPIN = "135790"; newPIN = "112233"; activationCode = "41862095"; isNormalActivation = true
        }
        // The activation code and the new PIN go in one confirmActivation call. The log-in below
        // succeeds only if the new PIN replaced the old one.
        loggedIn(answer { auth.confirmActivation(context, activation, it) })

        assertEquals("seri02", loggedIn(login("seri02", "112233")).userID)
    }

    @Test
    fun registerANewUser() {
        val result = answer { auth.register(context, RegistrationVO().apply { userID = "newshop01"; developerID = "dev1" }, it) }

        assertTrue((result as RegistrationVO).isNewUser)
    }

    @Test
    fun changeThePinThenResetIt() {
        loggedIn(login("seri01", "246810"))
        val change = LoginVO().apply { userID = "seri01"; userPIN = "246810"; newPIN = "975310"; loginMode = 50 }
        // The same confirmActivation call, given a login mode and no activation code, serves as
        // the PIN change.
        loggedIn(answer { auth.confirmActivation(context, change, it) })
        loggedIn(login("seri01", "975310"))

        val reset = answer { auth.resetPin(context, ResetPINVO().apply { userid = "seri01"; email = "seri01@shop.test" }, it) }
        assertTrue(reset !is ReaderException)
        // The reset's temporary PIN reaches the server's outbox for the user as "tempPIN=<pin>".
        // Only the newest entry is read.
        val tempPin = server.getOutbox("seri01").last().removePrefix("tempPIN=")
        assertEquals(50, loggedIn(login("seri01", tempPin)).loginMode) // the temporary PIN must be changed
    }

    @Test
    fun logOut() {
        loggedIn(login("seri01", "246810"))

        val result = answer { auth.logout(context, it) }

        assertTrue(result.toString(), result !is ReaderException)
        assertTrue(answer { OtpManager.instance.requestOtp(context, it) } is ReaderException) // the session is gone
    }

    @Test
    fun requestAndValidateAnOtp() {
        loggedIn(login("seri01", "246810"))
        assertTrue(answer { OtpManager.instance.requestOtp(context, it) } !is ReaderException)
        // The OTP lands in an outbox keyed by a number rather than the user ID. It is taken from
        // the newest message's "otp=" entry.
        val otp = server.getOutbox("6738800001").last().removePrefix("otp=")

        // A wrong code is refused before the right one is sent, so the right code must still be
        // accepted after a failed attempt.
        assertTrue(answer { OtpManager.instance.validateOtp(context, OTPVO().apply { this.otp = "000000" }, it) } is ReaderException)
        assertTrue(answer { OtpManager.instance.validateOtp(context, OTPVO().apply { this.otp = otp }, it) } !is ReaderException)
    }

    @Test
    fun getAnSsoTokenAndLogInWithIt() {
        loggedIn(login("seri01", "246810"))
        val request = GetSSOTokenVO().apply { userID = "seri01"; userPIN = "246810"; developerID = "dev1" }
        val token = answer { auth.getSsoToken(context, request, it) } as GetSSOTokenVO

        val sso = LoginVO().apply { userID = "seri01"; ssoToken = token.ssoToken }
        assertEquals("seri01", loggedIn(answer { auth.loginWithSsoToken(context, sso, it) }).userID)
    }

    @Test
    fun aThirdPartyRequestTimesOut() {
        var timedOut = false
        ThirdPartyIntegrationManager.registerListener(object : ThirdPartyIntegrationManager.Listener {
            override fun onCompleted() {
                timedOut = true
            }
        })
        // A two-second timeout, with the looper clock then advanced three seconds, so the timer's
        // task runs. The finally clears the request so no later test sees it.
        SessionState.getInstance().thirdPartyRequest = ThirdPartyIntegrationRequestVO().apply { timeout = 2 }
        try {
            ThirdPartyIntegrationManager.startTimer()
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        } finally {
            SessionState.getInstance().thirdPartyRequest = null
        }

        assertTrue(timedOut)
    }

    @Test
    fun aThirdPartyActionIsSupportedOnlyByItsIntegrationType() {
        val refund = ThirdPartyIntegrationRequestVO().apply {
            actionType = ThirdPartyEnum.ActionType.ActionTypeRefund
            integrationType = ThirdPartyEnum.IntegrationType.IntegrationTypeNormal
        }
        // Refund is refused under the normal integration type and accepted under SSO, on the same
        // request object.
        assertFalse(ThirdPartyIntegrationManager.isActionSupported(refund))

        refund.integrationType = ThirdPartyEnum.IntegrationType.IntegrationTypeSSO
        assertTrue(ThirdPartyIntegrationManager.isActionSupported(refund))
    }
}
