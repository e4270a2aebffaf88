package app.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.VideoView
import app.reader.nfc.TapToPayEngineTest
import my.com.elnefen.mpos.ui.payment.CardSaleScreensTest
import app.auth2.QrPaymentManager
import app.auth2.TransactionService
import app.printer.ipc.DevicePrinter
import app.setup.AppInitializer
import androidx.recyclerview.widget.RecyclerView
import model.BookInfo
import my.com.elnefen.mpos.model.vo.SettlementHistoryVO
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity
import my.com.elnefen.mpos.ui.voidPayment.ConfirmationActivity
import org.robolectric.shadows.ShadowDialog
import my.com.elnefen.mpos.ui.payment.TransactionStatusActivity
import com.baiduri.tap2pay.R
import com.pos.sdk.DeviceManager
import device.ipc.DeviceConnector
import device.ipc.DeviceType
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.model.vo.QRScanVO
import my.com.elnefen.mpos.model.vo.SalesHistoryVO
import my.com.elnefen.mpos.model.vo.ServiceVO
import my.com.elnefen.mpos.model.vo.TransactionDetailVO
import my.com.elnefen.mpos.model.vo.TransactionVO
import my.com.elnefen.mpos.model.vo.VoidPaymentVO
import my.com.elnefen.mpos.ui.AfterSale
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity.SendReceiptType
import app.auth2.SessionState
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.EnumSet

