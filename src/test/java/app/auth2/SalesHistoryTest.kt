package app.auth2

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.config2.UserSession
import app.navigation.ViewControlManager.TabType
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.list.RowAdapter
import app.reader.nfc.TapToPayEngineTest
import nfc.NfcConnectorProvider
import com.baiduri.tap2pay.R
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.mpos.model.vo.SettlementHistoryVO
import my.com.elnefen.mpos.model.vo.TransactionVO
import my.com.elnefen.mpos.model.vo.VoidPaymentVO
import my.com.elnefen.mpos.ui.AfterSale
import my.com.elnefen.mpos.ui.acknowledgement.PaymentAcknowledgementActivity
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity
import my.com.elnefen.mpos.ui.login.LoginActivity
import my.com.elnefen.mpos.ui.login.SignInScreensTest
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity
import my.com.elnefen.mpos.ui.payment.TransactionStatusActivity
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity
import my.com.elnefen.mpos.ui.voidPayment.ConfirmationActivity
import my.com.elnefen.mpos.ui.transactionHistory.TransactionHistoryDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import testing.Backend

/**
 * The sales history's jobs from the history tab and its screens (list, search, detail, void and refund from the
 * detail or the row menu), settlement and its history, and the notifications tab, against the backend
 * stand-in after card sales made as the payment screen makes them (AfterSale).
 */
