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
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.config2.UserSession
import app.navigation.ViewControlManager.TabType
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.transactionhistory.CardTransactionHistoryFragment
import app.reader.nfc.TapToPayEngineTest
import nfc.NfcConnectorProvider
import com.baiduri.tap2pay.R
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.mpos.model.vo.ServiceVO
import my.com.elnefen.mpos.model.vo.VoidPaymentVO
import my.com.elnefen.mpos.ui.AfterSale
import my.com.elnefen.mpos.ui.acknowledgement.PaymentAcknowledgementActivity
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity
import my.com.elnefen.mpos.ui.payment.TransactionStatusActivity
import my.com.elnefen.mpos.ui.payment.qr.QrSaleTest
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity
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
 * detail or the row menu) and the notifications tab, signed in from the login screen, against the backend stand-in
 * after card sales made as the payment screen makes them (AfterSale). Settlement: PrintJobsTest, with its reports.
 */
@RunWith(RobolectricTestRunner::class)
class SalesHistoryTest {
    private val MASTERCARD = "5413330089010434" // the card that TapToPayEngineTest.card taps
    private lateinit var server: BackendServer
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = Backend.start()
    }

    @After
    fun stop() {
        UserSession.getInstance().setLoggedIn(false) // the session object outlives the test's application
        server.stop()
    }

    /** A tap on a row: the rows drop a tap within the double-tap time of the last (or of their binding), on the wall clock. */
    private fun tap(row: View) {
        Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 100L)
        AfterSale.click(row)
    }


    /** The history tab's card page. */
    private fun cardPageView(tabs: TabBaseManagerActivity): View {
        fun pages(fragments: FragmentManager): List<Fragment> = fragments.fragments.flatMap { listOf(it) + pages(it.childFragmentManager) }
        return pages(tabs.supportFragmentManager).filterIsInstance<CardTransactionHistoryFragment>().single().requireView()
    }

    private fun cardPage(tabs: TabBaseManagerActivity) = AfterSale.texts(cardPageView(tabs))

    /**
     * A pull down the list, as a finger drags it; the spinner's animation then ends as a drawn frame ends it (Robolectric's
     * animation runner leaves the view's own end unsaid).
     */
    private fun pull(tabs: TabBaseManagerActivity) {
        val swipe = cardPageView(tabs).findViewById<SwipeRefreshLayout>(R.id.layout_swipe_refresh)
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 1200f, MotionEvent.ACTION_UP to 1200f)) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, y, 0))
        }
        assertTrue(swipe.isRefreshing)
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.single { it is ImageView }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    /**
     * The history before any sale shows its empty state; back on it after sales from another tab, the rows and no empty
     * state; a pull brings a later sale, the list's end reading when it was updated; the settlement button's tutorial lies
     * over it once and one tap takes it away; a search finds one, whose detail offers no Refund (RefundWithLoginAdmin is
     * off).
     */
    @Test
    fun theHistoryListsTheSalesFindsOneAndOpensItsDetail() {
        AfterSale.signIn()
        val tabs = AfterSale.tab(TabType.SSMPOSTabTypeTransactionHistory)
        val makeAPayment = context.getString(R.string.TRANSACTION_HISTORY_EMPTY_BTN_PAYMENT)
        AfterSale.idleUntil { cardPage(tabs).contains(makeAPayment) }
        assertTrue(cardPage(tabs).toString(), cardPage(tabs).contains(makeAPayment))
        val first = AfterSale.sale("1250", confirm = true).applicationResultVO!!.transactionID!!
        AfterSale.sale("725", confirm = true)
        AfterSale.click(tabs.findViewById(R.id.tab_notification)) // away and back
        AfterSale.click(tabs.findViewById(R.id.tab_transaction_history))
        AfterSale.idleUntil { AfterSale.listed(tabs).size == 2 }
        assertEquals(2, AfterSale.listed(tabs).size)
        assertTrue(cardPage(tabs).toString(), !cardPage(tabs).contains(makeAPayment))
        AfterSale.sale("310", confirm = true)
        pull(tabs)
        AfterSale.idleUntil { AfterSale.listed(tabs).size == 3 }
        assertEquals(3, AfterSale.listed(tabs).size)
        val list = AfterSale.recyclers(cardPageView(tabs)).single()
        list.scrollBy(0, 100000) // to its end, which reads when it was updated, with no spinner or "Loading..." left over
        shadowOf(Looper.getMainLooper()).idle()
        val footer = (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<View>(R.id.loadingMessage) != null }
        assertEquals(listOf(true), AfterSale.texts(footer).filter { it.isNotEmpty() }.map { it.startsWith("Last updated: ") })
        assertTrue(footer.findViewById<View>(R.id.loadingProgress).visibility != View.VISIBLE && footer.findViewById<View>(R.id.progressLoading).visibility != View.VISIBLE)
        // the settlement button's tutorial lies over the tab once, and a tap on it takes it away
        assertEquals(1, AfterSale.overlays(tabs))
        AfterSale.touch(AfterSale.rows(tabs).first())
        assertEquals(0, AfterSale.overlays(tabs))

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
        AfterSale.idleUntil { AfterSale.listed(tabs).size == 1 }
        assertEquals(first, AfterSale.listed(tabs).single().transactionID)

        tap(AfterSale.row(tabs, "12.50"))
        val detail = AfterSale.open<TransactionHistoryDetailActivity>(AfterSale.opened(tabs))
        val shown = AfterSale.texts(detail.window.decorView)
        assertTrue(shown.toString(), shown.contains(first))
        assertTrue(shown.toString(), shown.any { it.contains("12.50") })
        assertTrue(!detail.findViewById<View>(R.id.refundLoginButton).isShown)
    }

    /** "Back to home" on the acknowledgement (or the status screen), to the tab host left behind, then its History tab, as a person does: once the list holds this many sales. */
    private fun backToHistory(screen: android.app.Activity, sales: Int): TabBaseManagerActivity {
        AfterSale.click((screen as? PaymentAcknowledgementActivity)?.backToHomeButton ?: (screen as TransactionStatusActivity).secondaryButton!!)
        val tabs = AfterSale.back(generateSequence { AfterSale.next(screen) }.first { it.component!!.className == TabBaseManagerActivity::class.java.name })
        AfterSale.click(tabs.findViewById(R.id.tab_transaction_history))
        AfterSale.idleUntil { AfterSale.listed(tabs).size == sales }
        return tabs
    }

    /**
     * The payment screen that the level-2 sign-in led to (the sale's whole amount at the confirmation, this label), confirmed
     * (or back to the amount entry and this amount typed) and paid by the sale's card tapped on the phone, to its receipt
     * screen (no receipt sent): the acknowledgement's intent; or the status screen's, if the host refused it.
     */
    private fun payByTap(from: android.app.Activity, label: Int, typed: String? = null): android.content.Intent {
        val screen = AfterSale.open<PaymentMainActivity>(AfterSale.next(from)!!)
        val shown = { AfterSale.texts(screen.window.decorView) }
        val confirmed = { shown().contains(context.getString(label)) && shown().any { it.contains("12.50") } }
        AfterSale.idleUntil(confirmed)
        assertTrue(shown().toString(), confirmed())
        if (typed != null) {
            screen.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            QrSaleTest.enter(screen, typed.replace(".", ""))
        }
        AfterSale.click(screen.findViewById(R.id.btnConfirmPayment))
        NfcConnectorProvider.attach(TapToPayEngineTest::card)
        val started = mutableListOf<android.content.Intent>()
        var receipt: android.content.Intent? = null
        for (i in 0 until 3) AfterSale.idleUntil {
            shadowOf(screen).nextStartedActivity?.let { started += it; if (it.component!!.className in listOf(SendReceiptActivity::class.java.name, TransactionStatusActivity::class.java.name)) receipt = it }
            receipt != null
        }
        NfcConnectorProvider.detach()
        assertTrue(started.map { it.component!!.shortClassName + it.extras?.keySet()?.associateWith { k -> it.extras!!.get(k) } }.toString(), receipt != null)
        if (receipt!!.component!!.className == TransactionStatusActivity::class.java.name) return receipt!!
        assertEquals(typed ?: "12.50", receipt!!.getStringExtra("Acknowledgement_Amount"))
        val send = AfterSale.open<SendReceiptActivity>(receipt!!)
        shadowOf(send.findViewById<android.widget.VideoView>(R.id.send_receipt_video_branding)).onCompletionListener?.onCompletion(null) // the card's branding played
        AfterSale.click(send.findViewById(R.id.send_receipt_btn_cancel)) // no receipt sent
        val acknowledgement = AfterSale.next(send)!!
        assertEquals(PaymentAcknowledgementActivity::class.java.name, acknowledgement.component!!.className)
        return acknowledgement
    }

    /**
     * The detail's void signs in at level 2, then voids the card sale (the login answer gives the card void mode) on the
     * payment screen by the sale's card tapped; the voided sale's row menu offers no void then, and the host refuses one.
     */
    @Test
    fun aSaleIsVoidedFromItsDetailByItsCardAndOnlyOnce() {
        AfterSale.tapPhone()
        val id = AfterSale.sale("1250", confirm = true, pan = MASTERCARD).applicationResultVO!!.transactionID!!
        val tabs = AfterSale.history()
        tap(AfterSale.row(tabs, "12.50"))
        val detail = AfterSale.open<TransactionHistoryDetailActivity>(AfterSale.opened(tabs))
        AfterSale.click(detail.findViewById(R.id.voidButton))

        assertEquals(5020, AfterSale.signInLevel2(detail, 5018))
        assertEquals(PaymentModeType.PaymentModeTypeCardVoidPayment, SessionState.getInstance().paymentSession!!.paymentModeType)
        val acknowledgement = payByTap(detail, R.string.CARD_LBL_VOID_PAYMENT)
        assertEquals("12.50", acknowledgement.getStringExtra("Acknowledgement_Amount"))

        val after = backToHistory(AfterSale.open(acknowledgement), 2) // the void stands first, then the voided sale
        assertEquals(102, AfterSale.listed(after).single { it.transactionID == id }.transactionStatus)
        val menu = AfterSale.rowMenu(after, AfterSale.rows(after).last { AfterSale.texts(it).any { t -> t.contains("12.50") } })
        assertTrue(menu.isShown && !menu.findViewById<View>(R.id.fabVoid).isShown && !menu.findViewById<View>(R.id.fabRefund).isShown)
        val vo = VoidPaymentVO().apply { transactionID = id; amount = "1250" }
        try {
            AfterSale.call { TransactionService.getInstance().voidPayment(context, vo, AfterSale.listener) }
            throw IllegalStateException("voided twice")
        } catch (refused: AssertionError) {
            assertTrue(refused.message, refused.message!!.startsWith("14017"))
        }
    }

    /**
     * The row menu's refund signs in at level 2, then opens the payment screen as a card refund of that sale (the sale's
     * whole amount goes straight to the confirmation); back to the amount entry, a part typed and only a tap (the phone's
     * reader here, DEBUG_MODE on), the sale's own card tapped, the refund ends at its receipt screen, then its
     * acknowledgement. The sale still offers Refund: its whole amount, past the rest, is refused with the host's message on
     * the status screen; the rest is refunded, and the sale then reads "Refunded" and offers no Refund.
     */
    @Test
    fun refundFromTheRowMenuSignsInAtLevel2AndTakesTheSalesCardByTap() {
        AfterSale.tapPhone()
        val id = AfterSale.sale("1250", confirm = true, pan = MASTERCARD).applicationResultVO!!.transactionID!!
        AfterSale.login(level2 = true)
        AfterSale.call { TransactionService.getInstance().fetchCreditSettlement(context, ServiceVO(), AfterSale.listener) } // a settled sale is refunded
        fun sale(tabs: TabBaseManagerActivity): View { // its row, down the list below its refunds, once the list's answer is in
            AfterSale.idleUntil {
                AfterSale.recyclers(cardPageView(tabs)).single().scrollBy(0, 100000)
                shadowOf(Looper.getMainLooper()).idle()
                AfterSale.rows(tabs).any { row -> AfterSale.texts(row).any { it.contains("12.50") } }
            }
            return AfterSale.row(tabs, "12.50")
        }
        fun refund(tabs: TabBaseManagerActivity, typed: String? = null): Intent {
            val offered = AfterSale.rowMenu(tabs, sale(tabs)).findViewById<View>(R.id.fabRefund)
            assertTrue(offered.isShown)
            AfterSale.click(offered)
            assertEquals(5016, AfterSale.signInLevel2(tabs, 5047))
            assertEquals(PaymentModeType.PaymentModeTypeCardRefundPayment, SessionState.getInstance().paymentSession!!.paymentModeType)
            assertEquals(id, SessionState.getInstance().transactionDetail!!.transactionID)
            return payByTap(tabs, R.string.CARD_LBL_REFUND_PAYMENT, typed)
        }
        val acknowledgement = refund(AfterSale.history(), "5.00")

        // back on the history: the refund listed as one ("- B$") over its sale, and the menu that started it gone
        val after = backToHistory(AfterSale.open(acknowledgement), 2)
        assertEquals(listOf("- B$"), AfterSale.rows(after).flatMap { AfterSale.texts(it) }.filter { it.startsWith("-") })
        assertTrue(AfterSale.menus(after.supportFragmentManager).isEmpty())
        val refused = AfterSale.open<TransactionStatusActivity>(refund(after)) // the whole 12.50, past the 7.50 left
        val shown = AfterSale.texts(refused.window.decorView)
        assertTrue(shown.toString(), shown.contains("The refund amount must be above zero and at most what is left of the sale's."))
        val rest = backToHistory(AfterSale.open(refund(backToHistory(refused, 2), "7.50")), 3)
        assertEquals(106, AfterSale.listed(rest).single { it.transactionID == id }.transactionStatus)
        tap(sale(rest))
        val detail = AfterSale.open<TransactionHistoryDetailActivity>(AfterSale.opened(rest))
        assertTrue(AfterSale.texts(detail.window.decorView).contains("Refunded") && !detail.findViewById<View>(R.id.refundButton).isShown)
    }

    /** A push message, delivered to the messaging service that the manifest names, after the login screen's sign-in. */
    @Test
    fun aPushAfterTheLoginScreensSignInIsShown() {
        AfterSale.signIn()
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
        AfterSale.signIn()
        val tabs = AfterSale.tab(TabType.SSMPOSTabTypeNotification)
        AfterSale.idleUntil { AfterSale.texts(tabs.window.decorView).contains("Settlement reminder") }
        val shown = AfterSale.texts(tabs.window.decorView)
        assertTrue(shown.toString(), shown.contains("Settlement reminder") && shown.contains("Please settle your batch before 23:00 each day."))
    }
}
