/*
 * Shows a bottom sheet listing the settlement actions available for the current transaction
 * history tab, and runs the one the user picks. The card settlement row either fetches credit
 * settlement info and opens a confirmation screen, or first sends the user to a level-two login.
 * The full settlement row fetches a settlement receipt and shapes it with buildReceipt into
 * receipt, settlementDetails and transactions. It then writes the printed form to the Bluetooth
 * printer on the main thread. For the QR tab under one application identifier,
 * SettlementFetchCallback fetches the receipt page by page, merges it in SessionState and requests
 * the next page until hasMore is false. menuItem and tabType must be set before printing because
 * resolveReportType reads both.
 */
package app.transactionhistory

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import app.setup.AppInitializer
import payment.CardType
import app.pelrefen.PullEndlessRecyclerFragment
import mpos.model.AppConfig
import error.ErrorType
import error.ReaderException
import app.loadingview.LoadingViewDialog
import app.navigation.ViewControlManager
import app.navigation.ThirdPartyIntegrationManager
import cardreader.BluetoothController
import receipt.SettlementReceiptInfo
import receipt.SettlementSummary
import app.printer.ReceiptPrinter
import app.printer.PaymentMode
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.auth2.TransactionService
import app.config2.UserSession
import app.transactionhistory.TransactionHistoryTab.TransactionHistoryTabType
import util.MainThreadRunner
import app.codec.TextUtil

import com.baiduri.tap2pay.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationRequestVO
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.common.Enums.LayoutFeature
import my.com.elnefen.mpos.common.Enums.MenuItem
import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton
import my.com.elnefen.mpos.common.Enums.SSPullEndlessActionType
import my.com.elnefen.mpos.model.vo.CreditSettlementInfoVO
import my.com.elnefen.mpos.model.vo.SettlementReceiptDetailVO
import my.com.elnefen.mpos.model.vo.SettlementReceiptVO
import my.com.elnefen.mpos.model.vo.TransactionVO
import my.com.elnefen.mpos.model.vo.modelVo.SettlementSelectionRowModelVO
import my.com.elnefen.mpos.ui.bluetooth.ConnectBluetoothActivity
import my.com.elnefen.mpos.ui.login.LoginActivity
import my.com.elnefen.mpos.ui.settings.SettingsMenuActivity
import my.com.elnefen.mpos.ui.voidPayment.ConfirmationActivity

import java.io.Serializable
import java.util.ArrayList

class SettlementDialog : BottomSheetDialogFragment() {

    /**
     * Last row the user tapped. onMenuItemSelected sets it first thing, and resolveReportType and
     * onActivityResult read it later to pick the print layout and decide whether to rerun the full
     * settlement.
     */
    private var menuItem:Enums.MenuItem? = null
    private var recyclerView: RecyclerView? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var listFragment: PullEndlessRecyclerFragment? = null
    /**
     * Transactions kept by buildReceipt for the full settlement print. It stays null until a
     * receipt has been built, and is null whenever the response carried no transaction list.
     */
    private var transactions: List<TransactionVO>? = null
    /**
     * Detail rows filtered by buildReceipt, so card receipts carry only card scheme rows and QR
     * receipts only the others. The print calls substitute an empty list when it is null.
     */
    private var settlementDetails:List<SettlementReceiptDetailVO>? = null
    /**
     * Decides which rows buildSelectionRows offers and whether the full settlement runs paged.
     * onCreateView restores it from the fragment arguments.
     */
    private var tabType: TransactionHistoryTabType? = null

    companion object {
        /**
         * tabType is kept in the fragment arguments too, so a dialog that the system recreates
         * reads it back in onCreateView.
         */
        fun create(tabType: TransactionHistoryTab.TransactionHistoryTabType?): SettlementDialog {
            val bottomSheet:SettlementDialog = SettlementDialog()
            bottomSheet.tabType =  tabType
            bottomSheet.arguments = Bundle().apply { putSerializable("tabType", tabType) }
            return bottomSheet
        }
    }

    ///////////////////////////////////
    // Application Life Cycle Related
    ///////////////////////////////////
    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        // Passing theme goes through getTheme below, so the sheet always opens with
        // BottomSheetDialogTheme.
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reading the argument here, rather than relying on the field set in create, keeps the tab
        // after the fragment is recreated. The cast yields null when no tab was passed.
        tabType = arguments?.getSerializable("tabType") as TransactionHistoryTabType?
        val view = inflater.inflate(R.layout.fragment_transaction_history_settlement_dialog, container, false)

