package app.auth2

import android.content.Context
import android.os.Looper
import error.ReaderException
import model.EncodeRequest
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.mpos.model.vo.ConfirmPaymentVO
import my.com.elnefen.mpos.model.vo.CreditSettlementInfoVO
import my.com.elnefen.mpos.model.vo.LoginVO
import my.com.elnefen.mpos.model.vo.NotificationListVO
import my.com.elnefen.mpos.model.vo.PaymentMagStripeVO
import my.com.elnefen.mpos.model.vo.PaymentVO
import my.com.elnefen.mpos.model.vo.SalesHistoryDetailVO
import my.com.elnefen.mpos.model.vo.SalesHistoryVO
import my.com.elnefen.mpos.model.vo.SendReceiptVO
import my.com.elnefen.mpos.model.vo.SettlementHistoryVO
import my.com.elnefen.mpos.model.vo.TodaySalesVO
import my.com.elnefen.mpos.model.vo.VoidPaymentVO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import stubs.backend.BackendServer
import testing.Backend

/**
 * The sales history and settlement screens' jobs, through the managers and TransactionService they call, against the
 * backend stand-in: a card sale is made first the way the payment screen makes it (PaymentController, swiped card).
 */
@RunWith(RobolectricTestRunner::class)
class SalesHistoryTest {
    private lateinit var server: BackendServer
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private var answer: Any? = null

    @Before
    fun start() {
        server = Backend.start()
        login()
    }

    @After
    fun stop() = server.stop()

    private val listener = object : ServiceErrorHandler.ServiceListener {
        override fun onServiceResult(serviceType: ServiceType, result: Any) { answer = result }
        override fun onServiceError(serviceType: ServiceType, error: ReaderException) { answer = error }
    }

    /** Starts a call, runs the main looper until it answers, and gives the answer (a ReaderException on error). */
    private fun <T> await(call: () -> Unit): T {
        answer = null
        call()
        for (i in 0 until 200) {
            if (answer != null) break
            Shadows.shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        @Suppress("UNCHECKED_CAST")
        return answer as T
    }

    private fun ok(result: Any?): Any {
        if (result is ReaderException) throw AssertionError("${result.primaryInfo} ${result.message}")
        return result!!
    }

    private fun login(level2: Boolean = false) {
        val vo = LoginVO().apply { userID = "seri01"; userPIN = "246810" }
        ok(await<Any>({
            if (level2) AuthService.getInstance().loginLevel2(context, vo, listener)
            else AuthService.getInstance().login(context, vo, listener)
        }))
    }

    /** A swiped VISA sale of this amount, as the payment screen makes and confirms it; gives its transaction ID. */
    private fun sale(amount: String): String {
        val vo = PaymentMagStripeVO().apply { this.amount = amount; magStripeData = ";4111111111111111=30121010000000000000?" }
        val result = ok(await<Any>({ PaymentController.getInstance().startMagStripePayment(context, vo, payment) })) as PaymentVO
        val confirm = ConfirmPaymentVO().apply { transactionRequestID = result.applicationResultVO!!.transactionRequestID }
        ok(await<Any>({ PaymentController.getInstance().confirmPayment(context, confirm, payment) }))
        return result.applicationResultVO!!.transactionID!!
    }

    private val payment = object : ServiceCallbacks {
        override fun onCardsLoaded(applications: List<app.application.ApplicationEntry>) {}
        override fun onTerminalsLoaded(applicationTerminals: List<my.com.elnefen.mpos.model.vo.ApplicationTerminalVO>) {}
        override fun onAccountsReceived(accountVOList: List<my.com.elnefen.mpos.model.vo.MCCSAccountVO>) {}
        override fun onPinVerificationRequired(encodeRequest: EncodeRequest) {}
        override fun onPinRequired(encodeRequest: EncodeRequest) {}
        override fun onRewardPointTransaction(vo: Any) {}
        override fun onInstantRebate(vo: Any) {}
        override fun onCardReadStarted() {}
        override fun onProcessing() {}
        override fun onSelectionCleared() {}
        override fun onAborted() {}
        override fun onCancelled() {}
        override fun onServiceResult(serviceType: ServiceType, responseObject: Any) { answer = responseObject }
        override fun onServiceError(serviceType: ServiceType, error: ReaderException) { answer = error }
    }

    private fun history(search: String?): SalesHistoryVO {
        val vo = SalesHistoryVO().apply { pagingNo = 1; itemsPerPage = 1; searchString = search }
        return ok(await<Any>({ TransactionService.getInstance().fetchSalesHistory(context, vo, listener) })) as SalesHistoryVO
    }

    @Test
    fun salesHistoryPagesAndSearches() {
        val first = sale("12.50")
        val second = sale("7.25")

        val page = history(null)
        assertEquals(second, page.transactionList!!.single().transactionID)
        assertTrue(page.hasMore)
        assertEquals(first, history(first).transactionList!!.single().transactionID)
    }

    @Test
    fun transactionDetail() {
        val id = sale("12.50")
        val vo = SalesHistoryDetailVO().apply { transactionID = id }
        val detail = ok(await<Any>({ TransactionService.getInstance().fetchSalesHistoryDetail(context, vo, listener) })) as SalesHistoryDetailVO
        assertEquals("12.50", detail.transactionDetail!!.amountAuthorized)
    }

    @Test
    fun voidOnceThenRefused() {
        val id = sale("12.50")
        login(level2 = true)
        val vo = VoidPaymentVO().apply { transactionID = id; amount = "12.50" }

        assertTrue(ok(await<Any>({ TransactionService.getInstance().voidPayment(context, vo, listener) })) is VoidPaymentVO)
        val again = await<Any>({ TransactionService.getInstance().voidPayment(context, vo, listener) })
        assertEquals("14017", (again as ReaderException).primaryInfo)
    }

    @Test
    fun settleThenHistory() {
        sale("12.50")
        login(level2 = true)
        val info = ok(await<Any>({ TransactionService.getInstance().fetchCreditSettlementInfo(context, listener) })) as CreditSettlementInfoVO
        assertEquals(1, info.totalTransactionCount)

        ok(await<Any>({ TransactionService.getInstance().fetchCreditSettlement(context, listener) }))
        val vo = SettlementHistoryVO().apply { pagingNo = 1; itemsPerPage = 10 }
        val settled = ok(await<Any>({ TransactionService.getInstance().fetchSettlementHistory(context, vo, listener) })) as SettlementHistoryVO
        assertEquals(1, settled.settlementList!!.size)
    }

    @Test
    fun todaySales() {
        sale("12.50")
        sale("7.25")
        val today = ok(await<Any>({ TodaySalesManager.instance.fetchTodaySales(context, listener) })) as TodaySalesVO
        assertEquals(0, java.math.BigDecimal("19.75").compareTo(java.math.BigDecimal(today.totalAmount)))
    }

    @Test
    fun sendReceipt() {
        val id = sale("12.50")
        val vo = SendReceiptVO().apply { transactionID = id; email = "buyer@shop.test"; isPaymentProcessReceipt = true }
        assertTrue(ok(await<Any>({ SendReceiptManager.instance.sendReceipt(context, vo, listener) })) is SendReceiptVO)
    }

    @Test
    fun notificationsList() {
        val vo = NotificationListVO().apply { pagingNo = 1; itemsPerPage = 10 }
        val list = ok(await<Any>({ NotificationListManager.instance.fetchNotifications(context, vo, listener) })) as NotificationListVO
        assertEquals(2, list.notificationList!!.size)
    }
}