@RunWith(RobolectricTestRunner::class)
class SalesHistoryTest {
    private lateinit var server: BackendServer
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = Backend.start()
        AfterSale.login()
    }

    @After
    fun stop() {
        UserSession.getInstance().setLoggedIn(false) // the session object outlives the test's application
        server.stop()
    }

    /** The sales the history list holds. */
    private fun listed(tabs: TabBaseManagerActivity): List<TransactionVO> = AfterSale.recyclers(tabs.window.decorView)
        .mapNotNull { (it.adapter as? RowAdapter<*>)?.sections?.values?.flatten() }.flatten().filterIsInstance<TransactionVO>()

    /** The screen the app opened after a tap, waited for (the detail is fetched first). */
    private fun opened(from: android.app.Activity): android.content.Intent {
        AfterSale.idleUntil { shadowOf(from).peekNextStartedActivity() != null }
        return AfterSale.next(from) ?: throw AssertionError("nothing opened; dialog: " +
            org.robolectric.shadows.ShadowDialog.getLatestDialog()?.let { AfterSale.texts(it.window!!.decorView) } + " screen: " + AfterSale.texts(from.window.decorView))
    }

    /** A tap on a row: the rows drop a tap within the double-tap time of the last (or of their binding), on the wall clock. */
    private fun tap(row: View) {
        Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 100L)
        AfterSale.click(row)
    }


    /** The level-2 sign-in screen that the app opened, signed in through (it ends with its result). */
    private fun signInLevel2(from: android.app.Activity, fromCode: Int): LoginActivity {
        val intent = AfterSale.next(from)!!
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        assertEquals(LoginActivity.LoginActivityType.LoginActivityTypeLoginLevel2, intent.getSerializableExtra("Login_Activity_Type"))
        assertEquals(fromCode, intent.getIntExtra("From_Activity_Code", 0))
        val login = AfterSale.open<LoginActivity>(intent)
        AfterSale.type(login, R.id.txtLoginUserId, "seri01")
        AfterSale.type(login, R.id.txtLoginUserPin, "246810")
        AfterSale.click(login.findViewById(R.id.btnLogin))
        AfterSale.idleUntil { login.isFinishing }
        return login
    }

    @Test
    fun theHistoryListsTheSalesFindsOneAndOpensItsDetail() {
        val first = AfterSale.sale("12.50", confirm = true).applicationResultVO!!.transactionID!!
        AfterSale.sale("7.25", confirm = true)
        val tabs = AfterSale.history()
        assertEquals(2, listed(tabs).size)

        val search = tabs.findViewById<EditText>(R.id.fragment_transaction_history_main_etSearch)
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        val noMatch = context.getString(R.string.TRANSACTION_HISTORY_EMPTY_SEARCH_MESSAGE)
        search.setText("NO-SUCH-SALE")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AfterSale.idleUntil { AfterSale.texts(tabs.window.decorView).contains(noMatch) }
        assertTrue(AfterSale.texts(tabs.window.decorView).toString(), AfterSale.texts(tabs.window.decorView).contains(noMatch))
        search.setText(first)
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AfterSale.idleUntil { listed(tabs).size == 1 }
        assertEquals(first, listed(tabs).single().transactionID)

        tap(AfterSale.row(tabs, "12.50"))
        val detail = AfterSale.open<TransactionHistoryDetailActivity>(opened(tabs))
        val shown = AfterSale.texts(detail.window.decorView)
        assertTrue(shown.toString(), shown.contains(first))
        assertTrue(shown.toString(), shown.any { it.contains("12.50") })
    }

    /** The detail's void signs in at level 2, then voids the card sale by its card on the payment screen (the login answer gives the card void mode). */
    @Test
    fun voidFromTheDetailSignsInAtLevel2ThenTakesTheCard() {
        AfterSale.sale("12.50", confirm = true)
        val tabs = AfterSale.history()
        tap(AfterSale.row(tabs, "12.50"))
        val detail = AfterSale.open<TransactionHistoryDetailActivity>(opened(tabs))
        AfterSale.click(detail.findViewById(R.id.voidButton))

        val loginIntent = shadowOf(detail).peekNextStartedActivity()
        assertEquals(5020, shadowOf(signInLevel2(detail, 5018)).resultCode)
        shadowOf(detail).receiveResult(loginIntent, 5020, null)

        val payment = AfterSale.next(detail)!!
        assertEquals(PaymentMainActivity::class.java.name, payment.component!!.className)
        assertEquals(PaymentModeType.PaymentModeTypeCardVoidPayment, SessionState.getInstance().paymentSession!!.paymentModeType)
    }

    @Test
    fun aVoidedSaleIsNotVoidedTwice() {
        val id = AfterSale.sale("12.50", confirm = true).applicationResultVO!!.transactionID!!
        AfterSale.login(level2 = true)
        val vo = VoidPaymentVO().apply { transactionID = id; amount = "12.50" }

        assertTrue(AfterSale.call { TransactionService.getInstance().voidPayment(context, vo, AfterSale.listener) } is VoidPaymentVO)
        val tabs = AfterSale.history() // the voided sale's row menu offers no void
        val menu = AfterSale.rowMenu(tabs, "12.50")
        assertTrue(menu.isShown && !menu.findViewById<View>(R.id.fabVoid).isShown)
        try {
            AfterSale.call { TransactionService.getInstance().voidPayment(context, vo, AfterSale.listener) }
            throw IllegalStateException("voided twice")
        } catch (refused: AssertionError) {
            assertTrue(refused.message, refused.message!!.startsWith("14017"))
        }
    }

    /**
     * The row menu's refund signs in at level 2, then opens the payment screen as a card refund of that sale: it takes
     * no amount (the sale's whole amount goes straight to the confirmation) and only a tap (the phone's reader here,
     * DEBUG_MODE on); the sale's own card tapped, the refund ends at its receipt screen, then its acknowledgement.
     */
    @Test
    fun refundFromTheRowMenuSignsInAtLevel2AndTakesTheSalesCardByTap() {
        Backend.setting("DEBUG_MODE", "true")
        SignInScreensTest.home("seri01", "246810")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(android.app.AppOpsManager::class.java)).setMode(android.app.AppOpsManager.OPSTR_MOCK_LOCATION,
            android.os.Process.myUid(), app.packageName, android.app.AppOpsManager.MODE_ERRORED)
        // the amount in cents, as the payment screen sends the keypad's (the refund screen takes the history row's amount so)
        val id = AfterSale.sale("1250", confirm = true, pan = "5413330089010434").applicationResultVO!!.transactionID!!
        AfterSale.login(level2 = true)
        AfterSale.call { TransactionService.getInstance().fetchCreditSettlement(context, AfterSale.listener) } // a settled sale is refunded
        val tabs = AfterSale.history()
        AfterSale.click(AfterSale.rowMenu(tabs, "12.50").findViewById(R.id.fabRefund))

        val loginIntent = shadowOf(tabs).peekNextStartedActivity()
        assertEquals(5016, shadowOf(signInLevel2(tabs, 5047)).resultCode)
        shadowOf(tabs).receiveResult(loginIntent, 5016, null)

        val payment = AfterSale.next(tabs)!!
        assertEquals(PaymentMainActivity::class.java.name, payment.component!!.className)
        assertEquals(PaymentModeType.PaymentModeTypeCardRefundPayment, SessionState.getInstance().paymentSession!!.paymentModeType)
        assertEquals(id, SessionState.getInstance().transactionDetail!!.transactionID)
        val screen = AfterSale.open<PaymentMainActivity>(payment)
        AfterSale.idleUntil { false }
        val shown = AfterSale.texts(screen.window.decorView)
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.CARD_LBL_REFUND_PAYMENT)) && shown.any { it.contains("12.50") })

        AfterSale.click(screen.findViewById(R.id.btnConfirmPayment))
        NfcConnectorProvider.attach(TapToPayEngineTest::card)
        var receipt: android.content.Intent? = null
        for (i in 0 until 3) AfterSale.idleUntil {
            shadowOf(screen).nextStartedActivity?.takeIf { it.component!!.className == SendReceiptActivity::class.java.name }?.let { receipt = it }
            receipt != null
        }
        NfcConnectorProvider.detach()
        assertEquals("12.50", receipt!!.getStringExtra("Acknowledgement_Amount"))
        val send = AfterSale.open<SendReceiptActivity>(receipt!!)
        shadowOf(send.findViewById<android.widget.VideoView>(R.id.send_receipt_video_branding)).onCompletionListener?.onCompletion(null) // the card's branding played
        AfterSale.click(send.findViewById(R.id.send_receipt_btn_cancel)) // no receipt sent
        val acknowledgement = AfterSale.next(send)!!
        assertEquals(PaymentAcknowledgementActivity::class.java.name, acknowledgement.component!!.className)
        assertEquals("12.50", acknowledgement.getStringExtra("Acknowledgement_Amount"))
    }

    @Test
    fun aSettlementFromTheHistoryIsConfirmedAndListedInTheSettlementHistory() {
        AfterSale.sale("12.50", confirm = true)
        val tabs = AfterSale.history()
        AfterSale.click(tabs.findViewById(R.id.fragment_transaction_history_main_btnSettlement))
        // the settlement menu (SettlementMenu, on as shipped): its first row settles the card sales
        val menu = { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.settlement_list_recycler_view) }
        AfterSale.idleUntil { (menu()?.childCount ?: 0) > 0 }
        AfterSale.click(menu()!!.getChildAt(0))
        val loginIntent = shadowOf(tabs).peekNextStartedActivity()
        val login = signInLevel2(tabs, 5017)
        assertEquals(5021, shadowOf(login).resultCode)
        shadowOf(tabs).receiveResult(loginIntent, 5021, shadowOf(login).resultIntent)

        val confirm = AfterSale.open<ConfirmationActivity>(opened(tabs))
        assertEquals("1", confirm.intent.getStringExtra("Confirm_Settlement_Total_Trx"))
        AfterSale.click(confirm.findViewById(R.id.settlementButton))
        val status = opened(confirm)
        assertEquals(TransactionStatusActivity::class.java.name, status.component!!.className)
        assertEquals(TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeSuccess, status.getSerializableExtra("Transaction_Status_Activity_Type"))

        val vo = SettlementHistoryVO().apply { pagingNo = 1; itemsPerPage = 10 }
        val settled = AfterSale.call { TransactionService.getInstance().fetchSettlementHistory(context, vo, AfterSale.listener) } as SettlementHistoryVO
        assertEquals("12.50", settled.settlementList!!.single().totalAmount)
    }

    /** A push message, delivered to the messaging service that the manifest names, after the login screen's sign-in. */
    @Test
    fun aPushAfterTheLoginScreensSignInIsShown() {
        SignInScreensTest.home("seri01", "246810")
        val receiver = context.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0).single()
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(receiver.serviceInfo.name) as Class<FirebaseMessagingService>).create().get()
        service.onMessageReceived(RemoteMessage("backend", mapOf("MSG_TYPE" to "SETTLEMENT", "NOTIFICATION_CUSTOM_TITLE" to "Settlement reminder",
            "NOTIFICATION_CUSTOM_BODY" to "Please settle your batch before 23:00 each day.")))
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Settlement reminder", shadowOf(shown).contentTitle)
        assertEquals("Please settle your batch before 23:00 each day.", shadowOf(shown).contentText)
    }

    @Test
    fun theNotificationsAreListed() {
        val tabs = AfterSale.tab(TabType.SSMPOSTabTypeNotification)
        AfterSale.idleUntil { AfterSale.texts(tabs.window.decorView).contains("Settlement reminder") }
        val shown = AfterSale.texts(tabs.window.decorView)
        assertTrue(shown.toString(), shown.contains("Settlement reminder") && shown.contains("Please settle your batch before 23:00 each day."))
    }
}