        layoutManager = LinearLayoutManager(view.context)

        recyclerView = view.findViewById(R.id.settlement_list_recycler_view)
        // The rows never change after the adapter is built, so the list's size does not depend on
        // adapter updates.
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = layoutManager
        // Rows are built once, when the view is created. Later changes to canSettle or the feature
        // flags are not reflected until the view is recreated.
        val menuSettlement = SettlementRowAdapter(buildSelectionRows())
        recyclerView?.adapter = menuSettlement

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops cached views so none outlive the view hierarchy they belong to.
        clearViews()
    }

    ///////////////
    // Functional
    //////////////
    private val viewCache: MutableMap<Int, View> = mutableMapOf<Int, View>()
    /**
     * Never reassigned in this class, so every settlement run, including the rerun from
     * onActivityResult, starts at page 1.
     */
    private var pageNumber: Int = 1
    private var initialPage: Int = 1
    /**
     * Built by buildReceipt and read with !! by both print paths, so printing must come after
     * buildReceipt on the same instance.
     */
    private var receipt:SettlementReceiptInfo? = null
    /**
     * Line width for wrapAddress, fixed at construction from the application identifier. It is 32
     * characters for two identifiers and 40 for all others.
     */
    private val addressWrapWidth:Int =
        if (AppConfig.getInstance().getApplicationIdentifier() == Enums.ApplicationIdentifier.Fasspay.value ||
            AppConfig.getInstance().getApplicationIdentifier() == Enums.ApplicationIdentifier.FassBayar.value) {
            32
        } else {
            40
        }

    private fun clearViews() {
        this.viewCache.clear()
    }

    /**
     * Maps the selected row to a print layout. The full settlement row gives QRReport only for the
     * QR tab under one application identifier, and SettlementDetail otherwise. Any other row,
     * including null, gives DEFAULT.
     */
    private fun resolveReportType(): PaymentMode {
        return when (this.menuItem) {
            Enums.MenuItem.SettlementFullInfo -> {
                // QR settlement
                if (this.tabType == TransactionHistoryTabType.TransactionHistoryTabTypeQR &&
                    AppInitializer.configuration2.applicationIdentifier == Enums.ApplicationIdentifier.FassBayar.value) {
                    PaymentMode.QRReport
                } else {
                    PaymentMode.SettlementDetail
                }
            }
            else -> PaymentMode.DEFAULT
        }
    }

    /**
     * Turns a settlement response into the three fields the printers read: receipt (logo, shop
     * data, date, summary totals), settlementDetails and transactions. It writes instance fields
     * only and prints nothing, so callers post the print afterwards.
     */
    private fun buildReceipt(vo: SettlementReceiptVO) {
        // Build Print Parameter
        val settlementInfo = SettlementReceiptInfo()

        // Store logo
        val logo: Bitmap?
        val application = AppInitializer.configuration2
        val appId = application.applicationIdentifier

        // For two application identifiers the logo is looked up by resource name at run time and
        // scaled to 384 by 83 pixels. Other builds decode the bundled receipt logo unscaled.
        if (appId == Enums.ApplicationIdentifier.Fasspay.value || appId == Enums.ApplicationIdentifier.FassBayar.value) {
            val resourceName:String
            resourceName = "icn_fp_print_logo"
            val identifier = SSMPOSApp.getActiveContext().resources.getIdentifier(resourceName,"drawable", SSMPOSApp.getActiveContext().packageName)
            val srcBitmap = BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().resources, identifier)
            val newHeight = 83
            val newWidth = 384
            logo = Bitmap.createScaledBitmap(srcBitmap, newWidth, newHeight, true)
        } else {
            logo = BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().resources, R.drawable.img_receipt_logo)
        }
        // decodeResource returns null when the resource cannot be decoded, and the receipt is then
        // built without a logo.
        if (logo != null) {
            settlementInfo.setLogo(logo)
        }

        // Store name
        settlementInfo.setShopName(UserSession.getInstance().getShopName())

        // Store address
        if (UserSession.getInstance().getShopAddress().isNullOrEmpty()) {
            settlementInfo.setShopAddress("-")
        } else {
            // Breaks the address into lines no longer than addressWrapWidth characters where
            // spaces allow. Each line ends with a line break.
            val formattedAddress = wrapAddress(UserSession.getInstance().getShopAddress(), this.addressWrapWidth)
            settlementInfo.setShopAddress(formattedAddress)
        }


        // Date and Time
        settlementInfo.setReceiptDate(vo.receiptDate)
        settlementInfo.setReceiptTime(vo.receiptTime)
        // Print Meta Data
        settlementInfo.setAppVersion("1.0.6.48")
        // Is QR Settlement
        settlementInfo.setQr(vo.isQr)
        // Report Parameter
        settlementInfo.setMid(vo.mid)
        // Generate detailed summary
        val summary = SettlementSummary()
        // Summary totals are copied straight from the response with no recalculation, so the
        // printed totals are whatever the server returned.
        summary.setTotalTransactionCount(vo.totalTransactionCount)
        summary.setTotalAmount(vo.totalAmount)
        // QR CNP Sale
        summary.setTotalQRSaleCount(vo.totalQRSaleCount)
        summary.setTotalQRSaleAmount(vo.totalQRSaleAmount)
        // Void
        summary.setTotalVoidedTransactionCount(vo.totalVoidedTransactionCount)
        summary.setTotalVoidedAmount(vo.totalVoidedAmount)
        // QR CNP Void
        summary.setTotalQRVoidCount(vo.totalQRVoidCount)
        summary.setTotalQRVoidAmount(vo.totalQRVoidAmount)
        // QR CNP Pending
        summary.setTotalQRPendingCount(vo.totalQRPendingCount)
        summary.setTotalQRPendingAmount(vo.totalQRPendingAmount)
        // Persist the summary
        settlementInfo.setSummary(summary)
        // Persist for later re-print
        this.receipt = settlementInfo
        // Generate detailed list: card settlement keeps the card scheme rows, QR settlement keeps all other rows
        this.settlementDetails = vo.settlementDetailList?.let {
            // mapNotNull copies each row and drops it when the when below yields null. A null
            // detail list leaves settlementDetails null.
            it.mapNotNull { it1 ->
                val detailedRow = SettlementReceiptDetailVO()
                detailedRow.mid = it1.mid
                detailedRow.tid = it1.tid
                detailedRow.transactionType = it1.transactionType
                detailedRow.transactionCount = it1.transactionCount
                detailedRow.amount = it1.amount
                detailedRow.voidAmount = it1.voidAmount
                detailedRow.voidTransactionCount = it1.voidTransactionCount
                detailedRow.grandAmount = it1.grandAmount
                detailedRow.grandTransactionCount = it1.grandTransactionCount
                when (it1.transactionType) {
                    // Visa and Master labels are compared upper-cased, and the other two schemes
                    // by their label as is. A row's transactionType must match those exact
                    // spellings to count as a card row.
                    CardType.CardTypeVisa.label.uppercase(),
                        CardType.CardTypeMaster.label.uppercase(),
                        CardType.CardTypeMccs.label,
                        CardType.CardTypeJcb.label -> {
                        // Card scheme rows survive only on a card receipt. For example, a VISA row
                        // is kept when isQr is false and dropped when it is true.
                        if (vo.isQr) null else detailedRow
                    }
                    else -> {
                        // Every non-card row survives only on a QR receipt.
                        if (vo.isQr) detailedRow else null
                    }
                }
            }
        }
        // Persist filtered list for later reprint
        this.transactions = when (vo.isQr) {
            false -> {
                // A card receipt keeps card-payment transactions whose status equals 100. A null
                // transaction list leaves transactions null.
                vo.transactionList?.filter {
                    SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(it.paymentModeId) == SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeCardPayment &&
                            it.transactionStatus == 100
                }
            }
            true -> {
                vo.transactionList?.filter {
                    // A QR receipt keeps QR payments with status 100 and a known QR type. The last
                    // two checks apply to the whole receipt, so a zero sale count or a total sale
                    // amount of exactly "0.00" empties the list.
                    SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(it.paymentModeId) == SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeQRPayment &&
                            it.transactionStatus == 100 &&
                            SSMobileCoreEnumType.QRType.fromPaymentModeId(it.paymentModeId) != null &&
                            vo.totalQRSaleCount > 0 &&
                            !vo.totalQRSaleAmount.equals("0.00")
                }
            }
        }
    }

    /**
     * Entry point for a tapped row. The menu item is stored before anything else so later
     * callbacks see which report was chosen.
     */
    fun onMenuItemSelected(menuItemIn: MenuItem) {
        this.menuItem = menuItemIn
        when (menuItemIn) {
            // Credit Card Settlement (Default know as Settlement)
            Enums.MenuItem.SettlementInfo -> {
                // Card settlement goes straight to the info fetch only when the level-two bypass
                // feature is on and the session allows transfers. Otherwise a level-two login is
                // launched through navigateToActivity(5001) with the extras below.
                if( Enums.AppFeature.BypassLoginLevel2.isSupported() &&
                    UserSession.getInstance().isTransferEnabled()) {
                    showCreditSettlementInfo()
                } else {
                    val intentIn = Intent().apply {
                        putExtra(
                            "Login_Activity_Type",
                            LoginActivity.LoginActivityType.LoginActivityTypeLoginLevel2
                        )
                        putExtra(
                            "From_Activity_Code",
                            5017
                        )
                    }
                    navigateToActivity(5001, intentIn)
                }
            }
            // QR Settlement (Default know as Full Settlement)
            Enums.MenuItem.SettlementFullInfo -> {
                // Full settlement needs either a connected Bluetooth reader or a configured
                // printer. Without either, the printer settings screen opens, and onActivityResult
                // retries when it returns -3.
                if (BluetoothController.getInstance().isConnected() || AppInitializer.printer != null) {
                    // Show Loading
                    LoadingViewDialog.showWithMessage(
                        SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In,
                        resources.getString(R.string.LOADING_VIEW_MSG_DEFAULT_LOADING))
                    // Uses the same test as resolveReportType: the QR tab under one application
                    // identifier takes the paged path, everything else the single full fetch. The
                    // sheet is dismissed right after the request starts, and the callbacks still
                    // write to this instance's fields and print from them.
                    if (this.tabType == TransactionHistoryTabType.TransactionHistoryTabTypeQR &&
                        AppInitializer.configuration2.applicationIdentifier == Enums.ApplicationIdentifier.FassBayar.value) {
                        // Paged QR settlement
                        loadTransactionPage(this.pageNumber, Enums.SSPullEndlessActionType.OnPullRefresh)
                    } else {
                        loadFullSettlement(this.pageNumber, Enums.SSPullEndlessActionType.OnPullRefresh)
                    }
                    // Dismiss dialog
                    this.dismiss()
                } else {
                    openPrinterSettings()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Fetches the credit settlement totals and opens the confirmation screen with them. A loading
     * dialog covers the request, and each callback dismisses it.
     */
    private fun showCreditSettlementInfo() {
        LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)

        // Create Credit Settlement Info VO
        val creditSettlementInfoVO = CreditSettlementInfoVO()

        // With a pending third-party request, its auth token is attached and marked mandatory.
        // Otherwise the VO goes out without a token.
        if (ThirdPartyIntegrationManager.hasRequest()) {
            // set Auth Token
            val thirdPartyIntegrationRequestVO: ThirdPartyIntegrationRequestVO? =
                SessionState.getInstance().thirdPartyRequest
            creditSettlementInfoVO.authToken = thirdPartyIntegrationRequestVO?.getAuthToken()
            creditSettlementInfoVO.isAuthTokenMandatory = true
        }

        TransactionService.getInstance().fetchCreditSettlementInfo(
            SSMPOSApp.getActiveContext(),
            creditSettlementInfoVO,
            object : ServiceErrorHandler.ServiceListener {
                override fun onServiceError(type: SSMobileCoreEnumType.ServiceType, serviceException: ReaderException) {
                    // Only business errors get an alert; other error types just close the loading
                    // dialog.
                    if (serviceException.getErrorType() == ErrorType.SSErrorTypeBusiness) {
                        AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(),
                            null,
                            AlertDialogType.AlertDialogTypeNoAction,
                            0,
                            SSMPOSApp.getActiveContext().getString(R.string.app_name),
                            serviceException.message,
                            SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK),
                            null
                        )
                    }
                    LoadingViewDialog.dismiss()
                }

                // The response is cast unchecked. The amount is formatted per the compact-amount
                // setting and the count is sent as text, alongside the whole VO and its detail
                // list. navigateToActivity(5021) then opens the confirmation screen.
                override fun onServiceResult(type: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
                    // Data Response
                    LoadingViewDialog.dismiss()
                    // Navigate
                    val creditSettlementInfoVO = responseObject as CreditSettlementInfoVO

                    val intent = Intent()
                    intent.putExtra(
                        "Confirmation_Activity_Type",
                        ConfirmationActivity.ConfirmationActivityType.ConfirmationActivityTypeSettlement
                    )
                    intent.putExtra(
                        "Confirm_Settlement_Total_Amount",
                        TextUtil.formatNumberString(creditSettlementInfoVO.totalAmount, !AppInitializer.configuration2.isCompactAmountFormat)
                    )
                    intent.putExtra(
                        "Confirm_Settlement_Total_Trx",
                        creditSettlementInfoVO.totalTransactionCount.toString()
                    )
                    intent.putExtra("Confirm_Settlement_INFO_VO", creditSettlementInfoVO)
                    // The detail list is cast to Serializable so putExtra takes the Serializable
                    // overload.
                    intent.putExtra("Confirm_Settlement_Detail_List", creditSettlementInfoVO.settlementDetailList as Serializable?)
                    intent.putExtra(
                        "From_Activity_Code",
                        5017
                    )
                    navigateToActivity(5021, intent)
                }
            })
    }

    /**
     * Greedy wrap by characters: for text longer than wordsPerLine, it cuts at the last space at
     * or before that index, drops the space, and repeats on the rest. For example, "12 Main Street
     * Town" with width 10 cuts at index 7 giving "12 Main". Then "Street Town" cuts at 6 giving
     * "Street", and "Town" fits. The result is three lines, each followed by a line break.
     */
    private fun wrapAddress(address: String, wordsPerLine: Int):String {
        var currentAddress = address
        val addressLength = currentAddress.length
        val builder = StringBuilder()
        val addressList: MutableList<String?> = ArrayList()
        var packedLength = addressLength
        while (packedLength > 1) {
            // lastIndexOf searches backwards from wordsPerLine, so a cut keeps at most
            // wordsPerLine characters on the line.
            val packing: Int = if (currentAddress.length > wordsPerLine) {
                currentAddress.lastIndexOf(" ", wordsPerLine)
            } else -1

            // When there is no space in range or the cut falls at index 0, the whole remainder
            // goes on one line, even if longer than the width. packedLength then becomes -1 or 0,
            // which ends the loop.
            if (packing > 0) {
                addressList.add(currentAddress.substring(0, packing)) // take the first part
                currentAddress = currentAddress.substring(packing + 1) // take the second part
                packedLength -= packing // compute how much we need to pack more
            } else {
                addressList.add(currentAddress.substring(0))
                packedLength = packing
            }
        }
        if (addressList.isNotEmpty()) {
            for (word in addressList) {
                builder.append(word)
                builder.appendLine()
            }
        }
        return builder.toString()
    }

    /**
     * Fetches the whole settlement receipt in one call, builds it, and prints it together with its
     * transaction list.
     */
    private fun loadFullSettlement(pageNo: Int, spActionType: SSPullEndlessActionType) {
        //Create the get list VO
        val settlementReceiptVO = SettlementReceiptVO()
        // Shows the loading dialog only if none is showing, since onMenuItemSelected shows one but
        // the rerun from onActivityResult does not.
        if (!LoadingViewDialog.getOrCreate(SSMPOSApp.getActiveContext()).isShowing) {
            LoadingViewDialog.showWithMessage(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In,
                resources.getString(R.string.LOADING_VIEW_MSG_DEFAULT_LOADING)
            )
        }

        TransactionService.getInstance().fetchSettlementReceipt(
            SSMPOSApp.getActiveContext(), settlementReceiptVO, object : ServiceErrorHandler.ServiceListener {
                // Errors are reported only while the transaction history tab is active. On any
                // other tab the failure only closes the loading dialog.
                override fun onServiceError(
                    type: SSMobileCoreEnumType.ServiceType,
                    exception: ReaderException
                ) {
                    //Handle the response of the service
                    if (ViewControlManager.tabType == ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory) {
                        // Load-more failures never alert; for other actions only business errors
                        // alert. Either way, the list's refresh or loading state is reset.
                        if (spActionType != SSPullEndlessActionType.OnLoadMore) {
                            if (exception.getErrorType() == ErrorType.SSErrorTypeBusiness) {
                                AlertDialogManager.show3(
                                    SSMPOSApp.getActiveContext(),
                                    null,
                                    AlertDialogType.AlertDialogTypeNoAction,
                                    0,
                                    SSMPOSApp.getActiveContext().getString(R.string.app_name),
                                    exception.message,
                                    SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK),
                                    null
                                )
                            }
                        }
                        handleEndlessAction(spActionType, exception.getErrorCode())
                    }
                    LoadingViewDialog.dismiss()
                }

                // Marks the response as QR for the QR tab, stores it in SessionState, builds the
                // receipt, then posts the print to the main thread. The start and end times are
                // logged to measure the whole handler.
                override fun onServiceResult(type: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
                    val receiptVO: SettlementReceiptVO = responseObject as SettlementReceiptVO
                    // profiling start
                    val startExec: Long = System.currentTimeMillis()
                    AppInitializer.logger2.info("FULL_SETTLEMENT_INFO :: START $startExec")
                    // Set Report Type
                    if (this@SettlementDialog.tabType == TransactionHistoryTabType.TransactionHistoryTabTypeQR) {
                        receiptVO.isQr = true
                    }
                    SessionState.getInstance().settlementReceipt = receiptVO
                    // Passing the stored object means buildReceipt sees the isQr flag set just
                    // above, which decides which detail rows and transactions survive.
                    buildReceipt(SessionState.getInstance().settlementReceipt!!)
                    // handle printing for full settlement
                    MainThreadRunner.post {
                        // Unlike the paged path, this print includes the filtered transactions and
                        // reads transactions with !!, so it relies on buildReceipt having produced
                        // a list.
                        BluetoothController.getInstance().write(
                            ReceiptPrinter.buildSettlementReceiptWithTransactions(
                                resolveReportType(),
                                this@SettlementDialog.receipt!!,
                                this@SettlementDialog.settlementDetails ?: emptyList(),
                                this@SettlementDialog.transactions!!
                            )
                        )
                    }
                    // Hide loading indicator
                    LoadingViewDialog.dismiss()
                    val finishExec: Long = System.currentTimeMillis()
                    AppInitializer.logger2.info("FULL_SETTLEMENT_INFO :: END $finishExec")
                    AppInitializer.logger2.info("FULL_SETTLEMENT_INFO :: EXEC ${finishExec - startExec}")
                }
            })
    }

    /**
     * Requests one page of 20 receipt entries and hands the answer to SettlementFetchCallback,
     * which calls back here for the next page. Each page shows its own loading dialog, and the
     * callback dismisses it.
     */
    private fun loadTransactionPage(pageNo:Int, spActionType:SSPullEndlessActionType) {
        // Create the get list VO
        val settlementReceiptVO = SettlementReceiptVO()
        settlementReceiptVO.itemsPerPage = 20
        settlementReceiptVO.pagingNo = pageNo
        if (this.tabType == TransactionHistoryTabType.TransactionHistoryTabTypeQR) {
            settlementReceiptVO.isQr = true
        }

        LoadingViewDialog.showWithMessage(
            SSMPOSApp.getActiveContext(),
            R.style.Animation_Fade_In,
            SSMPOSApp.getActiveContext().getString(R.string.LOADING_VIEW_MSG_DEFAULT_LOADING)
        )
        // Get the qr transaction list
        TransactionService.getInstance().reprintSettlementReceipt(
            SSMPOSApp.getActiveContext(),
            settlementReceiptVO,
            SettlementFetchCallback(spActionType, this, pageNo)
        )
    }

    /**
     * Merges a later page into the first page's receipt held in SessionState, so that receipt
     * grows across pages. Its hasMore takes the new page's value. Transactions are appended only
     * when the stored list casts to MutableList, and a null page list adds nothing. If no receipt
     * is stored, nothing happens.
     */
    private fun appendTransactions(vo: SettlementReceiptVO) {
        SessionState.getInstance().settlementReceipt?.let {
            it.hasMore = vo.hasMore
            // The merged receipt keeps the same page size that loadTransactionPage requests.
            it.itemsPerPage = 20
            (it.transactionList as? MutableList<TransactionVO>)?.addAll(vo.transactionList ?: ArrayList())
        }
    }

    /**
     * Builds the rows shown in the sheet. The array is empty when neither condition below holds.
     */
    private fun buildSelectionRows(): Array<SettlementSelectionRowModelVO> {
        val listSettlementMenu:MutableList<SettlementSelectionRowModelVO> = mutableListOf()
        // A missing sales history counts as unable to settle. The card settlement row is shown
        // only when settling is allowed and the tab is transaction history.
        val isCanSettle = SessionState.getInstance().salesHistory?.canSettle ?: false
        if (isCanSettle && this.tabType == TransactionHistoryTabType.TransactionHistoryTabTypeTransactionHistory) {
                listSettlementMenu.add(SettlementSelectionRowModelVO(
                MenuItem.SettlementInfo,
                resources.getString(MenuItem.SettlementInfo.getStringID()),
                RecyclerViewSelectionRowButton.RightArrowButton))
        }

        // The full settlement row depends on the layout feature. Its title switches to the QR
        // settlement string under the same tab and identifier test that selects the paged path.
        if (LayoutFeature.SettlementMenu.isSupported()) {
            listSettlementMenu.add(SettlementSelectionRowModelVO(
                MenuItem.SettlementFullInfo,
                // Check if QR is requesting from tab
                if (this.tabType == TransactionHistoryTabType.TransactionHistoryTabTypeQR &&
                    AppInitializer.configuration2.applicationIdentifier == Enums.ApplicationIdentifier.FassBayar.value) {
                    resources.getString(R.string.SETTLEMENT_QR_SETTLEMENT)
                } else {
                    resources.getString(MenuItem.SettlementFullInfo.getStringID())
                },
                RecyclerViewSelectionRowButton.RightArrowButton))
        }
        return listSettlementMenu.toTypedArray()
    }

    /**
     * Adapter over the fixed rows built at view creation. Each row forwards taps to
     * onMenuItemSelected with its own menu item.
     */
    inner class SettlementRowAdapter(val rows: Array<SettlementSelectionRowModelVO>) :
        RecyclerView.Adapter<SettlementRowAdapter.RowViewHolder>() {

        inner class RowViewHolder(val view: View) :
            RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            val settlementView =
                LayoutInflater.from(parent.context).inflate(R.layout.viewholder_settlement_dialog_selection_row, parent, false)
            return RowViewHolder(settlementView)
        }

        /**
         * NoButton rows hide the arrow image. Every row, with or without the arrow, gets the same
         * click handler for its position.
         */
        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            val rowTitle:TextView = holder.view.findViewById<TextView>(R.id.lbl_row_name)
            rowTitle.text = rows[position].rowTitle
            val selectionButton:RecyclerViewSelectionRowButton? = rows[position].rightButton
            when (selectionButton) {
                RecyclerViewSelectionRowButton.NoButton -> {
                    // No Options
                    holder.view.findViewById<ImageView>(R.id.image_arrow_right).visibility = View.GONE
                    holder.view.setOnClickListener { onMenuItemSelected(rows[position].menuItem) }
                }
                else -> {
                    holder.view.setOnClickListener { onMenuItemSelected(rows[position].menuItem) }
                }
            }
        }

        override fun getItemCount(): Int {
            return rows.size
        }
    }

    override fun getTheme(): Int =
        R.style.BottomSheetDialogTheme

    /**
     * Opens the Bluetooth connect screen in printer settings state. It is started from this
     * fragment with request code 5036, so its result arrives in onActivityResult here.
     */
    private fun openPrinterSettings() {
        SSMPOSApp.getActiveContext().apply {
            // Enable printer settings
            val intent = Intent(this, ConnectBluetoothActivity::class.java)
            intent.putExtra("Settings_Menu_Activity_State",
                SettingsMenuActivity.SettingsMenuState.SettingsMenuPrinter)
            this@SettlementDialog.startActivityForResult(intent,
                5036)
        }
    }

    /////////////////////
    //// Call Back
    ////////////////////
    private class SettlementFetchCallback(val spActionType: SSPullEndlessActionType?, val settlementFragment: SettlementDialog,
                                          val pageNo:Int) : ServiceErrorHandler.ServiceListener {

        /**
         * Any error ends the page chain. Only business errors alert, and the loading dialog is
         * closed without retrying or printing.
         */
        override fun onServiceError(type: SSMobileCoreEnumType.ServiceType, serviceException: ReaderException) {
            if (serviceException.getErrorType() == ErrorType.SSErrorTypeBusiness) {
                AlertDialogManager.show3(SSMPOSApp.getActiveContext(), null, AlertDialogType.AlertDialogTypeNoAction, 0,
                    SSMPOSApp.getActiveContext().getString(R.string.app_name),
                    serviceException.message,
                    SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK), null)
            }
            LoadingViewDialog.dismiss()
        }

        /**
         * OnPullRefresh is the first page and replaces the session receipt; OnLoadMore pages are
         * appended to it. While hasMore is true, the next page is requested as OnLoadMore. Once it
         * is false, the receipt is built from the merged session data and printed without
         * transaction lines. For example, if pages 1 and 2 report hasMore and page 3 does not,
         * printing happens once, after page 3 is appended.
         */
        override fun onServiceResult(type: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
            LoadingViewDialog.dismiss()
            val settlementReceiptVO = responseObject as SettlementReceiptVO
            // Any other or null action type ignores the response, apart from the loading dialog
            // already being closed.
            when(spActionType) {
                // Handle Load More
                SSPullEndlessActionType.OnLoadMore -> {
                    settlementFragment.appendTransactions(settlementReceiptVO)
                    if (settlementReceiptVO.hasMore) {
                        settlementFragment.loadTransactionPage(pageNo+1, SSPullEndlessActionType.OnLoadMore)
                    } else {
                        // Populate call back - proceed with report
                        SessionState.getInstance().settlementReceipt.also {
                            // The shop name is stamped on the session receipt itself; buildReceipt
                            // separately takes its shop name from the user session.
                            it?.shopName = UserSession.getInstance().getShopName()
                        }
                        SessionState.getInstance().settlementReceipt!!.also {
                            settlementFragment.buildReceipt(
                                it
                            )
                        }
                        // Posting runs the print on the main thread after this callback returns.
                        // The fields read come from the buildReceipt call just above.
                        MainThreadRunner.post {
                            BluetoothController.getInstance().write(
                                ReceiptPrinter.buildSettlementReceipt(
                                    settlementFragment.resolveReportType(),
                                    settlementFragment.receipt!!,
                                    settlementFragment.settlementDetails ?: emptyList()
                                )
                            )
                        }
                    }
                }

                SSPullEndlessActionType.OnPullRefresh -> {
                    SessionState.getInstance().also {
                        // The first page replaces any receipt left in SessionState by an earlier
                        // run, so appended pages never mix runs.
                        it.settlementReceipt = settlementReceiptVO
                        if (settlementReceiptVO.hasMore) {
                            settlementFragment.loadTransactionPage(pageNo+1, SSPullEndlessActionType.OnLoadMore)
                        } else {
                            // Populate call back - proceed with report
                            SessionState.getInstance().settlementReceipt.also {
                                it?.shopName = UserSession.getInstance().getShopName()
                            }
                            SessionState.getInstance().settlementReceipt!!.also {
                                settlementFragment.buildReceipt(
                                    it
                                )
                            }
                            MainThreadRunner.post {
                                BluetoothController.getInstance().write(
                                    ReceiptPrinter.buildSettlementReceipt(
                                        settlementFragment.resolveReportType(),
                                        settlementFragment.receipt!!,
                                        settlementFragment.settlementDetails ?: emptyList()
                                    )
                                )
                            }
                        }
                    }
                }
                else -> {
                    // Do Nothing
                }
            }
        }
    }

    /**
     * Dispatches on request code. 5001 opens the login screen and 5021 the confirmation screen,
     * both started from the active context with request code 5017 and the given intent's extras
     * copied in. 5017 just dismisses the sheet, and any other code does nothing.
     */
    private fun navigateToActivity(requestCode: Int, intentParam: Intent?) {
        when (requestCode) {
            5001 -> {
                SSMPOSApp.getActiveContext().apply {
                    val intent = Intent(this, LoginActivity::class.java)
                    if( intentParam != null ) {
                        intent.putExtras(intentParam)
                    }
                    startActivityForResult(intent, 5017)
                }
            }
            5017  -> {
                dismiss()
            }
            5021 -> {
                SSMPOSApp.getActiveContext().apply {
                    val intent = Intent(this, ConfirmationActivity::class.java)
                    if( intentParam != null ) {
                        intent.putExtras(intentParam)
                    }
                    startActivityForResult(intent, 5017)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Switches on the result code, not the request code. 5017 and 5021 are passed to
        // navigateToActivity with the returned data supplying the extras.
        when(resultCode) {
            -3 -> {
                // -3 reruns the settlement only when the full settlement row was the last one
                // chosen.
                if (this@SettlementDialog.menuItem == Enums.MenuItem.SettlementFullInfo) {
                    // Same paged-or-full choice as onMenuItemSelected, again from page 1.
                    if (this@SettlementDialog.tabType == TransactionHistoryTabType.TransactionHistoryTabTypeQR &&
                        AppInitializer.configuration2.applicationIdentifier == Enums.ApplicationIdentifier.FassBayar.value) {
                        // Paged QR settlement
                        loadTransactionPage(this@SettlementDialog.pageNumber, Enums.SSPullEndlessActionType.OnPullRefresh)
                    } else {
                        loadFullSettlement(this@SettlementDialog.pageNumber, Enums.SSPullEndlessActionType.OnPullRefresh)
                    }
                }
            }
            5017 -> {
                navigateToActivity(resultCode, data)
            }
            5021 -> {
                navigateToActivity(resultCode, data)
            }
        }
    }

    ///////////////////////
    //// Handle Paging ////
    ///////////////////////
    private fun handleEndlessAction(spActionType: SSPullEndlessActionType?, errorMessage: String?) {
        // Pull refresh stops the refresh indicator; any other action, including null, resets the
        // load-more state. Both calls do nothing while listFragment is null.
        when(spActionType) {
            SSPullEndlessActionType.OnPullRefresh -> listFragment?.stopRefreshing()
            else -> listFragment?.resetLoadingState()
        }
    }
}
