/*
 * Builds QR payment requests from the caller's value objects, sends them through ServiceInvoker,
 * and turns each response DAO into a new value object for the caller's ServiceListener. All five
 * send methods follow the same path: store the context, copy the request fields, stamp a
 * millisecond timestamp, pick a ServiceType, and invoke. The callback then either maps the
 * response and calls dispatchResult, or runs handleError and calls dispatchError. There is one
 * instance, obtained from getInstance, and every call shares its context and lastError, so a later
 * call replaces what an earlier one stored.
 */
package app.auth2

import android.content.Context
import app.config2.UserSession
import error.ErrorType
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileMPOSCore.service.dao.QRRefundDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.QRScanDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.others.StatusDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.ApplicationResultDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.qr.QRInquiryDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.qr.QRStartDAO
import my.com.elnefen.mpos.model.vo.ApplicationResultVO
import my.com.elnefen.mpos.model.vo.QRInquiryVO
import my.com.elnefen.mpos.model.vo.QRRefundVO
import my.com.elnefen.mpos.model.vo.QRScanVO
import my.com.elnefen.mpos.model.vo.QRStartVO
import my.com.elnefen.mpos.model.vo.StatusVO
import my.com.elnefen.mpos.model.vo.TransactionDetailVO
import org.junit.Assert
import app.service.ServiceCallback
import app.service.ServiceInvoker

/**
 * QR payment manager class, with methods to support sending QR payment request to payment server
 */
class QrPaymentManager : ServiceErrorHandler() {

    /**
     * Runs while the companion's instance is still null, because getInstance builds the object
     * before setInstance stores it. Calling the constructor directly after getInstance has run
     * makes Assert.assertTrue throw an AssertionError.
     */
    init {
        // instance shouldn't be defined yet
        Assert.assertTrue("Duplication of singleton instance", instance == null)
    }

