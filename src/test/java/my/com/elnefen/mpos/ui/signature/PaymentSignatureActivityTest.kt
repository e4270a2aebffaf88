/*
 * Drives the signature screen that follows an approved sale, with a backend started fresh for each
 * test and a merchant logged in. open builds the screen from the session's application result and
 * waits for its signature pad. draw sends one stroke to that pad, and signAndConfirm submits it,
 * confirms it and waits for the screen to finish. The tests then read the result code and extras,
 * the submit and retry buttons' enabled state, or whether the backend holds a signature for the
 * sale. The request ID to confirm travels through the session, so open can point the screen at a
 * sale that exists or at one that does not.
 */
package my.com.elnefen.mpos.ui.signature

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.auth2.SessionState
import app.config2.UserSession
import app.signature.SignatureView
import com.baiduri.tap2pay.R
import my.com.elnefen.mpos.ui.AfterSale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import stubs.backend.BackendServer
import testing.Backend

/**
 * The signature screen after an approved card sale: the cardholder signs, confirms, and the signature goes to the
 * server with the sale's confirmation (CONFIRM_PAYMENT, then FINALISE_PAYMENT).
 */
@RunWith(RobolectricTestRunner::class)
class PaymentSignatureActivityTest {
    private lateinit var server: BackendServer

    @Before
    fun start() {
        server = Backend.start()
        AfterSale.login()
    }

    @After
    fun stop() = server.stop()

    /** The screen as the card payment's host opens it for the sale in the session (its request ID to confirm). */
    private fun open(transactionRequestID: String?): PaymentSignatureActivity {
        // The extras come from the last sale's result in the session; with no result, each of them
        // is null.
        val result = SessionState.getInstance().applicationResult
        // The request ID to confirm goes into the session's countryCode field, not the intent; the
        // last test passes 999999 here to make confirmation fail.
        SessionState.getInstance().countryCode = transactionRequestID
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentSignatureActivity::class.java)
            .putExtra("Signature_Amount", result?.amountAuthorized)
            .putExtra("Signature_Application_Label", result?.applicationLabel)
            .putExtra("Signature_Pan", result?.pan)
            .putExtra("Signature_Name", result?.cardHolderName)
            .putExtra("Signature_Is_Recurring_Signature", false)
        val activity = Robolectric.buildActivity(PaymentSignatureActivity::class.java, intent).setup().get()
        // Setup can return before the pad is in place; waiting for its container keeps draw from
        // finding nothing.
        AfterSale.idleUntil { activity.findViewById<View>(R.id.signatureContainer) != null }
        return activity
    }

    private fun draw(activity: PaymentSignatureActivity) {
        // The pad is the container's first child; the cast throws if anything else is there.
        val pad = activity.findViewById<RelativeLayout>(R.id.signatureContainer).getChildAt(0) as SignatureView
        val time = SystemClock.uptimeMillis()
        // All three events share one down time, with event times 0, 20 and 40 ms after it, going
        // from (20,40) through (80,60) to (120,30), so the pad gets one whole stroke from press to
        // release.
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20f, 40f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 80f, 60f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 120f, 30f, 0))
    }

    /** Signs, submits the drawing and confirms it on the confirmation screen; waits for the screen to close. */
    private fun signAndConfirm(activity: PaymentSignatureActivity) {
        draw(activity)
        activity.findViewById<View>(R.id.submitButton).performClick()
        // The confirm button exists only once submit has shown the confirmation step, so clicking
        // before this wait would find null.
        AfterSale.idleUntil { activity.findViewById<View>(R.id.fabConfirm) != null }
        activity.findViewById<View>(R.id.fabConfirm).performClick()
        // The result code and extras are read only after the screen finishes.
        AfterSale.idleUntil { activity.isFinishing }
    }

    @Test
    fun signatureGoesWithTheConfirmedSale() {
        val sale = AfterSale.sale("1250").applicationResultVO!!
        val activity = open(sale.transactionRequestID)

        signAndConfirm(activity)

        assertEquals(5042, Shadows.shadowOf(activity).resultCode) // the seeded merchant's session is open and restricted (coupons)
        // The backend records the signature under the transaction ID, not the request ID the
        // screen confirmed.
        assertTrue(server.isSigned(sale.transactionID))
    }

    @Test
    fun submitNeedsAStrokeAndRetryClearsIt() {
        AfterSale.sale("1250")
        val activity = open(SessionState.getInstance().applicationResult?.transactionRequestID)
        val submit = activity.findViewById<View>(R.id.submitButton)
        // Submit starts disabled while the pad holds no stroke.
        assertFalse(submit.isEnabled)

        draw(activity)
        assertTrue(submit.isEnabled)
        // Retry clears the pad, so submit turns disabled again.
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertFalse(submit.isEnabled)
    }

    @Test
    fun signaturesRefusedOnTheirConfirmationUseUpTheRetries() {
        AfterSale.sale("1250")
        val activity = open(SessionState.getInstance().applicationResult?.transactionRequestID)
        // Each round draws, submits and refuses the drawing on the confirmation step; with
        // maxRetries at 3, three signatures are refused.
        repeat(UserSession.getInstance().maxRetries) {
            draw(activity)
            activity.findViewById<View>(R.id.submitButton).performClick()
            AfterSale.idleUntil { activity.findViewById<View>(R.id.fabConfirm) != null }
            // The back button is looked up inside the fragment holding the confirm button, that
            // is, the confirmation step.
            FragmentManager.findFragment<Fragment>(activity.findViewById(R.id.fabConfirm)).requireView()
                .findViewById<View>(R.id.backButton).performClick() // the signature is refused: sign again
            // Waiting for the confirm button to go keeps the next round from drawing while the
            // confirmation is still shown.
            AfterSale.idleUntil { activity.findViewById<View>(R.id.fabConfirm) == null }
        }
        assertFalse(activity.findViewById<View>(R.id.retryButton).isEnabled) // the last signature: no retry left
    }

    @Test
    fun refusedConfirmationReturnsTheServersError() {
        AfterSale.sale("1250")
        // No sale produced 999999 as a request ID, so the server refuses the confirmation.
        val activity = open("999999")

        signAndConfirm(activity)

        assertEquals(5023, Shadows.shadowOf(activity).resultCode)
        val data = Shadows.shadowOf(activity).resultIntent
        // The server's message comes back in the result extras under
        // Transaction_Status_Error_Message.
        assertEquals("No such transaction.", data.getStringExtra("Transaction_Status_Error_Message"))
    }
}
