/*
 * Robolectric tests of the transaction status screen, each run against a backend stub that is
 * started before and stopped after every test. The void test sells, logs in again at level 2 and
 * opens the void confirmation with the sale's ID and PAN. It then follows the intents each screen
 * starts, from confirmation to status to e-receipt, and ends when the stub's outbox holds the
 * mail. The refused-sale test opens the status screen directly as an error screen and checks the
 * result its action button sets.
 */
package my.com.elnefen.mpos.ui.payment

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.auth2.SessionState
import app.setup.PaymentSelection
import com.baiduri.tap2pay.R
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableTextInputLayout
import my.com.elnefen.mpos.ui.AfterSale
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity
import my.com.elnefen.mpos.ui.voidPayment.ConfirmationActivity
import org.junit.After
import org.junit.Assert.assertEquals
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
 * The transaction status screen: the outcome of a void (with its e-receipt) and of a refused card sale (try again).
 */
@RunWith(RobolectricTestRunner::class)
class TransactionStatusActivityTest {
    private lateinit var server: BackendServer

    /**
     * Runs before each test, so no test sees another's backend state.
     */
    @Before
    fun start() {
        server = Backend.start()
        AfterSale.login()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun voidStatusSendsTheVoidReceipt() {
        // "1250" comes out as the "12.50" passed to the void below; the !! fails the test at once
        // if the sale returned no result.
        val sale = AfterSale.sale("1250", confirm = true).applicationResultVO!!
        AfterSale.login(level2 = true)
        // the void confirmation as the transaction's detail screen opens it
        val void = Intent(RuntimeEnvironment.getApplication(), ConfirmationActivity::class.java)
            .putExtra("Confirmation_Activity_Type", ConfirmationActivity.ConfirmationActivityType.ConfirmationActivityTypeVoid)
            .putExtra("Confirm_Void_Transaction_Id", sale.transactionID)
            .putExtra("Confirm_Void_Amount", "12.50")
            .putExtra("Confirm_Void_Masked_Pan", sale.pan)
        val confirmation = Robolectric.buildActivity(ConfirmationActivity::class.java, void).setup().get()
        confirmation.findViewById<View>(R.id.confirmButton).performClick()
        // A var, because the idleUntil lambda assigns the intent it finds and the status screen is
        // then built from it.
        var next: Intent? = null
        AfterSale.idleUntil { next = AfterSale.next(confirmation); next != null }
        val status = Robolectric.buildActivity(TransactionStatusActivity::class.java, next).setup().get()
        assertEquals(status.getString(R.string.TRANSACTION_STATUS_TITLE_VOID_SUCCESSFUL), status.findViewById<TextView>(R.id.titleView).text.toString())

        status.findViewById<View>(R.id.actionButton).performClick()
        val receipt = Robolectric.buildActivity(SendReceiptActivity::class.java, AfterSale.next(status)).setup().get()
        receipt.findViewById<CustomClearableTextInputLayout>(R.id.send_receipt_til_email).customEditText.append("buyer@shop.test")
        AfterSale.click(receipt.findViewById(R.id.send_receipt_btn_send))
        // Waits for the mail first: single() below throws on an empty outbox, and also if more
        // than one mail went to that address.
        AfterSale.idleUntil { server.getOutbox("buyer@shop.test").isNotEmpty() }

        assertTrue(server.getOutbox("buyer@shop.test").single().startsWith("receipt ${sale.transactionID}"))
    }

    @Test
    fun refusedCardSaleOffersTryAgain() {
        // Set in the shared SessionState before the screen is built, so the card payment method is
        // in place when the screen sets up.
        SessionState.getInstance().paymentSession = PaymentSelection().apply { paymentMethodType = PaymentMethodType.PaymentMethodTypeCardPayment }
        // the refused payment's status as the card payment's host opens it
        val intent = Intent(RuntimeEnvironment.getApplication(), TransactionStatusActivity::class.java)
            .putExtra("Transaction_Status_Activity_Type", TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
            .putExtra("Transaction_Status_Title", "Unsuccessful")
            .putExtra("Transaction_Status_Error_Code", "8100")
            .putExtra("Transaction_Status_Error_Message", "Declined by the card issuer.")
        val status = Robolectric.buildActivity(TransactionStatusActivity::class.java, intent).setup().get()
        assertEquals("Declined by the card issuer.", status.findViewById<TextView>(R.id.messageText).text.toString())

        status.findViewById<View>(R.id.actionButton).performClick()

        // 5009 is the result set for the error screen's action button, and isFinishing shows the
        // screen closes.
        assertEquals(5009, Shadows.shadowOf(status).resultCode)
        assertTrue(status.isFinishing)
    }
}