    /**
     * To send QR scan to payment server
     *
     * @param context [Context] for service call context
     * @param qrScanVO [QRScanVO] QR scan VO
     * @param listener [ServiceListener] Service listener for callback
     */
    fun sendQRScan(context: Context, qrScanVO: QRScanVO, listener: ServiceListener) {
        // The context is kept on the shared singleton, so it holds whichever send call ran last,
        // not necessarily the one whose callback is running.
        this.context = context

        // A new request DAO is built on every call, and the caller's QRScanVO is only read, never
        // modified. Fields the VO leaves unset keep the DAO's defaults.
        val qrScanDAO = QRScanDAO()
        qrScanDAO.amount = qrScanVO.amount
        qrScanDAO.itemDesc = qrScanVO.itemDesc
        qrScanDAO.latitude = qrScanVO.latitude
        qrScanDAO.longitude = qrScanVO.longitude
        qrScanDAO.altitude = qrScanVO.altitude
        qrScanDAO.barcodeData = qrScanVO.barcodeData
        qrScanDAO.paymentModeId = qrScanVO.paymentModeId
        qrScanDAO.transactionID = qrScanVO.transactionID
        qrScanDAO.transactionRequestID = qrScanVO.transactionRequestID
        qrScanDAO.qrId = qrScanVO.qrId
        // The timestamp is epoch milliseconds written as a decimal string, for example
        // 1700000000000 becomes "1700000000000". It is taken when the request is built, not from
        // the VO.
        qrScanDAO.datetime = System.currentTimeMillis().toString()
        qrScanDAO.paymentModeId = qrScanVO.paymentModeId
        qrScanDAO.isRebateContinue = qrScanVO.isRebateContinue
        qrScanDAO.amountNet = qrScanVO.amountNet
        qrScanDAO.setRequirePaymentValidation(qrScanVO.isRequirePaymentValidation)
        // The flag picks the endpoint: isMerchantScanInstantRebate true sends to
        // ServiceTypeMerchantScanInstantRebate, and false sends to ServiceTypePaymentQRScan. The
        // same DAO goes to either one.
        val serviceType: ServiceType
        if (qrScanVO.isMerchantScanInstantRebate) {
            serviceType = ServiceType.ServiceTypeMerchantScanInstantRebate
        } else {
            serviceType = ServiceType.ServiceTypePaymentQRScan
        }

        // The reference number is copied only when the session holds a third-party request.
        // Otherwise the DAO keeps its default reference and the VO's referenceNo is ignored.
        if (SessionState.getInstance().thirdPartyRequest != null) {
            qrScanDAO.referenceNo = qrScanVO.referenceNo
        }

        // The request is handed off and the method returns at once. The caller learns the outcome
        // only through the listener, by way of dispatchResult or dispatchError in the callback
        // below.
        ServiceInvoker.invoke(context, serviceType, qrScanDAO, object : ServiceCallback {
            override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                // The response is cast to the same DAO type that was sent. Any other type would
                // throw ClassCastException before dispatchResult is reached.
                val qrScanResponseDAO = responseObject as QRScanDAO
                val qrScanResponseVO = QRScanVO()

                // fall back to the transaction request ID when no transaction ID is returned
                if (qrScanResponseDAO.getTransactionID() == null) {
                    // For example, a response with a null transaction ID and a request ID of "TR1"
                    // gives the caller a transactionID of "TR1". The transactionRequestID field
                    // below is still set to "TR1" as well.
                    qrScanResponseVO.transactionID = qrScanResponseDAO.getTransactionRequestID()
                } else {
                    qrScanResponseVO.transactionID = qrScanResponseDAO.getTransactionID()
                }

                qrScanResponseVO.transactionRequestID = qrScanResponseDAO.getTransactionRequestID()
                qrScanResponseVO.datetime = qrScanResponseDAO.getDatetime()
                qrScanResponseVO.qrId = qrScanResponseDAO.getQrId()
                qrScanResponseVO.paymentModeId = qrScanResponseDAO.getPaymentModeId()
                qrScanResponseVO.isSendReceipt = qrScanResponseDAO.isSendReceipt()
                qrScanResponseVO.amount = qrScanResponseDAO.getAmount()
                qrScanResponseVO.type = qrScanResponseDAO.getType()
                qrScanResponseVO.amountNet = qrScanResponseDAO.getAmountNet()
                qrScanResponseVO.amountDiscount = qrScanResponseDAO.getAmountDiscount()
                qrScanResponseVO.roundingAdjustment = qrScanResponseDAO.getRoundingAdjustment()
                qrScanResponseVO.isRebateContinue = qrScanResponseDAO.isRebateContinue()

                // An approval VO is built only when the server returns an approval, so the caller
                // sees a null approval when there is none. The inner null check always passes
                // because the object was just assigned.
                if (qrScanResponseDAO.getApproval() != null) {
                    qrScanResponseVO.approval = ApplicationResultVO()
                    val approvalResultVO: ApplicationResultVO? = qrScanResponseVO.approval
                    if (approvalResultVO != null) {
                        approvalResultVO.status = StatusVO()
                        val statusVO = approvalResultVO.status
                        val statusDAO: StatusDAO? = qrScanResponseDAO.getApproval().getStatus()
                        // The server's string code becomes an Int: "00" gives 0, "51" gives 51,
                        // and a missing status or code gives 0. A non-numeric code makes
                        // Integer.parseInt throw inside onSuccess, so the listener receives
                        // neither a result nor an error.
                        statusVO.setCode(
                            if (statusDAO?.getCode() != null) Integer.parseInt(statusDAO.getCode())
                            else 0
                        )
                        // The message stays null when the approval has no status, matching the
                        // default code of 0 set above.
                        statusVO.setMessage(
                            if (qrScanResponseDAO.getApproval().getStatus() != null) qrScanResponseDAO.getApproval()
                                .getStatus().getMessage()
                            else null
                        )
                        // Each field is copied straight across. Only the scan path also copies the
                        // merchant, terminal, receipt date and time, PAN and midGroupName fields
                        // into the approval.
                        approvalResultVO.transactionRequestID =
                            qrScanResponseDAO.getApproval().getTransactionRequestID()
                        approvalResultVO.traceNo = qrScanResponseDAO.getApproval().getTraceNo()
                        approvalResultVO.amountAuthorized =
                            qrScanResponseDAO.getApproval().getAmountAuthorized()
                        approvalResultVO.applicationLabel =
                            qrScanResponseDAO.getApproval().getApplicationLabel()
                        approvalResultVO.invoiceNumber =
                            qrScanResponseDAO.getApproval().getInvoiceNumber()
                        approvalResultVO.batchNo = qrScanResponseDAO.getApproval().getBatchNumber()
                        approvalResultVO.isSignRequired = qrScanResponseDAO.getApproval().isSignRequired()
                        approvalResultVO.receiptUrl = qrScanResponseDAO.getApproval().getReceiptUrl()
                        approvalResultVO.referenceNumber =
                            qrScanResponseDAO.getApproval().getReferenceNumber()
                        approvalResultVO.transactionID = qrScanResponseDAO.getApproval().getTransactionID()
                        approvalResultVO.itemDesc = qrScanResponseDAO.getApproval().getItemDesc()
                        approvalResultVO.receiptDate = qrScanResponseDAO.getApproval().getReceiptDate()
                        approvalResultVO.receiptTime = qrScanResponseDAO.getApproval().getReceiptTime()
                        approvalResultVO.terminalIdentifier = qrScanResponseDAO.getApproval().getTerminalIdentifier()
                        approvalResultVO.merchantIdentifier = qrScanResponseDAO.getApproval().getMerchantIdentifier()
                        approvalResultVO.merchantCode = qrScanResponseDAO.getApproval().getMerchantCode()
                        approvalResultVO.pan = qrScanResponseDAO.getApproval().getPan()
                        approvalResultVO.midGroupName = qrScanResponseDAO.getApproval().getMidGroupName()
                    }
                }
                // The mapped VO goes to the listener together with the service type the callback
                // reported, so a listener can tell the rebate scan apart from the normal scan.
                dispatchResult(serviceType, qrScanResponseVO, listener)
            }

            override fun onError(serviceType: ServiceType, error: ReaderException) {
                // handleError turns the reader exception into an error object and stores it in the
                // shared lastError, which is then read back with a non-null assertion.
                lastError = handleError(serviceType, error)
                when (lastError!!.errorType) {
                    ErrorType.SSErrorTypeUnknown -> {}
                    else -> {}
                }
                // The listener gets the same error object that lastError now holds, so it can be
                // read again later until another failure replaces it.
                dispatchError(serviceType, lastError!!, listener)
            }
        })
    }

    /**
     * To send QR start to payment server
     *
     * @param context [Context] for service call context
     * @param qrStartVO QR start VO
     * @param listener [ServiceListener] Service listener for callback
     */
    fun sendQRStart(context: Context, qrStartVO: QRStartVO, listener: ServiceListener) {
        // As in the other send methods, this replaces the context stored by any earlier call on
        // the singleton.
        this.context = context

        val qrStartDAO = QRStartDAO()
        // Unlike the scan request, the start request takes the user ID from the current
        // UserSession rather than from the VO, so a session user must exist before calling.
        qrStartDAO.userID = UserSession.getInstance().userId
        qrStartDAO.paymentModeId = qrStartVO.paymentModeId
        qrStartDAO.amount = qrStartVO.amount
        qrStartDAO.itemDesc = qrStartVO.itemDesc
        qrStartDAO.latitude = qrStartVO.latitude
        qrStartDAO.longitude = qrStartVO.longitude
        qrStartDAO.altitude = qrStartVO.altitude
        // The value is epoch milliseconds as a string, stamped when the request is built.
        qrStartDAO.datetime = System.currentTimeMillis().toString()
        qrStartDAO.referenceNo = qrStartVO.referenceNo
        qrStartDAO.transactionRequestID = qrStartVO.transactionRequestID
        qrStartDAO.isRebateContinue = qrStartVO.isRebateContinue
        qrStartDAO.amountNet = qrStartVO.amountNet
        // The reference number is always sent here, with no third-party check as in the scan and
        // refund paths.
        qrStartDAO.setRequirePaymentValidation(qrStartVO.isRequirePaymentValidation)

        // if instant rebate, use customer scan instant rebate
        val serviceType: ServiceType
        // isCustomerScanInstantRebate false sends to ServiceTypePaymentQRStart, and true sends to
        // ServiceTypeCustomerScanInstantRebate.
        if (qrStartVO.isCustomerScanInstantRebate) {
            serviceType = ServiceType.ServiceTypeCustomerScanInstantRebate
        } else {
            serviceType = ServiceType.ServiceTypePaymentQRStart
        }
        ServiceInvoker.invoke(
            context,
            serviceType,
            qrStartDAO,
            object : ServiceCallback {
                override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                    // The response DAO supplies the QR identifier and barcode data produced by the
                    // server, which the caller receives in a new QRStartVO.
                    val qrStartResponseDAO = responseObject as QRStartDAO
                    val qrStartResponseVO = QRStartVO()

                    qrStartResponseVO.qrId = qrStartResponseDAO.getQrId()
                    qrStartResponseVO.barcodeData = qrStartResponseDAO.getBarcodeData()
                    qrStartResponseVO.traceNo = qrStartResponseDAO.getTraceNo()
                    qrStartResponseVO.amount = qrStartResponseDAO.getAmount()
                    // The expiry, inquiry time and inquiry interval are passed to the caller
                    // unchanged, with no conversion or check here.
                    qrStartResponseVO.qrExpireTime = qrStartResponseDAO.getQrExpireTime()
                    qrStartResponseVO.qrInquiryTime = qrStartResponseDAO.getQrInquiryTime()
                    qrStartResponseVO.qrInquiryInterval = qrStartResponseDAO.getQrInquiryInterval()
                    qrStartResponseVO.datetime = qrStartResponseDAO.getDatetime()
                    qrStartResponseVO.transactionRequestID = qrStartResponseDAO.getTransactionRequestID()
                    qrStartResponseVO.isSendReceipt = qrStartResponseDAO.isSendReceipt()
                    qrStartResponseVO.amount = qrStartResponseDAO.getAmount()
                    qrStartResponseVO.type = qrStartResponseDAO.getType()
                    qrStartResponseVO.amountNet = qrStartResponseDAO.getAmountNet()
                    qrStartResponseVO.amountDiscount = qrStartResponseDAO.getAmountDiscount()
                    qrStartResponseVO.roundingAdjustment = qrStartResponseDAO.getRoundingAdjustment()
                    qrStartResponseVO.isRebateContinue = qrStartResponseDAO.isRebateContinue()

                    // Only a success reaches here, and no approval object is built for a start
                    // response.
                    dispatchResult(
                        serviceType,
                        qrStartResponseVO,
                        listener
                    )
                }

                override fun onError(serviceType: ServiceType, error: ReaderException) {
                    // The same error path as the other methods: the converted error is stored in
                    // lastError and then passed to the listener.
                    lastError = handleError(serviceType, error)
                    when (lastError!!.errorType) {
                        ErrorType.SSErrorTypeUnknown -> {}
                        else -> {}
                    }
                    dispatchError(serviceType, lastError!!, listener)
                }
            })
    }

    /**
     * To send QR inquiry to payment server
     *
     * @param context [Context] for service call context
     * @param qrInquiryVO QR Inquiry VO
     * @param listener [ServiceListener] Service listener for callback
     */
    fun sendQRInquiry(context: Context, qrInquiryVO: QRInquiryVO, listener: ServiceListener) {
        // The inquiry copies the trace number, both transaction IDs, the QR ID and the currency
        // from the caller so the server can match an earlier request.
        this.context = context

        val qrInquiryDAO = QRInquiryDAO()
        // The user ID comes from the current UserSession, as in the start and refund requests.
        qrInquiryDAO.userID = UserSession.getInstance().userId
        qrInquiryDAO.traceNo = qrInquiryVO.traceNo
        qrInquiryDAO.transactionID = qrInquiryVO.transactionID
        qrInquiryDAO.transactionRequestID = qrInquiryVO.transactionRequestID
        qrInquiryDAO.qrId = qrInquiryVO.qrId
        qrInquiryDAO.currencyCode = qrInquiryVO.currencyCode
        qrInquiryDAO.datetime = System.currentTimeMillis().toString()
        // The inquiry type and payment mode come from the caller unchanged. This request always
        // sends paymentModeId, whereas the pre-inquiry request does not.
        qrInquiryDAO.inquiryType = qrInquiryVO.inquiryType
        qrInquiryDAO.referenceNo = qrInquiryVO.referenceNo
        qrInquiryDAO.paymentModeId = qrInquiryVO.paymentModeId

        // The service type is fixed to ServiceTypePaymentQRInquiry, with no flag to choose
        // another.
        ServiceInvoker.invoke(
            context,
            ServiceType.ServiceTypePaymentQRInquiry,
            qrInquiryDAO,
            object : ServiceCallback {
                override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                    // The transactionID is copied as-is, with no fallback to the request ID as in
                    // the scan and pre-inquiry paths, so it can reach the caller as null.
                    val qrInquiryResponseDAO = responseObject as QRInquiryDAO
                    val qrInquiryResponseVO = QRInquiryVO()
                    qrInquiryResponseVO.transactionID = qrInquiryResponseDAO.getTransactionID()
                    qrInquiryResponseVO.transactionRequestID = qrInquiryResponseDAO.getTransactionRequestID()
                    qrInquiryResponseVO.datetime = qrInquiryResponseDAO.getDatetime()
                    qrInquiryResponseVO.qrId = qrInquiryResponseDAO.getQrId()
                    qrInquiryResponseVO.paymentModeId = qrInquiryResponseDAO.getPaymentModeId()
                    // A TransactionDetailVO is always built, even when the response has no detail,
                    // since its constructor is called on whatever getTransactionDetail returns.
                    qrInquiryResponseVO.transactionDetail =
                        TransactionDetailVO(
                            qrInquiryResponseDAO.getTransactionDetail()
                        )
                    // The display ID of the transaction detail is set to the response's
                    // transactionID, which here can be null.
                    if (qrInquiryResponseVO.transactionDetail != null) {
                        qrInquiryResponseVO.transactionDetail?.transactionDisplayID = qrInquiryResponseVO.transactionID
                    }
                    // rppId is mapped only in the inquiry and refund responses.
                    qrInquiryResponseVO.rppId = qrInquiryResponseDAO.getRppId()
                    qrInquiryResponseVO.isSendReceipt = qrInquiryResponseDAO.isSendReceipt()
                    // The approval is mapped only when present. The status code follows the same
                    // rule as in the scan path, so a missing code becomes 0.
                    if (qrInquiryResponseDAO.getApproval() != null) {
                        qrInquiryResponseVO.approval = ApplicationResultVO()
                        val approvalResultVO: ApplicationResultVO? = qrInquiryResponseVO.approval
                        if (approvalResultVO != null) {
                            approvalResultVO.status = StatusVO()
                            val statusVO = approvalResultVO.status
                            val statusDAO: StatusDAO? = qrInquiryResponseDAO.getApproval().getStatus()
                            // For example, a status code of "00" gives 0. A non-numeric code
                            // throws from Integer.parseInt before dispatchResult is called.
                            statusVO.setCode(
                                if (statusDAO?.getCode() != null) Integer.parseInt(statusDAO.getCode())
                                else 0
                            )
                            statusVO.setMessage(
                                if (qrInquiryResponseDAO.getApproval()!!.getStatus() != null) qrInquiryResponseDAO.getApproval()!!
                                    .getStatus()!!.getMessage()
                                else null
                            )
                            approvalResultVO.transactionRequestID =
                                qrInquiryResponseDAO.getApproval()!!.getTransactionRequestID()
                            approvalResultVO.transactionID = qrInquiryResponseDAO.getApproval()!!.getTransactionID()
                            approvalResultVO.traceNo = qrInquiryResponseDAO.getApproval()!!.getTraceNo()
                            approvalResultVO.amountAuthorized =
                                qrInquiryResponseDAO.getApproval()!!.getAmountAuthorized()
                            approvalResultVO.applicationLabel =
                                qrInquiryResponseDAO.getApproval()!!.getApplicationLabel()
                            approvalResultVO.invoiceNumber =
                                qrInquiryResponseDAO.getApproval()!!.getInvoiceNumber()
                            // The inquiry stores the approval's reference number in referenceNo,
                            // while the scan path stores it in referenceNumber. Callers must read
                            // the field that matches the service.
                            approvalResultVO.referenceNo = qrInquiryResponseDAO.getApproval()!!.getReferenceNumber()
                            approvalResultVO.batchNo = qrInquiryResponseDAO.getApproval()!!.getBatchNumber()
                            approvalResultVO.isSignRequired =
                                qrInquiryResponseDAO.getApproval()!!.isSignRequired()
                            approvalResultVO.receiptUrl = qrInquiryResponseDAO.getApproval()!!.getReceiptUrl()
                        }
                    }
                    // The listener receives the mapped inquiry result under
                    // ServiceTypePaymentQRInquiry.
                    dispatchResult(serviceType, qrInquiryResponseVO, listener)
                }

                override fun onError(serviceType: ServiceType, error: ReaderException) {
                    // As in the other paths, lastError is overwritten with the converted error
                    // before it is dispatched.
                    lastError = handleError(serviceType, error)
                    when (lastError!!.errorType) {
                        ErrorType.SSErrorTypeUnknown -> {}
                        else -> {}
                    }
                    dispatchError(serviceType, lastError!!, listener)
                }
            })
    }

    /**
     * To send QR pre-inquiry to payment server
     *
     * @param context [Context] for service call context
     * @param qrInquiryVO QR Pre Inquiry VO
     * @param listener [ServiceListener] Service listener for callback
     */
    fun sendQRPreInquiry(context: Context, qrInquiryVO: QRInquiryVO, listener: ServiceListener) {

        // The pre-inquiry request sends the same identifiers as the inquiry except paymentModeId,
        // which is left at the DAO default.
        this.context = context
        val preQrInquiryDAO = QRInquiryDAO()
        preQrInquiryDAO.userID = UserSession.getInstance().userId
        preQrInquiryDAO.traceNo = qrInquiryVO.traceNo
        preQrInquiryDAO.transactionID = qrInquiryVO.transactionID
        preQrInquiryDAO.qrId = qrInquiryVO.qrId
        preQrInquiryDAO.currencyCode = qrInquiryVO.currencyCode
        // The timestamp is the current epoch milliseconds as a string, taken at the moment the
        // request is built.
        preQrInquiryDAO.datetime = System.currentTimeMillis().toString()
        preQrInquiryDAO.inquiryType = qrInquiryVO.inquiryType
        preQrInquiryDAO.transactionRequestID = qrInquiryVO.transactionRequestID
        preQrInquiryDAO.referenceNo = qrInquiryVO.referenceNo

        // The pre-inquiry uses ServiceTypePaymentQRPreInquiry, but its request and response share
        // the QRInquiryDAO and QRInquiryVO types with the inquiry.
        ServiceInvoker.invoke(
            context,
            ServiceType.ServiceTypePaymentQRPreInquiry,
            preQrInquiryDAO,
            object : ServiceCallback {
                override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                    val qrPreInquiryResponseDAO = responseObject as QRInquiryDAO
                    val qrPreInquiryResponseVO = QRInquiryVO()
                    // This is the same fallback as in the scan path: a null transaction ID is
                    // replaced by the request ID. For example, a null ID with a request ID of
                    // "TR9" gives "TR9".
                    qrPreInquiryResponseVO.transactionID =
                        if (qrPreInquiryResponseDAO.getTransactionID() == null) qrPreInquiryResponseDAO.getTransactionRequestID()
                        else qrPreInquiryResponseDAO.getTransactionID()
                    qrPreInquiryResponseVO.transactionRequestID =
                        qrPreInquiryResponseDAO.getTransactionRequestID()
                    qrPreInquiryResponseVO.datetime = qrPreInquiryResponseDAO.getDatetime()
                    qrPreInquiryResponseVO.qrId = qrPreInquiryResponseDAO.getQrId()
                    qrPreInquiryResponseVO.paymentModeId = qrPreInquiryResponseDAO.getPaymentModeId()
                    // The detail's display ID below is set from the value chosen above, so it
                    // holds the request ID whenever the server returned no transaction ID.
                    qrPreInquiryResponseVO.transactionDetail =
                        TransactionDetailVO(qrPreInquiryResponseDAO.getTransactionDetail())
                    if (qrPreInquiryResponseVO.transactionDetail != null) {
                        qrPreInquiryResponseVO.transactionDetail?.transactionDisplayID = qrPreInquiryResponseVO.transactionID
                    }
                    qrPreInquiryResponseVO.isSendReceipt = qrPreInquiryResponseDAO.isSendReceipt()
                    // When an approval is present, a missing status or code still yields code 0
                    // and a null message.
                    if (qrPreInquiryResponseDAO.getApproval() != null) {
                        qrPreInquiryResponseVO.approval = ApplicationResultVO()
                        val approvalResultVO: ApplicationResultVO? =
                            qrPreInquiryResponseVO.approval
                        if (approvalResultVO != null) {
                            approvalResultVO.status = StatusVO()
                            val statusVO = approvalResultVO.status
                            val statusDAO: StatusDAO? = qrPreInquiryResponseDAO.getApproval().getStatus()
                            statusVO.setCode(
                                if (statusDAO?.getCode() != null) Integer.parseInt(statusDAO.getCode())
                                else 0
                            )
                            statusVO.setMessage(
                                if (qrPreInquiryResponseDAO.getApproval().getStatus() != null) qrPreInquiryResponseDAO.getApproval()
                                    .getStatus().getMessage()
                                else null
                            )
                            approvalResultVO.transactionRequestID =
                                qrPreInquiryResponseDAO.getApproval().getTransactionRequestID()
                            approvalResultVO.traceNo = qrPreInquiryResponseDAO.getApproval().getTraceNo()
                            approvalResultVO.amountAuthorized =
                                qrPreInquiryResponseDAO.getApproval().getAmountAuthorized()
                            approvalResultVO.applicationLabel =
                                qrPreInquiryResponseDAO.getApproval().getApplicationLabel()
                            approvalResultVO.invoiceNumber =
                                qrPreInquiryResponseDAO.getApproval().getInvoiceNumber()
                            approvalResultVO.batchNo = qrPreInquiryResponseDAO.getApproval().getBatchNumber()
                            approvalResultVO.isSignRequired = qrPreInquiryResponseDAO.getApproval().isSignRequired()
                            approvalResultVO.receiptUrl = qrPreInquiryResponseDAO.getApproval().getReceiptUrl()
                            // The reference number goes into referenceNo, as in the inquiry path.
                            approvalResultVO.referenceNo = qrPreInquiryResponseDAO.getApproval().getReferenceNumber()
                            approvalResultVO.transactionID = qrPreInquiryResponseDAO.getApproval().getTransactionID()
                            // Among the approval mappings in this class, only the pre-inquiry
                            // copies receiptNumber.
                            approvalResultVO.receiptNumber = qrPreInquiryResponseDAO.getApproval().getReceiptNumber()
                        }
                    }
                    // The result reaches the listener under the pre-inquiry service type, which
                    // lets the listener tell it apart from a full inquiry that uses the same VO
                    // type.
                    dispatchResult(serviceType, qrPreInquiryResponseVO, listener)
                }

                override fun onError(serviceType: ServiceType, error: ReaderException) {
                    lastError = handleError(serviceType, error)
                    when (lastError!!.errorType) {
                        ErrorType.SSErrorTypeUnknown -> {}
                        else -> {}
                    }
                    dispatchError(serviceType, lastError!!, listener)
                }
            })
    }

    /**
     * To send QR refund to payment server
     *
     * @param context [Context] for service call context
     * @param qrRefundVO QR refund VO
     * @param listener [ServiceListener] Service listener for callback
     */
    fun sendQRRefund(context: Context, qrRefundVO: QRRefundVO, listener: ServiceListener) {
        // The context is stored on the singleton before the request is built, as in every other
        // send method.
        this.context = context

        val qrRefundDAO = QRRefundDAO()
        qrRefundDAO.userID = UserSession.getInstance().userId
        qrRefundDAO.amount = qrRefundVO.amount
        qrRefundDAO.transactionID = qrRefundVO.transactionID
        qrRefundDAO.qrId = qrRefundVO.qrId
        qrRefundDAO.currencyCode = qrRefundVO.currencyCode
        // Both this timestamp and refundTrxID below call System.currentTimeMillis separately, so
        // the two can differ by a millisecond or more.
        qrRefundDAO.datetime = System.currentTimeMillis().toString()
        qrRefundDAO.latitude = qrRefundVO.latitude
        qrRefundDAO.longitude = qrRefundVO.longitude
        qrRefundDAO.altitude = qrRefundVO.altitude
        qrRefundDAO.paymentModeId = qrRefundVO.paymentModeId
        // The refund's own ID is generated on the device from the clock, for example
        // "1700000000123", rather than taken from the VO. Two refunds built in the same
        // millisecond would get the same value.
        qrRefundDAO.refundTrxID = System.currentTimeMillis().toString()
        // As in the scan request, the caller's reference number is sent only when the session
        // holds a third-party request.
        if (SessionState.getInstance().thirdPartyRequest != null) {
            qrRefundDAO.referenceNo = qrRefundVO.referenceNo
        }

        // The service type is fixed to ServiceTypePaymentQRRefund.
        ServiceInvoker.invoke(
            context,
            ServiceType.ServiceTypePaymentQRRefund,
            qrRefundDAO,
            object : ServiceCallback {
                override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                    // A response of any type other than QRRefundDAO throws ClassCastException
                    // here, before any listener call.
                    val qrRefundResponseDAO = responseObject as QRRefundDAO
                    val qrRefundResponseVO = QRRefundVO()
                    qrRefundResponseVO.transactionID = qrRefundResponseDAO.getTransactionID()
                    qrRefundResponseVO.transactionRequestID = qrRefundResponseDAO.getTransactionRequestID()
                    qrRefundResponseVO.datetime = qrRefundResponseDAO.getDatetime()
                    qrRefundResponseVO.qrId = qrRefundResponseDAO.getQrId()
                    // The detail object is always built, but unlike the inquiry paths its display
                    // ID is not set here.
                    qrRefundResponseVO.transactionDetail =
                        TransactionDetailVO(qrRefundResponseDAO.getTransactionDetail())
                    // The refund ID is read back from the server's response, so the caller sees
                    // the server's value, not necessarily the one generated above.
                    qrRefundResponseVO.refundTrxID = qrRefundResponseDAO.getRefundTrxID()
                    qrRefundResponseVO.rppId = qrRefundResponseDAO.getRppId()
                    if (qrRefundResponseDAO.getApproval() != null) {
                        qrRefundResponseVO.approval = ApplicationResultVO()
                        val approvalResultVO: ApplicationResultVO? =
                            qrRefundResponseVO.approval
                        if (approvalResultVO != null) {
                            approvalResultVO.status = StatusVO()
                            val statusVO = approvalResultVO.status
                            // This uses the same status rule as elsewhere: a null status or code
                            // gives 0, and otherwise the code string is parsed as an Int.
                            val statusDAO: StatusDAO? = qrRefundResponseDAO.getApproval()!!
                                .getStatus()
                            statusVO.setCode(
                                if (statusDAO?.getCode() != null) Integer.parseInt(statusDAO.getCode())
                                else 0
                            )
                            statusVO.setMessage(
                                if (qrRefundResponseDAO.getApproval()!!.getStatus() != null) qrRefundResponseDAO.getApproval()!!
                                    .getStatus()!!.getMessage()
                                else null
                            )
                            approvalResultVO.transactionRequestID =
                                qrRefundResponseDAO.getApproval()!!.getTransactionRequestID()
                            approvalResultVO.transactionID = qrRefundResponseDAO.getApproval()!!.getTransactionID()
                            approvalResultVO.amountAuthorized =
                                qrRefundResponseDAO.getApproval()!!.getAmountAuthorized()
                            // Only the refund approval copies both amount and amountAuthorized.
                            approvalResultVO.amount = qrRefundResponseDAO.getApproval()!!.getAmount()
                            approvalResultVO.applicationLabel =
                                qrRefundResponseDAO.getApproval()!!.getApplicationLabel()
                            approvalResultVO.invoiceNumber =
                                qrRefundResponseDAO.getApproval()!!.getInvoiceNumber()
                            approvalResultVO.batchNo = qrRefundResponseDAO.getApproval()!!.getBatchNumber()
                            // The authorization code lands in authResponseCode. This is the only
                            // mapping in the class that sets it.
                            approvalResultVO.authResponseCode =
                                qrRefundResponseDAO.getApproval()!!.getAuthCode()
                            // In a refund approval, referenceNo is taken from the response's QR ID
                            // rather than from the approval's reference number.
                            approvalResultVO.referenceNo = qrRefundResponseDAO.getQrId()
                        }
                    }
                    // The listener receives the refund result under ServiceTypePaymentQRRefund.
                    // The approval is null when the server returned none.
                    dispatchResult(serviceType, qrRefundResponseVO, listener)
                }

                override fun onError(serviceType: ServiceType, error: ReaderException) {
                    lastError = handleError(serviceType, error)
                    when (lastError!!.errorType) {
                        ErrorType.SSErrorTypeUnknown -> {}
                        else -> {}
                    }
                    // This hands the listener the same error object now stored in lastError.
                    dispatchError(serviceType, lastError!!, listener)
                }
            }
        )
    }

    /**
     * All access to the instance goes through these two functions, so the class holds one shared
     * context and lastError for every caller.
     */
    companion object {
        private var instance: QrPaymentManager? = null
        /**
         * Creation and the read-back happen under one lock on the class object, so two threads
         * that call this together get the same instance.
         */
        fun getInstance(): QrPaymentManager {
            synchronized(QrPaymentManager::class.java) {
                if (instance == null) {
                    // The constructor runs first, and its init assertion sees instance still null.
                    // The new object is stored only afterwards.
                    setInstance(QrPaymentManager())
                }
                // Once the null check above has passed or the instance has just been set, this
                // non-null assertion cannot fail inside the lock.
                return instance!!
            }
        }

        /**
         * This is the only writer of instance, and it is reached only from getInstance while the
         * lock is held.
         */
        private fun setInstance(inst: QrPaymentManager?) {
            instance = inst
        }
    }
}
