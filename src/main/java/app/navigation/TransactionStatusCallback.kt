package app.navigation

import android.content.Intent
import com.baiduri.tap2pay.R
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationResponseVO
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.TransactionStatusVO
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity
import my.com.elnefen.mpos.ui.voidPayment.ConfirmationActivity
import session.ServiceManager
import app.auth2.SessionState
import util.AmountFormatter

/**
 * Callback handler for transaction status (void/quick chip completion).
 */
class TransactionStatusCallback : ServiceManager.ServiceListener {

    override fun onServiceError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
        ThirdPartyIntegrationManager.flow.sendStatus(error.primaryInfo, error.message.toString())
    }

    /**
     * The cast throws if the response is not a TransactionStatusVO. thirdPartyRequest must be set,
     * or the !! throws.
     */
    override fun onServiceResult(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
        val vo = responseObject as TransactionStatusVO
        val flow = ThirdPartyIntegrationManager.flow
        val respVO = ThirdPartyIntegrationResponseVO()
        val session = SessionState.getInstance()
        val request = session.thirdPartyRequest!!
        // With no transactionDetail in the response nothing is sent. Action types other than the
        // three below also send nothing.
        vo.transactionDetail?.let { txDetail ->
            if (request.actionType == ThirdPartyEnum.ActionType.ActionTypeGetTransactionStatus) {
                // Transaction Status
                with(respVO) {
                    referenceNo = txDetail.referenceNo
                    approvalCode = txDetail.approvalCode
                    traceNo = txDetail.traceNo
                    cardHolderName = txDetail.cardHolderName
                    actionType = session.thirdPartyRequest?.actionType
                    // cardType and transactionStatus are sent as strings.
                    cardType = txDetail.cardType.toString()
                    transactionID = txDetail.transactionID
                    statusCode = txDetail.transactionStatus.toString()
                    cardNo = txDetail.maskedPAN
                    thirdPartyUrl = session.thirdPartyRequest?.returnUrl
                    thirdPartyAppIntentName = session.thirdPartyRequest?.returnIntentName
                    qrType = session.thirdPartyRequest?.qrType
                }
                flow.finishWithResponse(respVO)
            } else if (request.actionType == ThirdPartyEnum.ActionType.ActionTypeVoidPayment) {
                // Void Transaction
                if (!(session.transactionDetail?.transactionStatus == 100
                        || session.transactionDetail?.transactionStatus == 105)) {
                    val message = SSMPOSApp.getActiveContext()
                        .getString(R.string.ALERT_THIRD_PARTY_VOID_NOT_PERMITTED_MSG)
                    flow.sendStatus("9804", message)
                    return
                }
                // This intent only holds extras. They are copied onto the confirmation intent
                // below.
                val intent = Intent()
                intent.putExtra("Confirmation_Activity_Type",
                    ConfirmationActivity.ConfirmationActivityType.ConfirmationActivityTypeVoid)
                // A voidRefID is used when present, otherwise the transaction id is used.
                if (txDetail.voidRefID.isNullOrEmpty()) {
                    intent.putExtra("Confirm_Void_Transaction_Id", txDetail.transactionID)
                } else {
                    intent.putExtra("Confirm_Void_Transaction_Id", txDetail.voidRefID)
                }
                if (Enums.AppFeature.MMPQR.isSupported) {
                    intent.putExtra("Confirm_Void_Receipt_No",
                        txDetail.transactionID)
                }
                // If preparePayment returns true, the request amount becomes the authorized amount
                // and PaymentMainActivity opens. The extras gathered above are not passed on in
                // that case.
                if (flow.preparePayment(request.actionType!!)) {
                    val thirdPartyRequest = session.thirdPartyRequest
                    thirdPartyRequest?.amount = txDetail.amountAuthorized
                    val intent1 = Intent(SSMPOSApp.getActiveContext(),
                        PaymentMainActivity::class.java)
                    SSMPOSApp.getActiveContext().startActivity(intent1)
                } else {
                    intent.putExtra("Confirm_Void_Payment_Mode_Id", txDetail.paymentModeId)
                    intent.putExtra("Confirm_Void_Amount",
                        AmountFormatter.formatAmount(txDetail.amountAuthorized))
                    intent.putExtra("Confirm_Void_Masked_Pan", txDetail.maskedPAN)
                    intent.putExtra("Confirm_Void_Approval_Code", txDetail.approvalCode)
                    intent.putExtra("Confirm_Void_Invoice_No", txDetail.invoiceNumber)
                    intent.putExtra("Confirm_Void_QR_Id", txDetail.qrId)
                    intent.putExtra("Confirm_Void_RPP_Id", txDetail.rppId)
                    val intent1 = Intent(SSMPOSApp.getActiveContext(),
                        ConfirmationActivity::class.java)
                    // Copies every extra from the holder intent onto the launching intent.
                    intent1.putExtras(intent)
                    SSMPOSApp.getActiveContext().startActivity(intent1)
                }
            } else if (request.actionType == ThirdPartyEnum.ActionType.ActionTypeQuickChipCompletion) {
                // Completion needs the session's transaction to be quick-chip mode with status 0.
                // Anything else, including a null session detail, sends "9812".
                if (session.transactionDetail?.paymentModeId
                    == PaymentModeType.PaymentModeTypeCardQuickChip.modeId
                    && session.transactionDetail?.transactionStatus == 0) {
                    val requestVO = request
                    flow.run {
                        // If preparePayment returns false, nothing is launched or sent.
                        if (preparePayment(requestVO.actionType!!)) {
                            routeByActionType()
                        }
                    }
                } else {
                    val message = SSMPOSApp.getActiveContext()
                        .getString(R.string.ALERT_THIRD_PARTY_QUICK_CHIP_COMPLETION_NOT_PERMITTED_MSG)
                    flow.sendStatus("9812", message)
                }
            }
        }
    }
}
