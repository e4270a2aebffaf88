/*
 * Shows one transaction's details in a themed dialog and starts the void, refund and
 * resend-receipt flows from it. The caller builds it with newInstance, which stores the
 * transaction. onCreateView then fills the layout with populateViews and wires the option buttons
 * with setListeners; setListeners must run second because the button fields are only assigned
 * inside populateViews. Each button builds extras and calls handleNavigation, which maps a code to
 * an activity and starts it for result with request code 5018. onActivityResult branches on the
 * returned result code to open the void confirmation or the payment screen, passing data through
 * intent extras and fields on the shared SessionState and PaymentState singletons.
 */
package app.transactionhistory

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import app.attestation.CoreUtil
import app.attestation.PaymentState
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.auth2.TransactionService
import app.pelrefen.setOnSafeClickListener
import app.loadingview.LoadingViewDialog
import app.setup.AppInitializer
import app.setup.PaymentSelection
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType

import com.baiduri.tap2pay.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

import util.DisplayUtils

import error.ErrorType
import error.ReaderException

import kotlinx.android.synthetic.main.fragment_transaction_history_bottom_sheet_dialog.view.*

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.SalesHistoryDetailVO
import my.com.elnefen.mpos.model.vo.TransactionDetailVO
import my.com.elnefen.mpos.model.vo.TransactionVO
import my.com.elnefen.mpos.ui.login.LoginActivity
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity
import my.com.elnefen.mpos.ui.voidPayment.ConfirmationActivity

class TransactionDetailDialog : DialogFragment()
{
    /**
     * Option buttons and the close area, taken from the inflated layout in populateViews. They
     * stay null until then, so the safe-call listeners in setListeners attach nothing if called
     * earlier.
     */
    private var fabRefund: FloatingActionButton? = null
    private var fabVoid: FloatingActionButton? = null
    private var fabResend: FloatingActionButton? = null
    private var closeButton: View? = null
    /**
     * Every view and flow in this dialog reads this transaction. populateViews may rewrite its
     * amountAuthorized for the card refund mode, so later flows see the rewritten string.
     */
    var transaction: TransactionVO ?= null

    companion object {
        /**
         * Assigns the transaction directly on the new instance as a plain property, not through
         * the fragment arguments.
         */
        fun newInstance(transactionVO:TransactionVO):TransactionDetailDialog {
            return TransactionDetailDialog().apply {
                this.transaction = transactionVO
            }
        }
    }

    /**
     * Void button handler. It asks LoginActivity for the second login level and tags the request
     * with From_Activity_Code 5018. The void itself starts only when onActivityResult later sees
     * result code 5020.
     */
    fun launchLoginLevel2() {

        var intent = Intent()
        intent.putExtra("Login_Activity_Type",LoginActivity.LoginActivityType.LoginActivityTypeLoginLevel2)
        intent.putExtra("From_Activity_Code", 5018);
        handleNavigation(5001, intent)

    }

    /**
     * Resend button handler. Besides the intent extras, it replaces the session's detail with a
     * minimal TransactionDetailVO holding only the payment mode ID. It also puts the transaction
     * ID in userName and the receipt URL in lastMessage. handleNavigation(5022) then opens
     * SendReceiptActivity and closes this dialog.
     */
    fun launchSendReceipt() {

        var transactionDetailVO = TransactionDetailVO()
        transactionDetailVO.paymentModeId = transaction?.paymentModeId
        SessionState.getInstance().transactionDetail = transactionDetailVO
        SessionState.getInstance().userName = transaction?.transactionID
        var intent = Intent()
        intent.putExtra("Send_Receipt_Activity_Type",SendReceiptActivity.SendReceiptType.SendReceiptActivityTypeResend)
        intent.putExtra("Send_Receipt_Transaction_Id", transaction?.transactionID)
        intent.putExtra("From_Activity_Code", 5017)
        SessionState.getInstance().lastMessage = transaction?.receiptUrl
        handleNavigation(5022, intent)
    }

