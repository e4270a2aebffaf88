/*
 * Runs a QR refund or QR check-status flow inside one activity. It takes a QR code from the scan
 * or manual-reference fragment, sends an inquiry, and opens the transaction detail screen with the
 * result. When that screen returns result code 5019, the activity shows the refund amount entry.
 * The confirmed amount is checked against the limit saved from the inquiry, confirmed in a dialog,
 * and sent as a refund once a location callback arrives. The amount, payment mode and request id
 * stay in fields between callbacks, while transaction identifiers travel through the shared
 * SessionState singleton, which later steps read back.
 */
package my.com.elnefen.mpos.ui.qr

import android.content.Intent
import android.os.Bundle
import app.attestation.CoreUtil
import app.attestation.PaymentState
import app.auth2.QrPaymentManager
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.loadingview.LoadingViewDialog
import app.navigation.ThirdPartyIntegrationManager
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum
import app.payment.EnterReferenceNoFragment
import app.payment.PaymentEntryFragment
import app.refund.qrscan.CheckStatusEmptyFragment
import app.refund.qrscan.ConfirmationDialogFragment
import app.refund.qrscan.ScanQrReferenceFragment
import app.setup.AppInitializer
import app.ui.dialog.AlertDialogCallback
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.model.vo.QRInquiryVO
import my.com.elnefen.mpos.model.vo.QRRefundVO
import my.com.elnefen.mpos.ui.acknowledgement.PaymentAcknowledgementActivity
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.payment.TransactionStatusActivity
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity
import my.com.elnefen.mpos.ui.transactionHistory.TransactionHistoryDetailActivity
import java.util.Locale

/**
 * Implements the reference-entry, amount-entry and scan listener interfaces, so all three
 * fragments report their input straight back to this activity.
 */
