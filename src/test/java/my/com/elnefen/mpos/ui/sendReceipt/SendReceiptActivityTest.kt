/*
 * Drives the receipt step of a card sale through Robolectric, against a backend started fresh for
 * each test. Setup logs in and runs a sale of 1250, keeping its transaction ID.
 * openFromAcknowledgement shows that sale's acknowledgement, follows its send receipt button and
 * builds the receipt screen from the intent it started. send types a phone number and an address
 * and presses send, and the tests then read what the backend put in each recipient's outbox. The
 * last test starts the receipt screen directly, to check that cancelling hands the error note on
 * to the acknowledgement.
 */
package my.com.elnefen.mpos.ui.sendReceipt

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.auth2.SessionState
import com.baiduri.tap2pay.R
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableTextInputLayout
import my.com.elnefen.mpos.ui.AfterSale
import my.com.elnefen.mpos.ui.acknowledgement.PaymentAcknowledgementActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer
import testing.Backend

/**
 * The e-receipt after a card sale: from the payment acknowledgement's "send receipt" to the send receipt screen, where
 * the merchant types the customer's e-mail address and phone number and sends; the backend stand-in mails it.
 */
@RunWith(RobolectricTestRunner::class)
class SendReceiptActivityTest {
    private lateinit var server: BackendServer
    private lateinit var transactionID: String

    @Before
    fun start() {
        server = Backend.start()
        AfterSale.login()
        // The sale runs after login; the two !! fail setup with a NullPointerException if it
        // returns no result or no ID.
        transactionID = AfterSale.sale("1250").applicationResultVO!!.transactionID!!
    }

    @After
    fun stop() = server.stop()

    /** The acknowledgement of the sale in the session, as the payment's host opens it; its send receipt button. */
    private fun openFromAcknowledgement(): SendReceiptActivity {
        // The amount extra is the sale's 1250 written as 12.50, the form the receipt text is
        // checked against; the payment mode extra is null when the session has no payment session.
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentAcknowledgementActivity::class.java)
            .putExtra("Acknowledgement_Amount", "12.50")
            .putExtra("Acknowledgement_Payment_Mode_Id", SessionState.getInstance().paymentSession?.reference)
        val acknowledgement = Robolectric.buildActivity(PaymentAcknowledgementActivity::class.java, intent).setup().get()
        val shown = AfterSale.texts(acknowledgement.window.decorView) // no coupon: no discount or final amount rows; one pair of buttons
        assertTrue(shown.toString(), "Discount" !in shown && "Final amount" !in shown && shown.count { it == "Send receipt" } == 1)
        acknowledgement.findViewById<View>(R.id.btnSendReceiptMaterialButton).performClick()
        // The receipt screen is built from this very intent, so it gets the extras the
        // acknowledgement put in.
        val next = AfterSale.next(acknowledgement)
        assertEquals(SendReceiptActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(SendReceiptActivity::class.java, next).setup().get()
    }

    private fun field(activity: SendReceiptActivity, id: Int) = activity.findViewById<CustomClearableTextInputLayout>(id)

    private fun send(activity: SendReceiptActivity, phone: String, email: String) {
        // Phone first, then address, then send; append adds the characters after whatever each
        // field already holds.
        field(activity, R.id.send_receipt_til_mobile).customEditText.append(phone)
        field(activity, R.id.send_receipt_til_email).customEditText.append(email)
        AfterSale.click(activity.findViewById(R.id.send_receipt_btn_send))
    }

    @Test
    fun receiptSentByEmailAndSms() {
        val activity = openFromAcknowledgement()

        send(activity, "123456789", "buyer@shop.test")
        // Waits until the backend has mail for the address, then until the screen has started its
        // next one.
        AfterSale.idleUntil { server.getOutbox("buyer@shop.test").isNotEmpty() }
        AfterSale.idleUntil { org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null } // the app's answer handled here, not in a later test

        assertTrue(server.getOutbox("buyer@shop.test").single().startsWith("receipt $transactionID 12.50"))
        // The number typed as 123456789 is found under 0123456789, with a leading zero; its text
        // need only start with the transaction ID, not the amount.
        assertTrue(server.getOutbox("0123456789").single().startsWith("receipt $transactionID"))
    }

    @Test
    fun invalidAddressAndNumberShowTheirErrorsAndSendNothing() {
        val activity = openFromAcknowledgement()

        // Both values, a number with a letter and this address, are expected to fail their format
        // checks.
        send(activity, "1234a", "buyer@shop")
        // The condition is already true, so the wait ends at its first check.
        AfterSale.idleUntil { true }

        assertEquals(activity.getString(R.string.REGISTER_ET_EMAIL_ERROR_FORMAT), field(activity, R.id.send_receipt_til_email).error)
        assertEquals(activity.getString(R.string.LOGIN_ET_ERR_INVALID_PHONE_NO), field(activity, R.id.send_receipt_til_mobile).error)
        // An empty outbox shows that send stopped at the checks and reached no backend.
        assertTrue(server.getOutbox("buyer@shop").isEmpty())
    }

    @Test
    fun skippedReceiptPassesTheSignaturesNoteToTheAcknowledgement() {
        // the receipt screen as the payment's host opens it when the signature screen answered 5014 with a note (20000)
        val intent = Intent(RuntimeEnvironment.getApplication(), SendReceiptActivity::class.java)
            .putExtra("Send_Receipt_Activity_Type", SendReceiptActivity.SendReceiptType.SendReceiptActivityTypePayment)
            .putExtra("Acknowledgement_Amount", "12.50")
            .putExtra("Acknowledgement_Error_Code", "20000")
            .putExtra("Acknoeledgement_Error_Message", "Signature kept for review.")
        val receipt = Robolectric.buildActivity(SendReceiptActivity::class.java, intent).setup().get()
        // Cancel skips the receipt; the screen is expected to start the acknowledgement with the
        // error code and note it was given.
        receipt.findViewById<View>(R.id.send_receipt_btn_cancel).performClick()

        val next = AfterSale.next(receipt)
        assertEquals(PaymentAcknowledgementActivity::class.java.name, next.component!!.className)
        Robolectric.buildActivity(PaymentAcknowledgementActivity::class.java, next).setup()
        AfterSale.idleUntil { true }
        // The note shows in the acknowledgement's latest dialog, unchanged.
        val note = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals("Signature kept for review.", note.text.toString())
    }
}