    fun launchRefund() {

        // When the MatchRefundNonCardPresent feature is supported, the full detail is fetched
        // first and login starts only from the service callback. Otherwise a minimal detail with
        // just the payment mode ID is stored and login starts at once. Both paths send
        // From_Activity_Code 5047.
        var bSupported: Boolean = Enums.AppFeature.MatchRefundNonCardPresent.isSupported()
        if (bSupported) {
            var transactionID: String? = transaction?.transactionID
            // The !! throws when the transaction or its ID is null.
            loadTransactionDetail(transactionID!!)
        } else {
            var transactionDetailVO = TransactionDetailVO()
            transactionDetailVO.paymentModeId = transaction?.paymentModeId
            SessionState.getInstance().transactionDetail = transactionDetailVO
            SessionState.getInstance().userName = transaction?.transactionID
            var intent = Intent()
            intent.putExtra("Login_Activity_Type", LoginActivity.LoginActivityType.LoginActivityTypeLoginLevel2)
            intent.putExtra("From_Activity_Code", 5047)

            handleNavigation(5001, intent)
        }
    }

    /**
     * onCreateDialog reads this back through the theme property, so the plain Dialog takes this
     * style.
     */
    override fun getTheme(): Int = R.style.BottomSheetDialogTheme

    /**
     * Builds a plain Dialog, not a bottom sheet dialog; all of its look comes from the theme.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_transaction_history_bottom_sheet_dialog, container, false)

        // populateViews must come first, because it assigns the button fields that setListeners
        // attaches to.
        populateViews(view)
        setListeners()

        return view
    }

    /**
     * Returns true only when two conditions hold: the transaction's mode maps to the card payment
     * method, and some configured payment method offers the card void mode. For example, a card
     * transaction where no method lists card void returns false, so the 5020 result goes to the
     * confirmation screen instead of the payment screen.
     */
    fun hasCardPayment() : Boolean {

        // Check if "Card Void Payment" is supported for the given transaction
        for (paymentMethod in SSMPOSApp.getPaymentMethodList()) {
            // Keeps only the modes whose ID maps to card void payment. The !! on the next check
            // expects every payment method to have a mode list.
            var cardVoidPaymentModel = paymentMethod.paymentModeList?.filter {
                PaymentMethodType.fromMethodValue(it.paymentModeId)
                PaymentModeType.fromModeId(it.paymentModeId) == PaymentModeType.PaymentModeTypeCardVoidPayment
            }

            // The transaction test inside does not depend on paymentMethod. So the first method
            // with a card void mode decides the result, and later methods are never looked at.
            if (!cardVoidPaymentModel!!.isEmpty())
            {
                // If the transaction own by Card Payment, return TRUE
                if ((PaymentMethodType.fromPaymentModeId(transaction?.paymentModeId) == PaymentMethodType.PaymentMethodTypeCardPayment)) {
                    return true
                }
            }
        }

        // Return FALSE in other case
        return false
    }