class QRMainActivity : MPOSAppBaseActivity(),
    EnterReferenceNoFragment.ReferenceNoListener, PaymentEntryFragment.PaymentEntryListener,
    ScanQrReferenceFragment.ScanRefundBarcodeFragmentListener {
    /**
     * Amount string shared between the inquiry, validation and refund steps. A refund inquiry
     * stores it in minor units (12.5 becomes "1250"), a check-status inquiry stores it
     * unconverted, and onAmountConfirmed overwrites it with the entered value. validateAmount and
     * startRefund parse it as a number.
     */
    private var amount: String? = null
    /**
     * Starts empty and is set only in onAmountConfirmed. saveSessionValues writes it into
     * sessionToken, so during an inquiry that write lands before the real QR id is assigned.
     */
    private var qrId: String = ""
    /**
     * Set only by a refund inquiry. When it is null, startRefund falls back to
     * PaymentState.requestId and the receipt falls back to PaymentState.paymentMethod.
     */
    private var paymentModeId: String? = null
    private var qrRefundVO: QRRefundVO? = null
    /**
     * Taken from an approved refund response and passed to the receipt screen as its transaction
     * id.
     */
    private var transactionRequestId: String? = null
    /**
     * Text for CheckStatusEmptyFragment. It must be set before
     * showFragment(FragmentCheckStatusEmpty), because the fragment is built with the value current
     * at that moment.
     */
    private var qrInquiryMessage: String? = null
    private var scanBarcodeFragment: ScanQrReferenceFragment? = null
    private var enterReferenceNoFragment: EnterReferenceNoFragment? = null
    private var checkStatusEmptyFragment: CheckStatusEmptyFragment? = null
    private var paymentEntryFragment: PaymentEntryFragment? = null
    private var confirmationFragment: ConfirmationDialogFragment? = null

    /**
     * Null until the first inquiry. It is true after a typed reference and false after a scan, and
     * navigateBack uses it to choose the input screen to return to.
     */
    private var qrEntryRequested: Boolean? = null
    private var refundStarted = false

    /**
     * Written by showFragment on every switch and read by navigateBack to decide what Back does.
     */
    @JvmField
    var fragmentType: FragmentType? = null
    /**
     * Read from the "From_Activity_Code" extra; it is 0 when there are no extras or the key is
     * missing.
     */
    private var fromActivityCode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
        // A third-party request with a nonzero code goes straight to refund amount entry.
        // Otherwise it shows the check-status message: the passed error message, or
        // CHECK_STATUS_EMPTY when that extra is absent.
        if (SessionState.getInstance().thirdPartyRequest != null) {
            fromActivityCode = if (intent.extras != null) {
                intent.extras!!.getInt("From_Activity_Code")
            } else {
                0
            }
            if (fromActivityCode != 0) {
                showFragment(FragmentType.FragmentQRRefundEntry, true)
            } else {
                qrInquiryMessage = if (intent.extras?.getString("Transaction_Status_Error_Message") != null) {
                    intent.extras?.getString("Transaction_Status_Error_Message")
                } else {
                    getString(R.string.CHECK_STATUS_EMPTY)
                }
                showFragment(FragmentType.FragmentCheckStatusEmpty, true)
            }
        } else {
            fromActivityCode = if (intent.extras != null) {
                intent.extras!!.getInt("From_Activity_Code")
            } else {
                0
            }
            // 5023: opened from the transaction status screen
            if (fromActivityCode == 5023) {
                qrInquiryMessage = intent.extras?.getString("Transaction_Status_Error_Message")
                // Shown without a back-stack entry, and navigateBack finishes the activity for
                // this code.
                showFragment(FragmentType.FragmentCheckStatusEmpty, false)
            } else {
                // Without a third-party request or code 5023, the flow starts at the scanner.
                showFragment(FragmentType.FragmentScanBarcode, true)
            }
        }
    }

    /**
     * Maps the current fragment to a Back action. Manual entry returns to the scanner and clears
     * the stack. Scanner and check status report a cancelled status "0" to the third party when a
     * request exists. Otherwise check status returns to manual entry after a typed reference,
     * finishes for code 5023, or returns to the scanner. Refund entry finishes.
     */
    override fun navigateBack() {
        when (fragmentType) {
            FragmentType.FragmentEnterQRRef -> showFragment(FragmentType.FragmentScanBarcode, true, true)
            FragmentType.FragmentScanBarcode -> if (SessionState.getInstance().thirdPartyRequest != null) {
                ThirdPartyIntegrationManager.sendStatus(
                    "0",
                    resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED)
                )
            } else finish()
            FragmentType.FragmentCheckStatusEmpty -> if (SessionState.getInstance().thirdPartyRequest != null) {
                ThirdPartyIntegrationManager.sendStatus(
                    "0",
                    resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED)
                )
            } else if (qrEntryRequested == true) showFragment(
                FragmentType.FragmentEnterQRRef,
                true,
                true
            ) else if (fromActivityCode == 5023) finish() else showFragment(
                FragmentType.FragmentScanBarcode,
                true,
                true
            )
            FragmentType.FragmentQRRefundEntry -> finish()
            else -> {}
        }
    }

    /**
     * Compares the entered amount with SessionState.mobileNumber, which saveSessionValues filled
     * with the refundable limit from the inquiry. With a limit of "1250", "1300" shows the alert
     * and returns false, while "1250" passes because the check is strictly greater-than. A null
     * limit counts as "0". Both values are parsed with toLong, so each must be whole digits.
     */
    private fun validateAmount(): Boolean {
        var valid = false
        if ((amount ?: "").toLong() > (SessionState.getInstance().mobileNumber ?: "0").toLong()) {
            val alertTitle = resources.getString(R.string.ALERT_REFUND_PAYMENT_MAX_AMOUNT_TITLE)
            val alertMsg = resources.getString(
                R.string.ALERT_REFUND_PAYMENT_MAX_AMOUNT_MSG,
                AppInitializer.configuration2.currencyCode,
                CoreUtil.formatAmount(SessionState.getInstance().mobileNumber)
            )
            // The active context is cast to AlertDialogCallback, so it has to implement that
            // interface. The message shows the limit formatted with the configured currency code.
            AlertDialogManager.show3(
                SSMPOSApp.getActiveContext(),
                (SSMPOSApp.getActiveContext() as AlertDialogCallback),
                AlertDialogType.AlertDialogTypeSingleAction,
                0,
                alertTitle,
                alertMsg,
                SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK),
                null
            )
        } else valid = true
        return valid
    }

    /**
     * The primary button only dismisses the dialog. The secondary button shows a loader and
     * requests location. On onLocationWait it hides the loader, starts the refund and then
     * dismisses the dialog. On a location error it shows an alert and leaves the dialog open, so
     * the user can try again.
     */
    private fun showConfirmation() {
        confirmationFragment = ConfirmationDialogFragment()
        confirmationFragment!!.setDelegate(object : ConfirmationDialogFragment.Listener {
            override fun onPrimary() {
                confirmationFragment?.dismiss()
            }

            override fun onSecondary() {
                LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
                SSMPOSApp.getLocationInBackground(true, object : SSMPOSApp.LocationDelegate {
                    override fun onLocationWait() {
                        LoadingViewDialog.dismiss()
                        startRefund()
                        confirmationFragment?.dismiss()
                    }

                    override fun onLocationError(e: ReaderException) {
                        LoadingViewDialog.dismiss()
                        AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(),
                            null,
                            AlertDialogType.AlertDialogTypeNoAction,
                            0,
                            getString(R.string.app_name),
                            e.message,
                            resources.getString(R.string.ALERT_BTN_OK),
                            null
                        )
                    }
                })
            }
        })
        confirmationFragment!!.show(supportFragmentManager, "ConfirmationFragment")
    }

    private fun sendQrInquiry(qrCode: String?) {
        // The loader shown here is dismissed in either service callback, at the end of the result
        // path.
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)
        val qrInquiryVO = QRInquiryVO()
        qrInquiryVO.qrId = qrCode
        qrInquiryVO.currencyCode = AppInitializer.configuration2.currencyCode
        qrInquiryVO.datetime = "" + System.currentTimeMillis()
        // The session's more-option type decides whether the inquiry is sent as a refund type or
        // as an "others" type. The same type later picks the branch in onServiceResult.
        if (SessionState.getInstance().paymentSession?.moreOptionType ==
            SSMobileCoreEnumType.MoreOptionType.QRRefund
        ) qrInquiryVO.inquiryType =
            SSMobileCoreEnumType.QrInquiryType.QrInquiryTypeRefund.id
        else qrInquiryVO.inquiryType =
            SSMobileCoreEnumType.QrInquiryType.QrInquiryTypeOthers.id
        QrPaymentManager.getInstance()
            .sendQRInquiry(this, qrInquiryVO,  object : ServiceErrorHandler.ServiceListener {
                override fun onServiceError(
                    serviceType: SSMobileCoreEnumType.ServiceType,
                    exception: ReaderException
                ) {
                    LoadingViewDialog.dismiss()
                    // The error text is built as "message (primaryInfo)" and shown on the
                    // check-status screen.
                    qrInquiryMessage = String.format(
                        "%s (%s)",
                        exception.message,
                        exception.primaryInfo
                    )
                    showFragment(FragmentType.FragmentCheckStatusEmpty, true)
                }

                override fun onServiceResult(
                    serviceType: SSMobileCoreEnumType.ServiceType,
                    responseObject: Any
                ) {
                    // If approval is null, or the option type matches neither branch, nothing
                    // navigates and only the loader is dismissed.
                    val qrInquiry = responseObject as QRInquiryVO
                    val MIntent = Intent()
                    val approval = qrInquiry.approval
                    if (approval != null) {
                        when (SessionState.getInstance().paymentSession?.moreOptionType) {
                            SSMobileCoreEnumType.MoreOptionType.QRRefund -> {
                                // 303: nothing found for this QR reference
                                if (approval.status.code != 303) {
                                    SessionState.getInstance()
                                        .transactionDetail = qrInquiry.transactionDetail
                                    // Prefers maxRefundAllowed over amountAuthorized. Calling
                                    // toString on a null value yields the text "null".
                                    amount =
                                        if (qrInquiry.transactionDetail?.maxRefundAllowed != null) {
                                            qrInquiry.transactionDetail?.maxRefundAllowed.toString()
                                        } else qrInquiry.transactionDetail?.amountAuthorized.toString()
                                    // Converts major units to minor units: "12.5" becomes 1250.0,
                                    // and "%.0f" formats it as "1250". Locale.ENGLISH keeps a dot
                                    // as the decimal separator, and any commas are stripped.
                                    amount =
                                        String.format(
                                            Locale.ENGLISH,
                                            "%.0f",
                                            (amount ?: "").toDouble() * 100
                                        ).replace(
                                            ",",
                                            ""
                                        )
                                    // Saves the converted amount as the limit that validateAmount
                                    // checks. It also writes qrId into sessionToken, which the
                                    // assignment a few lines below then overwrites.
                                    saveSessionValues()
                                    // The transaction id goes into both userName and countryCode.
                                    // startRefund reads them back as the refund's transactionID
                                    // and transactionRequestID.
                                    SessionState.getInstance()
                                        .userName = qrInquiry.transactionDetail?.transactionID
                                    SessionState.getInstance()
                                        .countryCode = qrInquiry.transactionDetail?.transactionID
                                    SessionState.getInstance()
                                        .sessionToken = qrInquiry.transactionDetail?.qrId.toString()
                                    paymentModeId = qrInquiry.transactionDetail?.paymentModeId
                                    // Opens transaction detail with an empty intent. A 5019 result
                                    // from that screen leads to refund amount entry in
                                    // onActivityResult.
                                    openNextActivity(
                                        5019,
                                        MIntent
                                    )
                                } else {
                                    qrInquiryMessage = resources.getString(R.string.CHECK_STATUS_EMPTY)
                                    showFragment(FragmentType.FragmentCheckStatusEmpty, true)
                                }
                            }
                            // The check-status path keeps amountAuthorized unconverted. It saves
                            // no limit and no payment mode, but stores the same session
                            // identifiers as the refund path.
                            SSMobileCoreEnumType.MoreOptionType.QRCheckStatus -> {
                                if (approval.status.code != 303) {
                                    SessionState.getInstance()
                                        .transactionDetail = qrInquiry.transactionDetail
                                    amount =
                                        qrInquiry.transactionDetail?.amountAuthorized.toString()
                                    SessionState.getInstance()
                                        .userName = qrInquiry.transactionDetail?.transactionID
                                    SessionState.getInstance()
                                        .countryCode = qrInquiry.transactionDetail?.transactionID
                                    SessionState.getInstance()
                                        .sessionToken = qrInquiry.transactionDetail?.qrId.toString()
                                    openNextActivity(
                                        5019,
                                        MIntent
                                    )
                                } else {
                                    qrInquiryMessage = resources.getString(R.string.CHECK_STATUS_EMPTY)
                                    showFragment(FragmentType.FragmentCheckStatusEmpty, true)
                                }
                            }
                            else -> {}
                        }
                    }
                    // Reached on every result path, after any navigation has been started.
                    LoadingViewDialog.dismiss()
                }
            })
    }

    /**
     * Builds the refund from the session fields the inquiry stored and the amount confirmed in
     * onAmountConfirmed. The amount is parsed and reformatted with "%.0f", so "1250" stays "1250".
     * For third-party requests the amount is written back into the request and its
     * refundReferenceNo is used.
     */
    private fun startRefund() {
        LoadingViewDialog.show(this, R.style.Animation_Fade_In)
        refundStarted = true
        qrRefundVO = QRRefundVO()
        val refundAmount = (amount ?: "").toDouble()
        if (SessionState.getInstance().thirdPartyRequest != null) {
            SessionState.getInstance().thirdPartyRequest?.amount = amount
            SessionState.getInstance().thirdPartyRequest?.let {
                qrRefundVO?.referenceNo = it.refundReferenceNo
            }
        }
        qrRefundVO!!.transactionRequestID = SessionState.getInstance().countryCode
        qrRefundVO!!.transactionID = SessionState.getInstance().userName
        qrRefundVO!!.qrId = SessionState.getInstance().sessionToken
        qrRefundVO!!.amount =  String.format(Locale.ENGLISH, "%.0f", refundAmount)
        qrRefundVO!!.currencyCode = AppInitializer.configuration2.currencyCode
        qrRefundVO!!.datetime = "" + System.currentTimeMillis()
        // Coordinates come from the location provider after the confirmation dialog's location
        // callback has fired.
        qrRefundVO!!.latitude = SSMPOSApp.getLocationProvider().latitude
        qrRefundVO!!.longitude = SSMPOSApp.getLocationProvider().longitude
        qrRefundVO!!.altitude = SSMPOSApp.getLocationProvider().altitude
        // Prefers the payment mode returned by the inquiry and falls back to the payment mode id
        // that the selection stored as the request id.
        qrRefundVO!!.paymentModeId = if (paymentModeId != null) paymentModeId else PaymentState.getInstance().requestId
        // When a third-party request exists, its auth token is attached and marked mandatory.
        if (ThirdPartyIntegrationManager.hasRequest()) {
            qrRefundVO!!.authToken = SessionState.getInstance().thirdPartyRequest?.authToken
            qrRefundVO!!.isAuthTokenMandatory = true
        }
        QrPaymentManager.getInstance()
            .sendQRRefund(SSMPOSApp.getActiveContext(), qrRefundVO!!, object : ServiceErrorHandler.ServiceListener {
                override fun onServiceError(
                    serviceType: SSMobileCoreEnumType.ServiceType,
                    exception: ReaderException
                ) {
                    // A transport or service failure opens the status screen as an error, using
                    // primaryInfo as the code.
                    LoadingViewDialog.dismiss()
                    val errorIntent = Intent(this@QRMainActivity, TransactionStatusActivity::class.java)
                    errorIntent.putExtra("Transaction_Status_Activity_Type", TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                    errorIntent.putExtra("Transaction_Status_Title", resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                    errorIntent.putExtra("Transaction_Status_Error_Code", exception.primaryInfo.toString())
                    errorIntent.putExtra("Transaction_Status_Error_Message", exception.message)
                    openNextActivity(5023, errorIntent)
                }

                override fun onServiceResult(
                    serviceType: SSMobileCoreEnumType.ServiceType,
                    responseObject: Any
                ) {
                    val qrRefund = responseObject as QRRefundVO
                    if (qrRefund.approval != null) {
                        // The approval is stored before branching, because the receipt later reads
                        // its amount from applicationResult.
                        SessionState.getInstance().applicationResult = qrRefund.approval
                        // An approval with a null status opens no screen; only the loader is
                        // dismissed.
                        if (qrRefund.approval?.status != null) {
                            val code = qrRefund.approval?.status?.code
                            // 106: refund approved
                            if (code == Integer.valueOf(106)) {
                                // Copies the response identifiers into the session, where the
                                // receipt screen reads sessionToken and rppId.
                                SessionState.getInstance().transactionDetail = qrRefund.transactionDetail
                                SessionState.getInstance().userName = qrRefund.transactionID
                                SessionState.getInstance().sessionToken = qrRefund.qrId
                                SessionState.getInstance().transactionDetail?.rppId = qrRefund.rppId

                                // Only third-party QR refunds copy the QR id and the original RPP
                                // and QR ids back.
                                if (SessionState.getInstance().thirdPartyRequest?.actionType == ThirdPartyEnum.ActionType.ActionTypeQRRefund) {
                                    SessionState.getInstance().thirdPartyRequest?.qrID = qrRefund.qrId
                                    SessionState.getInstance().transactionDetail?.rppOriId = qrRefund.transactionDetail?.rppOriId
                                    SessionState.getInstance().transactionDetail?.qrOriId = qrRefund.transactionDetail?.qrOriId
                                }
                                transactionRequestId = qrRefund.transactionRequestID
                                openNextActivity(5014, null)
                            } else if (code == Integer.valueOf(303)) {
                                val errorIntent = Intent(this@QRMainActivity, TransactionStatusActivity::class.java)
                                errorIntent.putExtra("Transaction_Status_Activity_Type", TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                                errorIntent.putExtra("Transaction_Status_Title", resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                                errorIntent.putExtra("Transaction_Status_Error_Code", qrRefund.approval?.status?.code?.toString())
                                errorIntent.putExtra("Transaction_Status_Error_Message", qrRefund.approval?.status?.message)
                                openNextActivity(5023, errorIntent)
                            } else {
                                // Any other code is shown as pending, with a message but no error
                                // code.
                                val errorIntent = Intent(this@QRMainActivity, TransactionStatusActivity::class.java)
                                errorIntent.putExtra("Transaction_Status_Activity_Type", TransactionStatusActivity.ActivityType.TransactionStatusActivityTypePending)
                                errorIntent.putExtra("Transaction_Status_Title", resources.getString(R.string.PAYMENT_TRANS_STAT_PENDING_NAME))
                                errorIntent.putExtra("Transaction_Status_Error_Message", qrRefund.approval?.status?.message)
                                openNextActivity(5023, errorIntent)
                            }
                        }
                    } else {
                        // A response without an approval is shown as an error with no code or
                        // message.
                        val errorIntent = Intent(this@QRMainActivity, TransactionStatusActivity::class.java)
                        errorIntent.putExtra("Transaction_Status_Activity_Type", TransactionStatusActivity.ActivityType.TransactionStatusActivityTypeError)
                        errorIntent.putExtra("Transaction_Status_Title", resources.getString(R.string.PAYMENT_TRANS_STAT_UNSUCCESS_NAME))
                        openNextActivity(5023, errorIntent)
                    }
                    LoadingViewDialog.dismiss()
                }
            })
    }

    /**
     * The request code picks the target screen, and each screen is started for result with that
     * same code. Codes with no matching branch do nothing.
     */
    private fun openNextActivity(requestCode: Int, intent: Intent?) {
        when (requestCode) {
            // transaction detail
            5019 -> {
                val transactionDetailIntent = Intent(this, TransactionHistoryDetailActivity::class.java)
                if (intent != null) {
                    // Copies every extra of the given intent onto the detail intent.
                    transactionDetailIntent.putExtras(intent)
                }
                startActivityForResult(transactionDetailIntent, 5019)
            }
            // send receipt
            5014 -> {
                val receiptIntent = Intent(this, SendReceiptActivity::class.java)
                receiptIntent.putExtra("Acknowledgement_Amount", CoreUtil.formatAmount(SessionState.getInstance().applicationResult?.amount))
                receiptIntent.putExtra("Acknowledgement_QR_Id", SessionState.getInstance().sessionToken)
                receiptIntent.putExtra("Acknowledgement_RPP_Id", SessionState.getInstance().transactionDetail?.rppId)
                // Falls back to PaymentState.paymentMethod, whereas startRefund falls back to
                // PaymentState.requestId.
                receiptIntent.putExtra("Acknowledgement_Payment_Mode_Id", if (paymentModeId != null) paymentModeId else PaymentState.getInstance().paymentMethod)
                receiptIntent.putExtra("Send_Receipt_Activity_Type", SendReceiptActivity.SendReceiptType.SendReceiptActivityTypePayment)
                receiptIntent.putExtra("Send_Receipt_Transaction_Id", transactionRequestId)
                startActivityForResult(receiptIntent, 5014)
            }
            // transaction status
            5023 -> {
                val statusIntent = Intent(this, TransactionStatusActivity::class.java)
                // Only the extras bundle is copied; the caller's target class is replaced by
                // TransactionStatusActivity.
                if (intent?.extras != null) {
                    statusIntent.putExtras(intent.extras!!)
                }
                startActivityForResult(statusIntent, 5023)
            }
            // payment acknowledgement
            5015 -> {
                val ackIntent = Intent(this, PaymentAcknowledgementActivity::class.java)
                // Builds the acknowledgement from the session amount and QR id plus the field
                // paymentModeId, which may be null here.
                ackIntent.putExtra("Acknowledgement_Amount", CoreUtil.formatAmount(SessionState.getInstance().applicationResult?.amount))
                ackIntent.putExtra("Acknowledgement_QR_Id", SessionState.getInstance().sessionToken)
                ackIntent.putExtra("Acknowledgement_Payment_Mode_Id", paymentModeId)
                startActivityForResult(ackIntent, 5015)
            }
        }
    }

    /**
     * Records the type before swapping, so navigateBack sees the new screen. Every call creates a
     * fresh fragment instance. clearStack defaults to false.
     */
    fun showFragment(fragmentType: FragmentType, addToStack: Boolean, clearStack: Boolean = false) {
        this.fragmentType = fragmentType
        when (fragmentType) {
            FragmentType.FragmentEnterQRRef -> {
                enterReferenceNoFragment = EnterReferenceNoFragment.newInstance()
                showFragmentWithAnimation(enterReferenceNoFragment!!, addToStack, clearStack)
            }
            FragmentType.FragmentScanBarcode -> {
                scanBarcodeFragment = ScanQrReferenceFragment.newInstance()
                showFragmentWithAnimation(scanBarcodeFragment!!, addToStack, clearStack)
            }
            FragmentType.FragmentCheckStatusEmpty -> {
                checkStatusEmptyFragment = CheckStatusEmptyFragment.newInstance(qrInquiryMessage)
                showFragmentWithAnimation(checkStatusEmptyFragment!!, addToStack, clearStack)
            }
            FragmentType.FragmentQRRefundEntry -> {
                paymentEntryFragment = PaymentEntryFragment.create()
                showFragmentWithAnimation(paymentEntryFragment!!, addToStack, clearStack)
            }
            else -> {
            }
        }
    }

    /**
     * The inquiry is sent first, then the input source is recorded for Back navigation.
     */
    override fun onBarcodeResult(barcodeData: String) {
        sendQrInquiry(barcodeData)
        qrEntryRequested = false
    }

    /**
     * Same as a scan, but it marks the reference as typed, so Back from check status returns to
     * manual entry.
     */
    override fun onReferenceNoEntered(traceNumber: String) {
        sendQrInquiry(traceNumber)
        qrEntryRequested = true
    }

    /**
     * Stores the entered amount and copies sessionToken into qrId; a null token becomes the text
     * "null". A failed validation shows only the alert, and no confirmation dialog appears.
     */
    override fun onAmountConfirmed(amount: String?) {
        this.amount = amount
        qrId = SessionState.getInstance().sessionToken.toString()
        SessionState.getInstance().sessionToken = qrId
        if (validateAmount()) {
            showConfirmation()
        }
    }

    override fun onDescriptionChanged(description: String?) {}
    /**
     * mobileNumber holds the refundable limit that validateAmount later reads.
     */
    private fun saveSessionValues() {
        SessionState.getInstance().mobileNumber = amount
        SessionState.getInstance().sessionToken = qrId
    }

    /**
     * Switches on resultCode, not requestCode. 5039 reopens manual entry, and 5019 from
     * transaction detail opens refund amount entry without a back-stack entry. Any other result is
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            5039 -> showFragment(FragmentType.FragmentEnterQRRef, true)
            5019 -> showFragment(FragmentType.FragmentQRRefundEntry, false)
        }
    }

    /**
     * Starts a background location request on every resume. startRefund later reads its
     * coordinates from the location provider.
     */
    override fun onResume() {
        super.onResume()
        SSMPOSApp.getLocationInBackground(true)
    }

    /**
     * The four screens showFragment can display; navigateBack and showFragment branch on them.
     */
    enum class FragmentType {
        FragmentEnterQRRef,
        FragmentScanBarcode,
        FragmentCheckStatusEmpty,
        FragmentQRRefundEntry
    }
}