/**
 * Receipts printed from the screens that offer printing, on a build with the terminal's own printer
 * (the device printer stand-in keeps the paper), signed in from the login screen, after sales made against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PrintJobsTest {
    private lateinit var server: BackendServer
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val printer = DevicePrinter()

    @Before
    fun start() {
        server = Backend.start()
        val app = RuntimeEnvironment.getApplication()
        AppFeature.setSupportedFeatures(EnumSet.of(AppFeature.Printer, AppFeature.CentermPrinter))
        DeviceConnector.setService(null)
        // the terminal's device service (the intent DeviceConnector binds); the sign-in gives any other bind the app's background service
        val terminal = ComponentName(DeviceConnector.packageName, "com.pos.sdk.CpaySdkQService")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setComponent(terminal).setPackage(DeviceConnector.packageName).setAction("com.pos.sdk.device"),
            terminal, DeviceManager().register(DeviceType.PRINTER, printer))
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli()) // the device's clock shows today (Robolectric's starts in 1970)
        AfterSale.tapPhone() // a MasterCard tapped on the phone for the reprint
    }

    @After
    fun stop() = server.stop()

    private fun paper() = String(printer.paper, StandardCharsets.UTF_8)


    /** A swiped VISA sale made and confirmed as the payment screen does; gives its row in the sales history. */
    private fun sale(amount: String): TransactionVO {
        AfterSale.sale(amount, confirm = true)
        return latest()
    }

    private fun latest(qr: Boolean = false): TransactionVO {
        val page = SalesHistoryVO().apply { pagingNo = 1; itemsPerPage = 1 }
        val history = TransactionService.getInstance()
        return (AfterSale.call { if (qr) history.fetchQrSalesHistory(context, page, AfterSale.listener) else history.fetchSalesHistory(context, page, AfterSale.listener) } as SalesHistoryVO).transactionList!!.single()
    }

    /** The app's start connects the terminal printer (and makes the phone's NFC the active reader: sales come first). */
    private fun connectThePrinter() {
        AppInitializer.setupServices(context)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The history's detail sheet opens the receipt screen this way (TransactionDetailDialog.launchSendReceipt); print is pressed. */
    private fun printFromReceiptScreen(transaction: TransactionVO, type: SendReceiptType): SendReceiptActivity {
        connectThePrinter()
        SessionState.getInstance().transactionDetail = TransactionDetailVO().apply { paymentModeId = transaction.paymentModeId }
        val intent = Intent(context, SendReceiptActivity::class.java)
            .putExtra("Send_Receipt_Activity_Type", type)
            .putExtra("Send_Receipt_Transaction_Id", transaction.transactionID)
            .putExtra("From_Activity_Code", 5017)
        val screen = Robolectric.buildActivity(SendReceiptActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // a click within a second of the last is dropped
        screen.findViewById<Button>(R.id.send_receipt_btn_print).performClick()
        AfterSale.idleUntil { paper().contains("TOTAL") }
        return screen
    }

    /** The question after the merchant copy: the button that reads this label pressed. */
    private fun customerCopy(screen: SendReceiptActivity, label: String) {
        val question = { screen.supportFragmentManager.findFragmentByTag("ConfirmationFragment")?.view }
        AfterSale.idleUntil { question() != null }
        AfterSale.click(listOf(R.id.btnPrimary, R.id.btnSecondary).map { question()!!.findViewById<Button>(it) }.single { it.text.toString() == label })
        AfterSale.idleUntil { paper().contains("customer copy") || shadowOf(screen).peekNextStartedActivity() != null }
    }

    /** The history row menu's resend opens the receipt screen (a reprint), where print is pressed. */
    @Test
    fun aCardSaleReceiptIsReprintedFromTheHistoryRowMenu() {
        // a MasterCard tapped on the phone; its receipt screen, after the card's branding, passed with no receipt
        val receipt = AfterSale.open<SendReceiptActivity>(CardSaleScreensTest.payByTap({ TapToPayEngineTest.card(it) },
            R.id.keypadButton1Id, R.id.keypadButton2Id, R.id.keypadButton5Id, R.id.keypadButton10Id))
        shadowOf(receipt.findViewById<VideoView>(R.id.send_receipt_video_branding)).onCompletionListener.onCompletion(null)
        AfterSale.click(receipt.findViewById(R.id.send_receipt_btn_cancel))
        val sale = latest()
        connectThePrinter()
        val tabs = AfterSale.history()
        AfterSale.click(AfterSale.rowMenu(tabs, AfterSale.row(tabs, "12.50")).findViewById(R.id.fabResend))
        val screen = AfterSale.open<SendReceiptActivity>(AfterSale.next(tabs)!!)
        AfterSale.click(screen.findViewById(R.id.send_receipt_btn_print))
        AfterSale.idleUntil { paper().contains("TOTAL") }

        val paper = paper()
        assertTrue(paper, paper.contains("MID    : 000000123456001\nTID    : 70000001\n"))
        assertTrue(paper, paper.contains("Transaction type sale\n541333******0434\n"))
        assertTrue(paper, paper.contains("CARD TYPE : MasterCard\n"))
        assertTrue(paper, paper.contains("APP ID    : A0000000041010\n"))
        assertTrue(paper, paper.contains("APPR CODE : " + sale.approvalCode + "\n"))
        assertTrue(paper, paper.contains("TOTAL           : BND 12.50\n"))
        assertTrue(paper, paper.contains("Kedai Runcit Seri\n")) // the shop name from the login answer
        assertTrue(paper, paper.contains("DATE   : " + java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy")) + "\n"))
        customerCopy(screen, "Print")
        assertTrue(paper(), paper().contains("Receipt customer copy\n"))
    }

    @Test
    fun aQrSaleReceiptIsPrintedFromTheReceiptScreen() {
        val scan = QRScanVO().apply { amount = "8.00"; barcodeData = "WALLET-0001" }
        AfterSale.call { QrPaymentManager.getInstance().sendQRScan(context, scan, AfterSale.listener) }

        printFromReceiptScreen(latest(qr = true), SendReceiptType.SendReceiptActivityTypeResend)

        assertTrue(paper(), paper().contains("8.00\n"))
    }

    @Test
    fun aVoidReceiptIsPrintedFromTheReceiptScreen() {
        val sale = sale("725")
        AfterSale.login(level2 = true) // the void's level-2 sign-in
        AfterSale.call { TransactionService.getInstance().voidPayment(context, VoidPaymentVO().apply { transactionID = sale.transactionID; amount = "725" }, AfterSale.listener) }

        val screen = printFromReceiptScreen(sale, SendReceiptType.SendReceiptActivityTypeVoid)

        val paper = paper()
        assertTrue(paper, paper.contains("Transaction type void\n"))
        assertTrue(paper, paper.contains("CARD TYPE : Visa\n"))
        assertTrue(paper, paper.contains("TOTAL           : - BND 7.25\n"))
        customerCopy(screen, "Skip receipt")
        assertTrue(paper(), !paper().contains("customer copy"))
    }

    /** The history tab's settlement button, then this row of its settlement menu (SettlementMenu, on as shipped). */
    private fun settlementMenuRow(tabs: TabBaseManagerActivity, row: Int) {
        AfterSale.click(tabs.findViewById(R.id.fragment_transaction_history_main_btnSettlement))
        val menu = { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.settlement_list_recycler_view) }
        AfterSale.idleUntil { (menu()?.childCount ?: 0) > row }
        AfterSale.click(menu()!!.getChildAt(row))
    }

    /** The history tab's settle row of the settlement menu, signed in at level 2: the settlement's confirmation. */
    private fun settlementConfirmation(): ConfirmationActivity {
        val tabs = AfterSale.history()
        settlementMenuRow(tabs, 0) // settle the card sales
        assertEquals(5021, AfterSale.signInLevel2(tabs, 5017))
        return AfterSale.open(AfterSale.opened(tabs))
    }

    /** The settlement menu that the system recreates (a turn of the phone) still offers the history tab's settle row. */
    @Test
    fun theRecreatedSettlementMenuStillOffersToSettle() {
        sale("1250")
        AfterSale.click(AfterSale.history().findViewById(R.id.fragment_transaction_history_main_btnSettlement))
        val menu = { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.settlement_list_recycler_view) }
        AfterSale.idleUntil { (menu()?.childCount ?: 0) > 0 }
        AfterSale.recreated()
        AfterSale.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true && (menu()?.childCount ?: 0) > 0 }
        assertEquals(context.getString(Enums.MenuItem.SettlementInfo.getStringID()), AfterSale.texts(menu()!!.getChildAt(0)).first())
    }

    /** A settlement that the server refuses, the batch settled meanwhile (here by the same terminal's call): its failed status screen. */
    @Test
    fun aRefusedSettlementIsShownAsAFailedSettlement() {
        sale("1250")
        val confirm = settlementConfirmation()
        AfterSale.call { TransactionService.getInstance().fetchCreditSettlement(context, ServiceVO(), AfterSale.listener) }
        AfterSale.click(confirm.findViewById(R.id.settlementButton))
        val intent = AfterSale.opened(confirm)
        assertEquals(TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError, intent.getSerializableExtra("Transaction_Status_Activity_Type"))
        assertEquals(context.getString(R.string.SETTLEMENT_FAILED_TITLE), intent.getStringExtra("Transaction_Status_Title"))
    }

    /**
     * A settlement from the history tab (the menu's settle row, level 2, the confirmation): the status screen prints its
     * report (PrintSettlementButton, on as shipped) and the settlement history lists it; back to the transactions, no menu
     * left open, the menu's one row left, the detail report, prints the settled sale.
     */
    @Test
    fun aSettlementFromTheHistoryTabPrintsItsReportThenTheDetailReport() {
        val sale = sale("1250")
        connectThePrinter()
        val confirm = settlementConfirmation()
        assertEquals("1", confirm.intent.getStringExtra("Confirm_Settlement_Total_Trx"))
        val details = confirm.findViewById<RecyclerView>(R.id.settlementList) // the batch's totals, sales and refunds (SettlementMenu)
        assertEquals(View.VISIBLE, details.visibility)
        assertEquals(2, details.adapter!!.itemCount)
        AfterSale.click(confirm.findViewById(R.id.settlementButton))
        val intent = AfterSale.opened(confirm)
        assertEquals(TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeSuccess, intent.getSerializableExtra("Transaction_Status_Activity_Type"))
        val status = AfterSale.open<TransactionStatusActivity>(intent)
        AfterSale.click(status.findViewById(R.id.actionButton))
        AfterSale.idleUntil { paper().contains("TOTAL") }
        assertTrue(paper(), paper().contains("SETTLEMENT REPORT\n\nTotal Settled Count:             1\nTotal Settled Amount: \n12.50\n"))
        assertTrue(paper(), paper().contains("Settlement Accepted\n--------------------------------\nv1.0.6.48\n"))
        val page = SettlementHistoryVO().apply { pagingNo = 1; itemsPerPage = 10 }
        val settled = AfterSale.call { TransactionService.getInstance().fetchSettlementHistory(context, page, AfterSale.listener) } as SettlementHistoryVO
        assertEquals("12.50", settled.settlementList!!.single().totalAmount)

        AfterSale.click(status.findViewById(R.id.secondaryButton)) // back to the transactions: the settlement menu that started it closed
        val back = AfterSale.back(AfterSale.opened(status))
        assertTrue(AfterSale.menus(back.supportFragmentManager).isEmpty())
        AfterSale.idleUntil { SessionState.getInstance().salesHistory?.canSettle == false } // the list reloaded on coming back
        settlementMenuRow(back, 0) // nothing left to settle: the detail report
        AfterSale.idleUntil { paper().substringAfter("DETAIL REPORT\n", "").contains("Settlement Accepted") }
        val detail = paper().substringAfter("DETAIL REPORT\n", "")
        assertTrue(paper(), detail.contains("Total Settled Count:             1\nTotal Settled Amount: \n12.50\n"))
        assertTrue(detail, Regex("\n12\\.50 +" + sale.approvalCode + "\n").containsMatchIn(detail)) // the settled sale's line
    }

    @Test
    fun withoutTheTerminalPrinterTheReceiptIsBuiltAsPrinterCommands() {
        AppFeature.setSupportedFeatures(EnumSet.of(AppFeature.Printer))
        AppInitializer.printer = null
        val logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        val receipt = BookInfo().apply { imgLogo = logo; title = "16 Dec 2026"; updatedDate = "BND"; color = "12.50" }

        val bytes = ReceiptPrinter.buildSettlementReceipt(PaymentMode.DEFAULT, receipt, emptyList())

        val text = String(bytes, StandardCharsets.UTF_8)
        assertTrue(text, text.contains("DATE   : 16 Dec 2026\n"))
        assertTrue(text, text.contains("TOTAL           : BND 12.50\n"))
        // the logo's raster follows the 8-byte GS v 0 header: its transparent pixels print white, not black
        assertArrayEquals(ByteArray(8), bytes.copyOfRange(8, 16))
        // the cut (ESC i), then ESC @ so the next job starts from the printer's defaults
        assertArrayEquals(byteArrayOf(0x1B, 0x69, 0x1B, 0x40), bytes.copyOfRange(bytes.size - 4, bytes.size))
    }
}