    /**
     * Branches on resultCode, not requestCode. Every screen started by handleNavigation uses
     * request code 5018, so the returned code alone picks the next step. Result codes without a
     * branch are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        when (resultCode) {
            // Void path. Card transactions go straight to the payment screen as a card void. All
            // others go to the confirmation screen, with the transaction fields as extras.
            5020 -> {

                // Check if the transaction is own by Card Payment or not
                if (hasCardPayment()) {

                    // Reuses any existing payment session and creates one only when none exists.
                    // It then overwrites the session's reference, method and mode.
                    if(SessionState.getInstance().paymentSession == null)
                    {
                        SessionState.getInstance().paymentSession = PaymentSelection()
                    }
                    SessionState.getInstance().paymentSession?.reference = PaymentModeType.PaymentModeTypeCardVoidPayment.modeId
                    SessionState.getInstance().paymentSession?.paymentMethodType = PaymentMethodType.PaymentMethodTypeCardPayment
                    SessionState.getInstance().paymentSession?.paymentModeType = PaymentModeType.PaymentModeTypeCardVoidPayment
                    // These lines must follow the session writes above, since they copy requestId
                    // and paymentMethod from the updated session.
                    PaymentState.getInstance().requestId = SessionState.getInstance().paymentSession?.reference
                    PaymentState.getInstance().paymentMethod = SessionState.getInstance().paymentSession?.paymentMethodType

                    if (SessionState.getInstance().transactionDetail == null)
                    {
                        SessionState.getInstance().transactionDetail = TransactionDetailVO()
                    }
                    // Transaction ID and amount go into the shared detail, created above if
                    // absent. The invoice number and receipt URL are carried in the pushToken and
                    // lastMessage fields.
                    SessionState.getInstance().transactionDetail?.transactionID = transaction?.transactionID
                    SessionState.getInstance().transactionDetail?.amountAuthorized = transaction?.amountAuthorized
                    SessionState.getInstance().pushToken = transaction?.invoiceNumber
                    SessionState.getInstance().lastMessage = transaction?.receiptUrl
                    // Opens PaymentMainActivity without waiting for a result and leaves this
                    // dialog open.
                    handleNavigation(5016,null)

                } else {

                    var intent = Intent()
                    intent.putExtra("Confirmation_Activity_Type",ConfirmationActivity.ConfirmationActivityType.ConfirmationActivityTypeVoid)
                    intent.putExtra("Confirm_Void_Transaction_Id", transaction?.transactionID)
                    // The receipt number comes from rrefNo only when rrefNo is non-empty and the
                    // configured application identifier equals the one value checked here.
                    if(!(transaction?.rrefNo.isNullOrEmpty()) && (AppInitializer.configuration2.applicationIdentifier == Enums.ApplicationIdentifier.FassBayar.value))
                    {
                        intent.putExtra("Confirm_Void_Receipt_No", transaction?.rrefNo)
                    }else
                    {
                        // Otherwise it uses the display ID of whatever detail the session holds,
                        // which loadTransactionDetail sets on the refund path. If that detail is
                        // null, the extra is null.
                        val transactionDetailVO: TransactionDetailVO? = SessionState.getInstance().transactionDetail
                        intent.putExtra("Confirm_Void_Receipt_No", transactionDetailVO?.transactionDisplayID)
                    }
                    intent.putExtra("Confirm_Void_Payment_Mode_Id", transaction?.paymentModeId)
                    intent.putExtra("Confirm_Void_Amount", CoreUtil.formatAmount(transaction?.amountAuthorized))
                    intent.putExtra("Confirm_Void_Masked_Pan", transaction?.maskedPAN)
                    intent.putExtra("QR_Receipt_Receipt_Url", transaction?.receiptUrl)
                    intent.putExtra("Confirm_Void_Approval_Code", transaction?.approvalCode)
                    intent.putExtra("Confirm_Void_Invoice_No", transaction?.invoiceNumber)
                    intent.putExtra("Confirm_Void_QR_Id", transaction?.qrId)
                    intent.putExtra("Confirm_Void_RPP_Id", transaction?.rppID)

                    // resultCode is 5020 here, so handleNavigation opens ConfirmationActivity and
                    // then dismisses this dialog.
                    handleNavigation(resultCode, intent)
                }

            }
            5017 -> {

                // The 5017 branch of handleNavigation only dismisses; the returned data is not
                // read.
                handleNavigation(resultCode, data)

            }
            // Refund path. It is always set up as a card refund, whatever the transaction's own
            // method. It repeats the session writes of the card void branch, with the refund mode
            // in place of the void mode.
            5016 -> {

                // Card Refund to Card Payments by default
                if(SessionState.getInstance().paymentSession == null)
                {
                    SessionState.getInstance().paymentSession = PaymentSelection()
                }
                SessionState.getInstance().paymentSession?.reference = PaymentModeType.PaymentModeTypeCardRefundPayment.modeId
                SessionState.getInstance().paymentSession?.paymentMethodType = PaymentMethodType.PaymentMethodTypeCardPayment
                SessionState.getInstance().paymentSession?.paymentModeType = PaymentModeType.PaymentModeTypeCardRefundPayment
                PaymentState.getInstance().requestId = SessionState.getInstance().paymentSession?.reference
                PaymentState.getInstance().paymentMethod = SessionState.getInstance().paymentSession?.paymentMethodType

                if (SessionState.getInstance().transactionDetail == null)
                {
                    SessionState.getInstance().transactionDetail = TransactionDetailVO()
                }
                SessionState.getInstance().transactionDetail?.transactionID = transaction?.transactionID
                SessionState.getInstance().transactionDetail?.amountAuthorized = transaction?.amountAuthorized
                SessionState.getInstance().pushToken = transaction?.invoiceNumber
                SessionState.getInstance().lastMessage = transaction?.receiptUrl
                // Same as the void branch: the payment screen opens without a result and the
                // dialog stays open.
                handleNavigation(5016,null)
            }
        }
    }

    private fun setListeners()
    {
        fabRefund?.setOnSafeClickListener { _ ->  launchRefund() }
        // The Void button first routes through the level-2 login. The close handler is attached to
        // the bottom layout view assigned in populateViews.
        fabVoid?.setOnSafeClickListener { _ ->  launchLoginLevel2() }
        fabResend?.setOnSafeClickListener { _ ->  launchSendReceipt() }
        closeButton?.setOnSafeClickListener { _ ->  dismiss() }
    }

    /**
     * Fetches the full sales detail for the transaction and stores it on SessionState. It then
     * starts the level-2 login with From_Activity_Code 5047. The loading view shown first is
     * dismissed in both callbacks.
     */
    fun loadTransactionDetail(transactionId: String)
    {
        var salesHistoryDetailVO: SalesHistoryDetailVO = SalesHistoryDetailVO()
        salesHistoryDetailVO.transactionID = transactionId

        LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
        TransactionService.getInstance().fetchSalesHistoryDetail(SSMPOSApp.getActiveContext(), salesHistoryDetailVO, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                // Only business errors show an alert with the error message. Every error closes
                // the loading view and leaves the dialog open, with no navigation.
                if (error.errorType == ErrorType.SSErrorTypeBusiness)
                {
                    AlertDialogManager.show3(SSMPOSApp.getActiveContext(), null, AlertDialogType.AlertDialogTypeNoAction, 0,
                            getString(R.string.app_name), error.message, getString(R.string.ALERT_BTN_OK), null)
                }

                LoadingViewDialog.dismiss()
            }

            override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                LoadingViewDialog.dismiss()

                // A response of any other type becomes null, which makes the detail null as well.
                val response: SalesHistoryDetailVO? = responseObject as? SalesHistoryDetailVO
                val transactionDetailVO: TransactionDetailVO? = response?.transactionDetail

                if (transactionDetailVO != null)
                {

                    // response cannot be null here, because transactionDetailVO was read from it.
                    transactionDetailVO.transactionDisplayID = response!!.transactionID
                    transactionDetailVO.cardNoMaskFormat = "#### #### #### ####"
                    transactionDetailVO.transactionStatus = transactionDetailVO.transactionStatus

                    // A non-empty image string is decoded into itemImageDisplay, and an empty one
                    // clears it to null. A null image leaves itemImageDisplay untouched.
                    transactionDetailVO.itemImage?.let {
                        transactionDetailVO.itemImageDisplay = if (it.isNotEmpty()) DisplayUtils.decodeBitmap(it) else null
                    }
                }

                // Stored even when null, and login still starts, so an unparsed response moves on
                // with a null session detail.
                SessionState.getInstance().transactionDetail = transactionDetailVO
                SessionState.getInstance().userName = response?.transactionID

                var intent = Intent()
                intent.putExtra("Login_Activity_Type",LoginActivity.LoginActivityType.LoginActivityTypeLoginLevel2)
                intent.putExtra("From_Activity_Code", 5047)
                handleNavigation(5001, intent)
            }
        })
    }

    /**
     * Maps a code to a screen. Codes 5001, 5020 and 5022 start login, confirmation and send
     * receipt for result with request code 5018, after copying any extras. Code 5016 opens the
     * payment screen, and 5017 only dismisses. Any other code does nothing.
     */
    fun handleNavigation(toActivityCode: Int, extras: Intent?) {

        when(toActivityCode)
        {
            5001
                ->
            {

                var intent = Intent(SSMPOSApp.getActiveContext(), LoginActivity::class.java)
                if (extras != null)
                {
                    intent.putExtras(extras)
                }
                // The dialog is not dismissed here, so its onActivityResult still receives the
                // login result that drives the void and refund branches.
                startActivityForResult(intent, 5018)
            }

            5020
                ->
            {
                var intent = Intent(SSMPOSApp.getActiveContext(), ConfirmationActivity::class.java)
                if (extras != null)
                {
                    intent.putExtras(extras)
                }
                startActivityForResult(intent, 5018)

                // Dismissed right after starting the confirmation screen, unlike the login case.
                dismiss()
            }

            5022
                ->
            {

                var intent = Intent(SSMPOSApp.getActiveContext(), SendReceiptActivity::class.java)
                if (extras != null)
                {
                    intent.putExtras(extras)
                }
                startActivityForResult(intent, 5018)
                dismiss()
            }

            5016
                ->
            {
                var intent = Intent(SSMPOSApp.getActiveContext(), PaymentMainActivity::class.java)
                // Started without the extras and without a result, so nothing returns to
                // onActivityResult from here.
                startActivity(intent)
            }

            5017
                ->
                {
                    dismiss()
                }
        }
    }

    /**
     * Fills the layout from the transaction: the total label and amount, then the card or QR
     * payment area and its icon. It then sets the option rows by status and the resend row. It
     * also stores the button views in the fields used by setListeners.
     */
    private fun populateViews(view: View) {
        //For refund need to add negative amount
        when (PaymentModeType.fromModeId(transaction?.paymentModeId)) {
            PaymentModeType.PaymentModeTypeCardRefundPayment -> {
                // For the card refund mode, strips dots and commas from amountAuthorized on the
                // transaction itself. For example, "1,234.50" becomes "123450" before formatting
                // and for every later read of the transaction. The !! throws when the amount is
                // null.
                transaction?.amountAuthorized = transaction?.amountAuthorized?.replace(".", "")!!.replace(",", "")
                // The minus sign goes on the label, in front of the currency symbol, not on the
                // amount text.
                view.mtvTotalLabel.text = "- " + AppInitializer.configuration2.currencySymbol
                view.mtvTotalLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                view.mtvTotalAmount.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))

                view.mtvTransactionStatusText?.text = getString(R.string.TRANSACTION_HISTORY_DETAIL_TRANSACTION_STATUS_REFUND_VOIDED);
            }
            else -> {
                view.mtvTotalLabel.text = AppInitializer.configuration2.currencySymbol
            }
        }

        // Runs for every mode; for the card refund mode it formats the stripped string from above.
        view.mtvTotalAmount.text = CoreUtil.formatAmount(transaction?.amountAuthorized)

        // Methods other than card, QR and Branelia leave the payment area in its layout defaults.
        when (PaymentMethodType.fromPaymentModeId(transaction?.paymentModeId)) {

            //Card
            PaymentMethodType.PaymentMethodTypeCardPayment -> {
                //Visible cardView
                view.mclCardLayout.visibility = View.VISIBLE
                // Shows the card area and hides the QR container, then puts the masked PAN in the
                // text exactly as received.
                view.mrlQrContainer.visibility = View.GONE
                //Set maskedPAN
                view.mtvCardPayment.text = transaction?.maskedPAN

                // Card modes without a listed icon clear the image with a null drawable.
                val drawable: Drawable? = when (PaymentModeType.fromModeId(transaction?.paymentModeId)) {
                    PaymentModeType.PaymentModeTypeCardOneTimePayment -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_cc_one_time_spending)
                    PaymentModeType.PaymentModeTypeCardInstallmentPayment -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_cc_installment_pymt)
                    PaymentModeType.PaymentModeTypeCardRecurringPayment -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_cc_recurring_pymt)
                    PaymentModeType.PaymentModeTypeCardRefundPayment -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_cc_refund_pymt)
                    PaymentModeType.PaymentModeTypeCardQuickChip -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_dropdown_quick_chip_pymt)
                    PaymentModeType.PaymentModeTypeCardVoidPayment -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_recurring)
                    PaymentModeType.PaymentModeTypeCardCashOut -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_dropdown_cashout)
                    else -> null
                }

                view.findViewById<ImageView>(R.id.cardView_payment_imgViewPayment).setImageDrawable(drawable)
            }

            //QR
            PaymentMethodType.PaymentMethodTypeQRPayment -> {

                //Visible QR container
                view.mclCardLayout.visibility = View.GONE
                // The ID text is shown only when qrId is non-empty, even in the branch below that
                // displays rppID.
                view.mrlQrContainer.visibility = View.VISIBLE
                //Set masked QR_Id
                view.mtvCardPayment.visibility = if (transaction?.qrId?.isNotEmpty() == true) View.VISIBLE else View.GONE

                // For the QR type matched here with a non-empty rppID, the rppID is masked; every
                // other case masks qrId.
                if (QRType.fromPaymentModeId(transaction?.paymentModeId) == QRType.QRTypeDuitNow && transaction?.rppID?.isNotEmpty() == true)
                {
                    // Masking keeps the last four characters and replaces the whole prefix with
                    // exactly four asterisks, whatever its length. For example, "ABCDEFGH12"
                    // becomes "****GH12".
                    view.mtvCardPayment.text = transaction?.rppID?.let{ it.replaceRange(0,
                            transaction?.rppID?.length!! - 4, "*".repeat(4)).toString() }
                }
                else
                {
                    view.mtvCardPayment.text = transaction?.qrId?.let {
                        it.replaceRange(0, transaction?.qrId?.length!! -
                                4, "*".repeat(4)).toString()
                    }
                }

                // handle Print QR option when only MMPQR is supported but MMPQRPrint is not supported
                if (Enums.AppFeature.MMPQR.isSupported() && Enums.AppFeature.MMPQRPrint.isSupported().not()) {
                    // Clears the options container's end margin and hides the print row. The
                    // resend check at the end of this method sets the print row's visibility
                    // again, so the row reappears whenever isSendReceipt is true.
                    val layoutParam = view.mllOptionsContainer.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParam.marginEnd = 0
                    view.mllOptionsContainer.layoutParams = layoutParam
                    view.mllPrintReceipt.visibility = View.GONE
                }

                // QR types without a listed icon clear the image with a null drawable.
                val drawable: Drawable? = when (QRType.fromPaymentModeId(transaction?.paymentModeId)) {

                    QRType.QRTypeAliPay -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_ic_qr_alipay)
                    QRType.QRTypeDuitNow -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_duitnow)
                    QRType.QRTypeTouchNGo -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_touchngo)
                    QRType.QRTypeBoost -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_boost)
                    QRType.QRTypeFasspay -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_fasspay)
                    QRType.QRTypeGrabPay -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_grabpay)
                    QRType.QRTypeMaybank -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_maybank)
                    QRType.QRTypeMCash -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_mcash)
                    QRType.QRTypeWechat,QRType.QRTypeWeChatPayCN -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_wechat)
                    QRType.QRTypeAeon ->ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_aeon)
                    QRType.QRTypeUnionPay -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_union_pay)
                    QRType.QRTypeJoyWallet->ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_jawapay)
                    QRType.QRTypeShopeePay->ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_shopeepay)
                    QRType.QRTypeMaya->ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_maya)
                    QRType.QRTypePH->ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_ph)
                    QRType.QRTypeAAPocket->ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_aa_pocket)
                    QRType.QRTypePay2Me->ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_pay2me)
                    QRType.QRTypeSakuPay->ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_saku_pay)
                    QRType.QRTypeATLAS->ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_atlas)
                    QRType.QRTypePaydy->ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_other)
                    QRType.QRTypeViet->ContextCompat.getDrawable(requireContext(), R.drawable.ic_qr_viet)

                    else -> null
                }

                view.findViewById<ImageView>(R.id.cardView_payment_imgViewQRType).setImageDrawable(drawable)

                //For status 106 show the amount without its minus sign and put the minus sign before the label instead
                if (transaction?.transactionStatus == 106) {
                    view.mtvTotalLabel.text = AppInitializer.configuration2.currencySymbol
                    view.mtvTotalAmount.text = CoreUtil.formatAmount(transaction?.amountAuthorized)
                    view.mtvTotalAmount.text = view.mtvTotalAmount.text.toString().replace("-", "")
                    view.mtvTotalLabel.text = "- " + view.mtvTotalLabel.text
                }
            }

            //Branelia
            PaymentMethodType.PaymentMethodTypeBraneliaPayment -> {
                //Visible cardView
                view.mclCardLayout.visibility = View.VISIBLE
                // Same card-area layout as card payments; only the two listed modes get an icon.
                view.mrlQrContainer.visibility = View.GONE
                //Set maskedPAN
                view.mtvCardPayment.text = transaction?.maskedPAN

                val drawable:Drawable? = when(PaymentModeType.fromModeId(transaction?.paymentModeId)) {
                    PaymentModeType.PaymentModeTypeBraneliaOneTimePayment -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_superksonetimepayment)
                    PaymentModeType.PaymentModeTypeBraneliaInstallmentPayment -> ContextCompat.getDrawable(requireContext(),R.drawable.ic_menuinstallment)
                    else -> null
                }
                view.findViewById<ImageView>(R.id.cardView_payment_imgViewPayment).setImageDrawable(drawable)
            }
            else -> {}
        }

        //to handle view and logic related to FabMenu
        fabRefund = view.fabRefund
        // Assigned here so that setListeners, run after this method, has views to attach to.
        fabVoid = view.fabVoid
        fabResend = view.fabResend
        closeButton = view.mclBottomLayout

        // Option rows by status: 102 and 107 hide the whole options container. Status 106 also
        // colors the total. Any other status hides everything while a thirdPartyRequest is present
        // on the session.
        when (transaction?.transactionStatus) {

            102 -> {
                view.mllOptionsContainer.visibility = View.GONE
            }
            107 -> {
                view.mllOptionsContainer.visibility = View.GONE
            }

            106 ->
            {
                view.mtvTotalAmount.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                view.mtvTotalLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                // Handle the visibility of "Void" and "Refund" options
                view.mllOptionsContainer.visibility = if (transaction?.isVoidAllowed == true) View.VISIBLE else View.GONE
                // The refund row needs isRefundAllowed and also needs the
                // TransactionHistoryBottomNoRefund feature to be unsupported.
                view.mllRefund.visibility = if (transaction?.isRefundAllowed == true && Enums.AppFeature.TransactionHistoryBottomNoRefund.isSupported().not())
                    View.VISIBLE else View.GONE
            }

            else -> {
                // A non-null thirdPartyRequest hides the options whatever the void and refund
                // flags say.
                if (SessionState.getInstance().thirdPartyRequest != null) {
                    view.mllOptionsContainer.visibility = View.GONE
                } else {
                    // Handle the visibility of "Void" and "Refund" options
                    view.mllOptionsContainer.visibility = if (transaction?.isVoidAllowed == true) View.VISIBLE else View.GONE
                    view.mllRefund.visibility = if (transaction?.isRefundAllowed == true && Enums.AppFeature.TransactionHistoryBottomNoRefund.isSupported().not())
                        View.VISIBLE
                    else
                        View.GONE
                }
            }
        }

        // Handle the visibility of "Resend Receipt"
        if (transaction?.isSendReceipt == true) {
            // Showing the resend row also sets fingerprintEnabled on the shared session.
            SessionState.getInstance().fingerprintEnabled = true

            // This overrides the earlier hide from the QR print-feature check.
            view.mllPrintReceipt?.visibility = View.VISIBLE
        } else {
            view.mllPrintReceipt?.visibility = View.GONE
        }
    }
}
