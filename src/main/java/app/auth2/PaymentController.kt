/*
 * Runs card payment flows against a payment core through ServiceInvoker. Each request method
 * copies the caller's VO into a request DAO, records the context and the listener, and invokes a
 * service type with this object as the callback. Replies come back through onSuccess, which stores
 * the reply's type in serviceType2, converts the reply DAO in buildResponseVO and hands the VO to
 * the current listener on the main thread, while onError does the same for failures. Mid-flow
 * prompts arrive through the PaymentUiListener overrides, which turn DAOs into VOs for the
 * listener, and the select and submit methods send the user's answers back. Transaction-status
 * queries use their own callbacks and answer a separate ServiceListener.
 */
package app.auth2

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.config2.UserSession
import app.application.ApplicationEntry
import app.navigation.ThirdPartyIntegrationManager
import app.service.PaymentUiListener
import app.service.ServiceCallback
import app.service.ServiceInvoker
import app.setup.AppInitializer
import util.DisplayUtils
import error.ReaderException
import java.util.Locale
import model.EncodeRequest
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileMPOSCore.service.dao.AppTerminalDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.UploadSignatureDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.ApplicationIDDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.ConfirmPaymentDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.EppPackageDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.EppTierDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.InstantRebateDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.MCCSAccountDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.PaymentDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.PaymentMagStripeDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.QuickChipCompletionDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.RecurringPaymentDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.RefundDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.RewardPointTransactionDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.emv.PinVerificationDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.TransactionDetailDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.TransactionStatusDAO
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum
import my.com.elnefen.mpos.model.vo.ApplicationResultVO
import my.com.elnefen.mpos.model.vo.ApplicationTerminalVO
import my.com.elnefen.mpos.model.vo.ConfirmPaymentVO
import my.com.elnefen.mpos.model.vo.EppPackageVO
import my.com.elnefen.mpos.model.vo.EppTierVO
import my.com.elnefen.mpos.model.vo.InstantRebateVO
import my.com.elnefen.mpos.model.vo.MCCSAccountVO
import my.com.elnefen.mpos.model.vo.PaymentMagStripeVO
import my.com.elnefen.mpos.model.vo.PaymentVO
import my.com.elnefen.mpos.model.vo.QuickChipCompletionVO
import my.com.elnefen.mpos.model.vo.RewardPointTransactionVO
import my.com.elnefen.mpos.model.vo.StatusVO
import my.com.elnefen.mpos.model.vo.TransactionDetailVO
import my.com.elnefen.mpos.model.vo.TransactionStatusVO
import my.com.elnefen.mpos.model.vo.UploadSignatureVO
import org.junit.Assert

/**
 * A single object that is both the caller-facing API and the callback for every payment service it
 * invokes. Because listener, serviceType2 and the companion fields are shared, starting a new
 * request replaces the listener that any flow still running would report to.
 */
class PaymentController : ServiceErrorHandler(), PaymentUiListener, ServiceCallback {
    /**
     * This is overwritten by every response routed through onSuccess. It reflects the last
     * response, not the last request.
     */
    var serviceType2: ServiceType? = ServiceType.ServiceTypeUnknown
    /**
     * Replaced by each request method that takes a ServiceCallbacks.
     * checkFailedPaymentInBackground and the select and submit methods leave it as it is, so their
     * replies and follow-up prompts reach whichever listener the last request set. While it is
     * null, every listener?. call here does nothing.
     */
    var listener: ServiceCallbacks? = null
    
    companion object {
        /**
         * Created lazily by getInstance. Being private to the companion, it is never cleared by
         * any code, so the one controller and its fields last as long as the process.
         */
        private var instance: PaymentController? = null
        /**
         * Overwritten by every convertTransactionDetail call that gets a non-null DAO, even with
         * an empty ApplicationTerminalVO when the detail has no application. It lives in the
         * companion, so all callers see the last conversion.
         */
        private var applicationTerminal: ApplicationTerminalVO? = null
        /**
         * Locking on the class object makes the null check and the creation one step, so two
         * threads calling at once still get one instance.
         */
        fun getInstance(): PaymentController {
            synchronized(PaymentController::class.java) {
                if (instance == null) {
                    instance = PaymentController()
                }
                return instance!!
            }
        }
    }
    
    init {
        // The check runs before getInstance assigns instance, so the first construction through
        // getInstance passes. A later direct PaymentController() call finds instance set and
        // raises JUnit's AssertionError.
        Assert.assertTrue("Duplication of singleton instance", instance == null)
    }

    /**
     * Delegates entirely to ServiceInvoker. The listener, serviceType2 and companion fields kept
     * here are left untouched.
     */
    fun reset() {
        ServiceInvoker.reset()
    }

    fun cancelPayment(context: Context, listener: ServiceCallbacks) {
        this.context = context
        this.listener = listener
        // A bare Any() is sent because cancelling takes no data. A reply typed
        // ServiceTypeCancelPayment has no branch in buildResponseVO, so the listener receives a
        // plain Any().
        ServiceInvoker.invoke(context, ServiceType.ServiceTypeCancelPayment, Any(), this)
    }

    /**
     * Looks up a transaction by its request ID and reports to serviceListener instead of the
     * shared listener, so a running payment flow keeps its listener and serviceType2. Results are
     * passed on directly, without the main-thread hop that onSuccess applies.
     */
    fun queryTransactionStatusById(
        context: Context,
        transactionStatusVO: TransactionStatusVO,
        serviceListener: ServiceListener
    ) {
        this.context = context
        val dao = TransactionStatusDAO()
        dao.setTransactionRequestID(transactionStatusVO.transactionRequestID)
        // The reference number is added only while SessionState holds a third-party request.
        // Otherwise the lookup goes by request ID alone.
        if (SessionState.getInstance().thirdPartyRequest != null) {
            dao.setReferenceNo(transactionStatusVO.referenceNo)
        }
        // This anonymous callback replaces this controller for the lookup, so onSuccess,
        // buildResponseVO and the shared listener are never involved.
        ServiceInvoker.invoke(context, ServiceType.ServiceTypeGetTransactionStatusByID, dao, object : ServiceCallback {
            override fun onError(t: ServiceType, e: ReaderException) {
                // The handled error is stored in the shared lastError before it is reported. The
                // !! requires handleError to return a non-null value.
                lastError = handleError(t, e)
                serviceListener.onServiceError(t, lastError!!)
            }

            override fun onSuccess(t: ServiceType, responseObj: Any) {
                val vo = TransactionStatusVO()
                // A hard cast: a reply of any other class throws ClassCastException inside the
                // callback, and serviceListener is then never told.
                val dao = responseObj as TransactionStatusDAO
                val transactionDetailDAO = dao.getTransactionDetail()
                val transactionDetailVO = TransactionDetailVO()
                // When the reply has no detail, the listener still receives a TransactionStatusVO,
                // with transactionDetail left unset.
                if (transactionDetailDAO != null) {
                    val request = SessionState.getInstance().thirdPartyRequest
                    // The mapping depends on why the lookup was made. A third-party status request
                    // gets identifiers and card fields. A third-party void goes through
                    // convertTransactionDetail. An in-app lookup gets amounts, batch and receipt
                    // fields. Any other third-party action type leaves transactionDetailVO empty.
                    if (request != null) {
                        var request = SessionState.getInstance().thirdPartyRequest
                        if (request?.getActionType() == ThirdPartyEnum.ActionType.ActionTypeGetTransactionStatus) {
                            transactionDetailVO.referenceNo = transactionDetailDAO.getReferenceNo()
                            transactionDetailVO.approvalCode = transactionDetailDAO.getApprovalCode()
                            transactionDetailVO.traceNo = transactionDetailDAO.getTraceNo()
                            transactionDetailVO.cardHolderName = transactionDetailDAO.getCardHolderName()
                            val cardType = transactionDetailDAO.getCardType()
                            // A null or empty card type becomes 0; otherwise toInt parses it, so
                            // "2" gives 2. A non-numeric string throws NumberFormatException.
                            transactionDetailVO.cardType = if (cardType != null && cardType.length > 0) cardType.toInt() else 0
                            transactionDetailVO.transactionID = transactionDetailDAO.getTransactionID()
                            transactionDetailVO.transactionStatus = transactionDetailDAO.getTransactionStatus()
                            transactionDetailVO.maskedPAN = transactionDetailDAO.getMaskedPAN()
                        }
                        else if (request?.getActionType() == ThirdPartyEnum.ActionType.ActionTypeVoidPayment) {
                            // The returned VO is not kept. What the call leaves behind is the full
                            // detail in SessionState.transactionDetail and a replaced companion
                            // applicationTerminal, while the VO sent below carries the still-empty
                            // transactionDetailVO.
                            convertTransactionDetail(transactionDetailDAO)
                        }
                    }
                    else {
                        transactionDetailVO.amountAuthorized = transactionDetailDAO.getAmountAuthorized()
                        transactionDetailVO.amountTip = transactionDetailDAO.getAmountTip()
                        transactionDetailVO.amountSurcharge = transactionDetailDAO.getAmountSurcharge()
                        transactionDetailVO.amountCashOutFee = transactionDetailDAO.getAmountCashOutFee()
                        transactionDetailVO.amountCashOut = transactionDetailDAO.getAmountCashOut()
                        transactionDetailVO.batchNo = transactionDetailDAO.getBatchNo()
                        transactionDetailVO.approvalCode = transactionDetailDAO.getApprovalCode()
                        transactionDetailVO.applicationLabel = transactionDetailDAO.getApplicationLabel()
                        val cardType = transactionDetailDAO.getCardType()
                        transactionDetailVO.cardType = if (cardType != null && cardType.length > 0) cardType.toInt() else 0
                        transactionDetailVO.maskedPAN = transactionDetailDAO.getMaskedPAN()
                        transactionDetailVO.transactionStatus = transactionDetailDAO.getTransactionStatus()
                        transactionDetailVO.isTransactionSuccessful = transactionDetailDAO.isTransactionSuccessful()
                        transactionDetailVO.invoiceNumber = transactionDetailDAO.getInvoiceNumber()
                        transactionDetailVO.transactionID = transactionDetailDAO.getTransactionID()
                        transactionDetailVO.receiptUrl = transactionDetailDAO.getReceiptUrl()
                    }
                    vo.transactionDetail = transactionDetailVO
                }
                serviceListener.onServiceResult(t, vo)
            }
        })
    }


    /**
     * Looks up a transaction by reference number alone, with no branching on third-party state. A
     * found detail is always mapped through convertTransactionDetail, which also updates
     * SessionState and the companion applicationTerminal.
     */
    fun queryTransactionStatus(
        context: Context,
        transactionStatusVO: TransactionStatusVO,
        serviceListener: ServiceListener
    ) {
        this.context = context
        val dao = TransactionStatusDAO()
        dao.setReferenceNo(transactionStatusVO.referenceNo)
        // Lower-cases the session user ID with the device's default locale and writes it onto the
        // caller's VO. A null user ID leaves userID null.
        transactionStatusVO.userID = UserSession.getInstance().getUserId()?.lowercase(Locale.getDefault())
        // Like the lookup by ID, this answers through its own callback and serviceListener, with
        // no main-thread hop.
        ServiceInvoker.invoke(context, ServiceType.ServiceTypeGetTransactionStatus, dao, object : ServiceCallback {
            override fun onError(t: ServiceType, error: ReaderException) {
                lastError = handleError(t, error)
                serviceListener.onServiceError(t, lastError!!)
            }

            override fun onSuccess(t: ServiceType, responseObj: Any) {
                val vo = TransactionStatusVO()
                // A safe cast: a reply of another class gives a null dao, and the listener
                // receives a TransactionStatusVO with no transactionDetail instead of an
                // exception.
                val dao = responseObj as? TransactionStatusDAO
                val transactionDetailDAO = dao?.getTransactionDetail()
                val transactionDetailVO = TransactionDetailVO()
                if (transactionDetailDAO != null) {
                    transactionDetailVO.referenceNo = transactionDetailDAO.getReferenceNo()
                    transactionDetailVO.approvalCode = transactionDetailDAO.getApprovalCode()
                    transactionDetailVO.traceNo = transactionDetailDAO.getTraceNo()
                    transactionDetailVO.cardHolderName = transactionDetailDAO.getCardHolderName()
                    val cardType = transactionDetailDAO.getCardType()
                    transactionDetailVO.cardType = if (cardType != null && cardType.length > 0) cardType.toInt() else 0
                    transactionDetailVO.transactionID = transactionDetailDAO.getTransactionID()
                    transactionDetailVO.transactionStatus = transactionDetailDAO.getTransactionStatus()
                    transactionDetailVO.maskedPAN = transactionDetailDAO.getMaskedPAN()
                    transactionDetailVO.maxRefundAllowed = transactionDetailDAO.getMaxRefundAllowed()
                    transactionDetailVO.receiptUrl = transactionDetailVO.receiptUrl
                    // The detail sent to the listener is the object built by
                    // convertTransactionDetail, which is the same instance stored in
                    // SessionState.transactionDetail. A change to one is therefore seen through
                    // the other.
                    vo.transactionDetail = convertTransactionDetail(transactionDetailDAO)
                }
                serviceListener.onServiceResult(t, vo)
            }
        })
    }

    /**
     * Sends the transaction request ID together with the description, images, signatures,
     * location, refund flag and receipt URL. The auth token and its mandatory flag are added only
     * when ThirdPartyIntegrationManager reports a request.
     */
    fun confirmPayment(context: Context, confirmPaymentVO: ConfirmPaymentVO, listener: ServiceCallbacks) {
        this.context = context
        this.listener = listener
        val confirmPaymentDAO = ConfirmPaymentDAO()
        confirmPaymentDAO.setTransactionRequestID(confirmPaymentVO.transactionRequestID)
        confirmPaymentDAO.setItemDesc(confirmPaymentVO.itemDesc)
        confirmPaymentDAO.setItemImage(confirmPaymentVO.itemImage)
        confirmPaymentDAO.setSignatureImage(confirmPaymentVO.signatureImage)
        confirmPaymentDAO.setRecurringSignatureImage(confirmPaymentVO.recurringSignatureImage)
        confirmPaymentDAO.setLatitude(confirmPaymentVO.latitude)
        confirmPaymentDAO.setLongitude(confirmPaymentVO.longitude)
        confirmPaymentDAO.setAltitude(confirmPaymentVO.altitude)
        confirmPaymentDAO.setRefund(confirmPaymentVO.isRefund)
        confirmPaymentDAO.setReceiptURL(confirmPaymentVO.receiptUrl)
        if (ThirdPartyIntegrationManager.hasRequest()) {
            confirmPaymentDAO.setAuthToken(confirmPaymentVO.authToken)
            confirmPaymentDAO.setAuthTokenMandatory(confirmPaymentVO.isAuthTokenMandatory)
        }
        // The response comes back through onSuccess and is mapped by the ConfirmPayment
        // branch of buildResponseVO.
        ServiceInvoker.invoke(context, ServiceType.ServiceTypeConfirmPayment, confirmPaymentDAO, this)
    }

    /**
     * Starts a contactless payment read on the device itself. Unlike startPayment, it also sends
     * the quick-chip flag, the EPP package and selected term, the admin user ID and, for
     * restricted one-time card payments, the payment-validation flag. Configuration picks the
     * service type, and that choice also changes where buildResponseVO reads the transaction
     * request ID from.
     */
    fun triggerContactlessPayment(context: Context, paymentVO: PaymentVO, listener: ServiceCallbacks) {
        this.context = context
        this.listener = listener
        val paymentDAO = PaymentDAO()
        paymentDAO.setAmount(paymentVO.amount)
        paymentDAO.setLatitude(paymentVO.latitude)
        paymentDAO.setLongitude(paymentVO.longitude)
        paymentDAO.setAltitude(paymentVO.altitude)
        paymentDAO.setItemDesc(paymentVO.itemDesc)
        paymentDAO.setRefund(paymentVO.isRefund)
        paymentDAO.setCountryCode(paymentVO.countryCode)
        paymentDAO.setCurrencyCode(paymentVO.currencyCode)
        paymentDAO.setQuickChip(paymentVO.isQuickChip)
        paymentDAO.setOriginalTransactionId(paymentVO.originalTransactionID)
        paymentDAO.setAmountPurchase(paymentVO.amountPurchase)
        paymentDAO.setAmountTip(paymentVO.amountTip)
        paymentDAO.setAmountSurcharge(paymentVO.amountSurcharge)
        paymentDAO.setAmountCashOut(paymentVO.amountCashOut)
        // The reference number depends on SessionState's third-party request, while the token
        // block below asks ThirdPartyIntegrationManager. The two checks come from different
        // sources and need not agree.
        if (SessionState.getInstance().thirdPartyRequest != null) {
            paymentDAO.setReferenceNo(paymentVO.referenceNo)
        }
        val paymentMode = SessionState.getInstance().paymentSession?.paymentModeType
        // Validation is requested only when all of these hold: the session's mode is a one-time
        // card payment, the user session is open, the coupon code is null or empty, and the user
        // is restricted. For example, an open restricted session in one-time card mode with coupon
        // code "" sets the flag.
        if (paymentMode == PaymentModeType.PaymentModeTypeCardOneTimePayment &&
            UserSession.getInstance().isOpenSession) {
            val couponVO = SessionState.getInstance().braneliaCoupon
            val couponCode = couponVO?.couponCode
            if (couponCode.isNullOrEmpty() && UserSession.getInstance().isRestricted) {
                // The !! requires requirePaymentValidation to be non-null whenever the conditions
                // above hold. Otherwise a NullPointerException is thrown before any service call.
                paymentDAO.setRequirePaymentValidation(paymentVO.requirePaymentValidation!!)
            }
        }
        val recurringVO = paymentVO.recurringPaymentVO
        // The recurring setup is attached only when the caller supplied one. Its four fields are
        // copied one to one.
        if (recurringVO != null) {
            val recurringDAO = RecurringPaymentDAO()
            recurringDAO.setDuration(recurringVO.duration)
            recurringDAO.setFrequency(recurringVO.frequency)
            recurringDAO.setRecurringMid(recurringVO.recurringMid)
            recurringDAO.setReferenceId(recurringVO.referenceId)
            paymentDAO.setRecurringPaymentDAO(recurringDAO)
        }
        val eppPackage = paymentVO.eppPackage
        if (eppPackage != null) {
            val eppPackageDAO = EppPackageDAO()
            val eppTierLst = ArrayList<EppTierDAO>()
            // The loop variable is a tier, not an index. Every tier of the package is copied with
            // all six fields.
            for (index in eppPackage.eppTierList) {
                val eppTierDAO = EppTierDAO()
                eppTierDAO.setPlanCode(index.planCode)
                eppTierDAO.setCUF(index.CUF)
                eppTierDAO.setInstallAmount(index.installAmount)
                eppTierDAO.setTerm(index.term)
                eppTierDAO.setInterest(index.interest)
                eppTierDAO.setFirstAmount(index.firstAmount)
                eppTierLst.add(eppTierDAO)
            }
            eppPackageDAO.setEppTierList(eppTierLst)
            paymentDAO.setEppPackage(eppPackageDAO)
            // The first tier's term becomes the selected term, so a package with an empty tier
            // list throws IndexOutOfBoundsException here. For example, tiers with terms 6 and 12
            // send "6".
            paymentDAO.setSelectedEppTierTerm(eppTierLst[0].getTerm().toString())
        }
        if (paymentDAO.isRefund()) {
            paymentDAO.setOriginalTransactionId(paymentVO.originalTransactionID)
        }
        paymentDAO.setAdminUserID(paymentVO.adminUserID)
        if (ThirdPartyIntegrationManager.hasRequest()) {
            paymentDAO.setAuthToken(paymentVO.authToken)
            paymentDAO.setTransactionToken(paymentVO.transactionToken)
            paymentDAO.setAuthTokenMandatory(paymentVO.isAuthTokenMandatory)
        }
        // These fields are copied on every call, whatever the third-party state, in both card
        // payment methods and the mag-stripe method.
        paymentDAO.setSpocDeviceId(paymentVO.spocDeviceId)
        paymentDAO.setSpocInstanceId(paymentVO.spocInstanceId)
        paymentDAO.setSpocSessionId(paymentVO.spocSessionId)
        paymentDAO.setSpocToken(paymentVO.spocToken)
        paymentDAO.setSpocTokenSignature(paymentVO.spocTokenSignature)
        paymentDAO.setSpocAttestServiceVersion(paymentVO.spocAttestServiceVersion)
        paymentDAO.setSpocCotsVersion(paymentVO.spocCotsVersion)
        paymentDAO.setDatetime(paymentVO.datetime)
        // The configuration flag is read at call time, so changing it affects the next payment
        // only. The V2 type also selects the V2 branch in buildResponseVO.
        ServiceInvoker.invoke(context,
            if (AppInitializer.configuration2.isContactlessV2Enabled)
                ServiceType.ServiceTypeContactlessPaymentTriggeredOnBoardV2
            else
                ServiceType.ServiceTypeContactlessPaymentTriggeredOnBoard,
            paymentDAO,
            this)
    }

    /**
     * Leaves listener unchanged, so any reply or error from this check goes to the listener of the
     * last request that set one, or nowhere if none did. A reply typed
     * ServiceTypeFailPaymentCheckInBackground falls to the default branch and arrives as a plain
     * Any().
     */
    fun checkFailedPaymentInBackground(context: Context) {
        this.context = context
        ServiceInvoker.invoke(context, ServiceType.ServiceTypeFailPaymentCheckInBackground, Any(), this)
    }

    /**
     * Takes no payment data. A reply typed ServiceTypeFinalisePayment has no branch in
     * buildResponseVO, so the listener gets a plain Any().
     */
    fun finalisePayment(context: Context, listener: ServiceCallbacks) {
        this.context = context
        this.listener = listener
        ServiceInvoker.invoke(context, ServiceType.ServiceTypeFinalisePayment, Any(), this)
    }

    /**
     * Requests a card payment through ServiceTypePayment. It carries the amount breakdown, an
     * optional recurring setup, third-party tokens and the device fields, but not the quick-chip
     * flag, EPP package or admin user ID that triggerContactlessPayment sends. The reply is mapped
     * by the payment branch of buildResponseVO.
     */
    fun startPayment(context: Context, paymentVO: PaymentVO, listener: ServiceCallbacks) {
        this.context = context
        this.listener = listener
        val paymentDAO = PaymentDAO()
        paymentDAO.setAmount(paymentVO.amount)
        paymentDAO.setLatitude(paymentVO.latitude)
        paymentDAO.setLongitude(paymentVO.longitude)
        paymentDAO.setAltitude(paymentVO.altitude)
        paymentDAO.setItemDesc(paymentVO.itemDesc)
        paymentDAO.setRefund(paymentVO.isRefund)
        paymentDAO.setCountryCode(paymentVO.countryCode)
        paymentDAO.setCurrencyCode(paymentVO.currencyCode)
        paymentDAO.setOriginalTransactionId(paymentVO.originalTransactionID)
        paymentDAO.setAmountPurchase(paymentVO.amountPurchase)
        paymentDAO.setAmountTip(paymentVO.amountTip)
        paymentDAO.setAmountSurcharge(paymentVO.amountSurcharge)
        paymentDAO.setAmountCashOut(paymentVO.amountCashOut)
        if (SessionState.getInstance().thirdPartyRequest != null) {
            paymentDAO.setReferenceNo(paymentVO.referenceNo)
        }
        val recurringPaymentVO = paymentVO.recurringPaymentVO
        if (recurringPaymentVO != null) {
            val recurringPaymentDAO = RecurringPaymentDAO()
            recurringPaymentDAO.setDuration(recurringPaymentVO.duration)
            recurringPaymentDAO.setFrequency(recurringPaymentVO.frequency)
            recurringPaymentDAO.setRecurringMid(recurringPaymentVO.recurringMid)
            recurringPaymentDAO.setReferenceId(recurringPaymentVO.referenceId)
            paymentDAO.setRecurringPaymentDAO(recurringPaymentDAO)
        }
        // Token fields go out only for a third-party request. Without one, the DAO keeps whatever
        // defaults it has.
        if (ThirdPartyIntegrationManager.hasRequest()) {
            paymentDAO.setAuthToken(paymentVO.authToken)
            paymentDAO.setTransactionToken(paymentVO.transactionToken)
            paymentDAO.setAuthTokenMandatory(paymentVO.isAuthTokenMandatory)
        }
        paymentDAO.setSpocDeviceId(paymentVO.spocDeviceId)
        paymentDAO.setSpocInstanceId(paymentVO.spocInstanceId)
        paymentDAO.setSpocSessionId(paymentVO.spocSessionId)
        paymentDAO.setSpocToken(paymentVO.spocToken)
        paymentDAO.setSpocTokenSignature(paymentVO.spocTokenSignature)
        paymentDAO.setSpocAttestServiceVersion(paymentVO.spocAttestServiceVersion)
        paymentDAO.setSpocCotsVersion(paymentVO.spocCotsVersion)
        paymentDAO.setDatetime(paymentVO.datetime)
        ServiceInvoker.invoke(context, ServiceType.ServiceTypePayment, paymentDAO, this)
    }

    /**
     * Sends a swiped card's data for authorisation. The reply is mapped by the mag-stripe branch
     * of buildResponseVO, which takes the request and transaction IDs from the DAO itself rather
     * than from the app result.
     */
    fun startMagStripePayment(
        context: Context,
        paymentMagStripeVO: PaymentMagStripeVO,
        listener: ServiceCallbacks
    ) {
        this.context = context
        this.listener = listener
        val paymentMagStripeDAO = PaymentMagStripeDAO()
        paymentMagStripeDAO.setAmount(paymentMagStripeVO.amount)
        paymentMagStripeDAO.setLatitude(paymentMagStripeVO.latitude)
        paymentMagStripeDAO.setLongitude(paymentMagStripeVO.longitude)
        paymentMagStripeDAO.setAltitude(paymentMagStripeVO.altitude)
        paymentMagStripeDAO.setItemDesc(paymentMagStripeVO.itemDesc)
        // The swipe data is passed through as given. No parsing or checking happens here.
        paymentMagStripeDAO.setMagstripeData(paymentMagStripeVO.magStripeData)
        paymentMagStripeDAO.setRefund(paymentMagStripeVO.isRefund)
        paymentMagStripeDAO.setQuickChip(paymentMagStripeVO.isQuickChip)
        paymentMagStripeDAO.setOriginalTransactionId(paymentMagStripeVO.originalTransactionID)
        if (SessionState.getInstance().thirdPartyRequest != null) {
            paymentMagStripeDAO.setReferenceNo(paymentMagStripeVO.referenceNo)
        }
        if (ThirdPartyIntegrationManager.hasRequest()) {
            paymentMagStripeDAO.setAuthToken(paymentMagStripeVO.authToken)
            paymentMagStripeDAO.setTransactionToken(paymentMagStripeVO.transactionToken)
            paymentMagStripeDAO.setAuthTokenMandatory(paymentMagStripeVO.isAuthTokenMandatory)
        }
        paymentMagStripeDAO.setSpocDeviceId(paymentMagStripeVO.spocDeviceId)
        paymentMagStripeDAO.setSpocInstanceId(paymentMagStripeVO.spocInstanceId)
        paymentMagStripeDAO.setSpocSessionId(paymentMagStripeVO.spocSessionId)
        paymentMagStripeDAO.setSpocTokenSignature(paymentMagStripeVO.spocTokenSignature)
        paymentMagStripeDAO.setSpocToken(paymentMagStripeVO.spocToken)
        paymentMagStripeDAO.setSpocAttestServiceVersion(paymentMagStripeVO.spocAttestServiceVersion)
        paymentMagStripeDAO.setSpocCotsVersion(paymentMagStripeVO.spocCotsVersion)
        paymentMagStripeDAO.setDatetime(paymentMagStripeVO.datetime)
        ServiceInvoker.invoke(context, ServiceType.ServiceTypePaymentMagStripe, paymentMagStripeDAO, this)
    }

    /**
     * Invokes ServiceTypePrepareEMVKernel with an empty PaymentDAO. A reply of that type falls to
     * the default branch of buildResponseVO, so the listener receives a plain Any().
     */
    fun prepareEmvKernel(context: Context, listener: ServiceCallbacks) {
        this.context = context
        this.listener = listener
        ServiceInvoker.invoke(context, ServiceType.ServiceTypePrepareEMVKernel, PaymentDAO(), this)
    }

    fun completeQuickChip(context: Context, quickChipCompletionVO: QuickChipCompletionVO, listener: ServiceCallbacks) {
        this.context = context
        this.listener = listener
        // Assigning it to a PaymentDAO variable shows QuickChipCompletionDAO is a PaymentDAO. Its
        // reply passes the PaymentDAO cast in the payment branch of buildResponseVO. Both the
        // original and the final amount are sent.
        var dao: PaymentDAO = QuickChipCompletionDAO()
        dao.setTransactionID(quickChipCompletionVO.transactionID)
        dao.setReferenceNo(quickChipCompletionVO.referenceNo)
        dao.setAmount(quickChipCompletionVO.amount)
        dao.setFinalAmount(quickChipCompletionVO.finalAmount)
        ServiceInvoker.invoke(context, ServiceType.ServiceTypeQuickChipCompletion, dao, this)
    }

    /**
     * Sends the signature images for a finished transaction. The reply's only mapped field is the
     * transaction ID, in the upload branch of buildResponseVO.
     */
    fun uploadSignature(context: Context, uploadSignatureVO: UploadSignatureVO, listener: ServiceCallbacks) {
        this.context = context
        this.listener = listener
        val dao = UploadSignatureDAO()
        dao.setTransactionID(uploadSignatureVO.transactionID)
        dao.setPaymentModeId(uploadSignatureVO.paymentModeId)
        dao.setSignatureImage(uploadSignatureVO.signatureImage)
        dao.setRecurringSignatureImage(uploadSignatureVO.recurringSignatureImage)
        ServiceInvoker.invoke(context, ServiceType.ServiceTypeUploadSignature, dao, this)
    }

    /**
     * Builds a TransactionDetailVO from a reply detail. As side effects, it replaces the companion
     * applicationTerminal and SessionState.transactionDetail. A null argument returns an empty VO
     * and changes neither.
     */
    fun convertTransactionDetail(transactionDetailDAO: TransactionDetailDAO?): TransactionDetailVO {
        val transactionDetailVO = TransactionDetailVO()
        if (transactionDetailDAO != null) {
            transactionDetailVO.transactionStatus = transactionDetailDAO.getTransactionStatus()
            transactionDetailVO.transactionTime = transactionDetailDAO.getTransactionTime()
            transactionDetailVO.transactionDate = transactionDetailDAO.getTransactionDate()
            transactionDetailVO.transactionID = transactionDetailDAO.getTransactionID()
            // transactionDetailID comes from the user session's reference, not from the DAO, so
            // every detail converted in one session gets the same value.
            transactionDetailVO.transactionDetailID = UserSession.getInstance().getSessionRef()
            transactionDetailVO.voidRefID = transactionDetailDAO.getVoidRefID()
            transactionDetailVO.batchNo = transactionDetailDAO.getBatchNo()

            transactionDetailVO.approvalCode = transactionDetailDAO.getApprovalCode()
            val appTerminalDAO = transactionDetailDAO.getApplication()
            val applicationTerminalVO = ApplicationTerminalVO()
            // When the detail carries no application, the terminal VO stays empty but is still
            // stored in the companion and attached to the detail below.
            if (appTerminalDAO != null) {
                applicationTerminalVO.terminalID = appTerminalDAO.getTerminalID()
                applicationTerminalVO.merchantID = appTerminalDAO.getMerchantID()
                applicationTerminalVO.applicationName = appTerminalDAO.getApplicationName()
                applicationTerminalVO.applicationDescription =
                    appTerminalDAO.getApplicationDescription()
                applicationTerminalVO.cipheredPINKey = appTerminalDAO.getCipheredPINKey()
                applicationTerminalVO.keyCheckValue = appTerminalDAO.getKeyCheckValue()
            }
            // The VO attached below is read back from this companion field, so each converted
            // detail shares the object most recently stored there.
            applicationTerminal = applicationTerminalVO

            val eppPackageVO = EppPackageVO()
            val eppPackageDAO = transactionDetailDAO.getEppPackage()
            if (eppPackageDAO != null) {
                eppPackageVO.eppPackageID = eppPackageDAO.getEppPackageID()
                eppPackageVO.eppPackageName = eppPackageDAO.getEppPackageName()
                if (eppPackageDAO.getEppTierList() != null) {
                    if ((eppPackageDAO.getEppTierList()?.size ?: 0) > 0) {
                        val eppTierVOList = ArrayList<EppTierVO>()
                        for (eppTierDAO in eppPackageDAO.getEppTierList()!!) {
                            val eppTierVO = EppTierVO()
                            eppTierVO.CUF = eppTierDAO.getCUF()
                            eppTierVO.installAmount = eppTierDAO.getInstallAmount()
                            eppTierVO.term = eppTierDAO.getTerm()
                            eppTierVO.interest = eppTierDAO.getInterest()
                            eppTierVO.firstAmount = eppTierDAO.getFirstAmount()
                            eppTierVOList.add(eppTierVO)
                        }

                        eppPackageVO.eppTierList = eppTierVOList
                    }
                }
            }

            transactionDetailVO.applicationTerminal = applicationTerminal
            transactionDetailVO.traceNo = transactionDetailDAO.getTraceNo()
            transactionDetailVO.rrefNo = transactionDetailDAO.getRREFNo()
            transactionDetailVO.transactionCert = transactionDetailDAO.getTransactionCert()
            transactionDetailVO.amountAuthorized = transactionDetailDAO.getAmountAuthorized()
            transactionDetailVO.amountTip = transactionDetailDAO.getAmountTip()
            transactionDetailVO.amountSurcharge = transactionDetailDAO.getAmountSurcharge()
            transactionDetailVO.applicationLabel = transactionDetailDAO.getApplicationLabel()
            transactionDetailVO.maskedPAN = transactionDetailDAO.getMaskedPAN()
            transactionDetailVO.cardHolderName = transactionDetailDAO.getCardHolderName()
            transactionDetailVO.itemDescription = transactionDetailDAO.getItemDescription()
            // A fixed pattern of four groups of four # characters, set on every converted detail
            // whatever the card.
            transactionDetailVO.noMaskFormat = "#### #### #### ####"
            transactionDetailVO.maxRefundAllowed = transactionDetailDAO.getMaxRefundAllowed()
            transactionDetailVO.receiptUrl = transactionDetailDAO.getReceiptUrl()
            val cardType = transactionDetailDAO.getCardType()
            // Unlike the query mappers, a null or empty card type leaves cardType at the VO's
            // default instead of setting 0. A non-numeric value throws NumberFormatException.
            if (!cardType.isNullOrEmpty()) {
                transactionDetailVO.cardType = cardType.toInt()
            }
            transactionDetailVO.invoiceNumber = transactionDetailDAO.getInvoiceNumber()
            transactionDetailVO.paymentModeId = transactionDetailDAO.getPaymentModeId()
            transactionDetailVO.qrId = transactionDetailDAO.getQrId()
            transactionDetailVO.rppId = transactionDetailDAO.getRppId()
            val imageByte = transactionDetailDAO.getItemImage()
            // The bytes are kept only when they are non-empty and DisplayUtils.decodeBitmap
            // returns a bitmap. The raw bytes are stored, not the bitmap, so data that fails to
            // decode leaves itemImage unset.
            if (imageByte != null)  {
                if (imageByte.isNotEmpty()) {
                    val imageBitmap = DisplayUtils.decodeBitmap(transactionDetailDAO.getItemImage())
                    if (imageBitmap != null)  {
                        transactionDetailVO.itemImage = imageByte
                    }
                }
            }
            // This is the session copy that later screens can read, and it is the same object that
            // is returned.
            SessionState.getInstance().transactionDetail = transactionDetailVO
        }
        return transactionDetailVO
    }

    /**
     * Turns a reply DAO into the VO the listener gets, choosing the mapping by serviceType2, which
     * onSuccess sets just before calling. A call from anywhere else uses whatever type the last
     * reply left. A null dao returns null, and a type with no branch returns a plain Any(). The
     * payment branches also overwrite SessionState.applicationResult and eppPackage, and the
     * refund branch overwrites applicationResult.
     */
    fun buildResponseVO(dao: Any?): Any? {
        var vo: Any? = null
        if (dao != null) {
            when (serviceType2) {
                // Five service types share this branch, and all cast the reply to PaymentDAO. A
                // reply of another class throws ClassCastException.
                ServiceType.ServiceTypePayment, ServiceType.ServiceTypePaymentReaderKernel,
                ServiceType.ServiceTypeContactlessPaymentTriggeredOnBoard, ServiceType.ServiceTypeContactlessPaymentTriggeredOnBoardV2, ServiceType.ServiceTypeQuickChipCompletion -> {
                    val paymentVO = PaymentVO()
                    vo = paymentVO
                    val paymentDAO = dao as PaymentDAO
                    paymentVO.contactlessCVMType = paymentDAO.getContactlessCVMType()
                    paymentVO.transactionID = paymentDAO.getTransactionID()
                    paymentVO.isSendReceipt = paymentDAO.isSendReceipt()
                    // Everything below, including the EPP tiers, the package and the status, is
                    // read only when the reply has an app result. Without one, the VO carries just
                    // the contactless CVM type, the transaction ID and the send-receipt flag.
                    if (paymentDAO.getAppResult() != null) {
                        paymentVO.applicationResultVO = ApplicationResultVO()
                        val applicationResultVO = paymentVO.applicationResultVO
                        if (applicationResultVO != null) {
                            // The V2 contactless service keeps the request ID on the PaymentDAO
                            // itself. Every other payment type takes it from the app result.
                            if (serviceType2 == ServiceType.ServiceTypeContactlessPaymentTriggeredOnBoardV2) {
                                applicationResultVO.transactionRequestID = paymentDAO.getTransactionRequestID()
                            } else {
                                applicationResultVO.transactionRequestID = paymentDAO.getAppResult().getTransactionRequestID()
                            }
                            applicationResultVO.transactionID = paymentDAO.getAppResult().getTransactionID()
                            // STAN arrives as text: "000123" becomes 123, and null or empty
                            // becomes 0. Non-digit text throws NumberFormatException.
                            applicationResultVO.stan = if (paymentDAO.getAppResult().getStan()?.isNotEmpty() == true) paymentDAO.getAppResult().getStan()!!.toInt() else 0
                            applicationResultVO.pan = paymentDAO.getAppResult().getPan()
                            applicationResultVO.cardHolderName = paymentDAO.getAppResult().getCardHolderName()
                            applicationResultVO.applicationLabel = paymentDAO.getAppResult().getApplicationLabel()
                            applicationResultVO.amountAuthorized = paymentDAO.getAppResult().getAmountAuthorized()
                            applicationResultVO.amountCashOut = paymentDAO.getAppResult().getAmountCashOut()
                            applicationResultVO.amountTip = paymentDAO.getAppResult().getAmountTip()
                            applicationResultVO.amountSurcharge = paymentDAO.getAppResult().getAmountSurcharge()
                            applicationResultVO.invoiceNumber = paymentDAO.getAppResult().getInvoiceNumber()
                            applicationResultVO.authCode = paymentDAO.getAppResult().getAuthCode()
                            applicationResultVO.traceNo = paymentDAO.getAppResult().getTraceNo()
                            applicationResultVO.aidICC = paymentDAO.getAppResult().getAidICC()
                            applicationResultVO.isSignRequired = paymentDAO.getAppResult().isSignRequired()
                            applicationResultVO.cardType = paymentDAO.getAppResult().getCardType()
                            applicationResultVO.cvmType = paymentDAO.getAppResult().getCvmType()
                            applicationResultVO.tncUrl = paymentDAO.getAppResult().getTncUrl()
                            applicationResultVO.receiptTime = paymentDAO.getAppResult().getReceiptTime()
                            applicationResultVO.receiptDate = paymentDAO.getAppResult().getReceiptDate()
                            applicationResultVO.applicationCryptogram = paymentDAO.getAppResult().getApplicationCryptogram()
                            applicationResultVO.contactlessCVMType = paymentDAO.getContactlessCVMType()
                            applicationResultVO.terminalVerificationResults = paymentDAO.getAppResult().getTerminalVerificationResults()
                            applicationResultVO.batchNo = paymentDAO.getAppResult().getBatchNumber()
                            applicationResultVO.rrefNo = paymentDAO.getAppResult().getRREFNo()
                            applicationResultVO.isSendReceipt = paymentDAO.getAppResult().getIsSendReceipt()
                            applicationResultVO.receiptUrl = paymentDAO.getAppResult().getReceiptUrl()
                            applicationResultVO.amountOrigin = paymentDAO.getAppResult().getAmountOrigin()
                            applicationResultVO.amountDiscount = paymentDAO.getAppResult().getAmountDiscount()
                        }

                        // Top-level tiers are mapped with only CUF, instalment amount and term.
                        // The package tiers below also carry the plan code, first amount and
                        // interest.
                        if (paymentDAO.getEppTierList() != null) {
                            if (paymentDAO.getEppTierList().size > 0) {
                                paymentVO.eppTierList = ArrayList<EppTierVO>()
                                val eppTierVOList = ArrayList<EppTierVO>()
                                for (eppTierDAO in paymentDAO.getEppTierList()) {
                                    val eppTierVO = EppTierVO()
                                    eppTierVO.CUF = eppTierDAO.getCUF()
                                    eppTierVO.installAmount = eppTierDAO.getInstallAmount()
                                    eppTierVO.term = eppTierDAO.getTerm()
                                    eppTierVOList.add(eppTierVO)
                                }
                                paymentVO.eppTierList = eppTierVOList
                            }
                        }

                        // The package is rebuilt only when the reply has one. Its tier list is
                        // left at the VO's default when the reply's list is null or empty.
                        if (paymentDAO.getEppPackage() != null) {
                            paymentVO.eppPackage = EppPackageVO()
                            val eppPackageVO = paymentVO.eppPackage
                            if (eppPackageVO != null) {
                                eppPackageVO.eppPackageName = paymentDAO.getEppPackage().getEppPackageName()
                                eppPackageVO.eppPackageID = paymentDAO.getEppPackage().getEppPackageID()
                                eppPackageVO.finalPaymentAmount = paymentDAO.getEppPackage().getFinalPaymentAmount()
                                if (paymentDAO.getEppPackage().getEppTierList() != null) {
                                    if (paymentDAO.getEppPackage().getEppTierList().size > 0) {
                                        val eppTierVOList = ArrayList<EppTierVO>()
                                        for (eppTierDAO in paymentDAO.getEppPackage()
                                            .getEppTierList()) {
                                            val eppTierVO = EppTierVO()
                                            eppTierVO.CUF = eppTierDAO.getCUF()
                                            eppTierVO.installAmount = eppTierDAO.getInstallAmount()
                                            eppTierVO.term = eppTierDAO.getTerm()
                                            eppTierVO.planCode = eppTierDAO.getPlanCode()
                                            eppTierVO.firstAmount = eppTierDAO.getFirstAmount()
                                            eppTierVO.interest = eppTierDAO.getInterest()
                                            eppTierVOList.add(eppTierVO)
                                        }
                                        eppPackageVO.eppTierList = eppTierVOList
                                    }
                                }
                            }
                        }
                        // The status code text becomes an Int, so "05" gives 5 and null or empty
                        // gives 0. The status is set only when applicationResultVO was created
                        // above.
                        if (paymentDAO.getAppResult().getStatus() != null) {
                            val applicationResultVO = paymentVO.applicationResultVO
                            if (applicationResultVO != null) {
                                applicationResultVO.status = StatusVO()
                                applicationResultVO.status.setCode(
                                    if (paymentDAO.getAppResult().getStatus().getCode()?.isNotEmpty() == true) paymentDAO.getAppResult()
                                        .getStatus().getCode()!!.toInt() else 0
                                )
                                applicationResultVO.status
                                    .setMessage(paymentDAO.getAppResult().getStatus().getMessage())
                            }
                        }
                    }
                    // These writes happen on every payment-type reply. A reply without an app
                    // result or package therefore sets both session values to null and drops the
                    // earlier ones.
                    val sessionState = SessionState.getInstance()
                    sessionState.applicationResult = paymentVO.applicationResultVO
                    sessionState.eppPackage = paymentVO.eppPackage
                }

                // Same shape as the payment branch, but the request and transaction IDs come from
                // the DAO itself. STAN, cash-out, receipt time and cryptogram fields are not
                // mapped, and package tiers carry only CUF, instalment amount and term.
                ServiceType.ServiceTypePaymentMagStripe -> {
                    val paymentVO = PaymentVO()
                    vo = paymentVO
                    val paymentMagStripeDAO = dao as PaymentMagStripeDAO
                    if (paymentMagStripeDAO.getAppResult() != null) {
                        paymentVO.applicationResultVO = ApplicationResultVO()
                        val applicationResultVO = paymentVO.applicationResultVO
                        if (applicationResultVO != null) {
                            applicationResultVO.transactionRequestID = paymentMagStripeDAO.getTransactionRequestID()
                            applicationResultVO.transactionID = paymentMagStripeDAO.getTransactionID()
                            applicationResultVO.pan = paymentMagStripeDAO.getAppResult().getPan()
                            applicationResultVO.cardHolderName = paymentMagStripeDAO.getAppResult().getCardHolderName()
                            applicationResultVO.applicationLabel = paymentMagStripeDAO.getAppResult().getApplicationLabel()
                            applicationResultVO.amountAuthorized = paymentMagStripeDAO.getAppResult().getAmountAuthorized()
                            applicationResultVO.amountTip = paymentMagStripeDAO.getAppResult().getAmountTip()
                            applicationResultVO.amountSurcharge = paymentMagStripeDAO.getAppResult().getAmountSurcharge()
                            applicationResultVO.invoiceNumber = paymentMagStripeDAO.getAppResult().getInvoiceNumber()
                            applicationResultVO.authCode = paymentMagStripeDAO.getAppResult().getAuthCode()
                            applicationResultVO.traceNo = paymentMagStripeDAO.getAppResult().getTraceNo()
                            applicationResultVO.isSignRequired = paymentMagStripeDAO.getAppResult().isSignRequired()
                            applicationResultVO.cardType = paymentMagStripeDAO.getAppResult().getCardType()
                            applicationResultVO.cvmType = paymentMagStripeDAO.getAppResult().getCvmType()
                            applicationResultVO.receiptUrl = paymentMagStripeDAO.getAppResult().getReceiptUrl()
                        }

                        // As in the payment branch, this tier list is read only inside the
                        // app-result check, so a reply without an app result leaves eppTierList
                        // unset.
                        if (paymentMagStripeDAO.getEppTierList() != null) {
                            if (paymentMagStripeDAO.getEppTierList().size > 0) {
                                val eppTierVOList = ArrayList<EppTierVO>()
                                for (eppTierDAO in paymentMagStripeDAO.getEppTierList()) {
                                    val eppTierVO = EppTierVO()
                                    eppTierVO.CUF = eppTierDAO.getCUF()
                                    eppTierVO.installAmount = eppTierDAO.getInstallAmount()
                                    eppTierVO.term = eppTierDAO.getTerm()
                                    eppTierVOList.add(eppTierVO)
                                }
                                paymentVO.eppTierList = eppTierVOList
                            }
                        }

                        if (paymentMagStripeDAO.getEppPackage() != null) {
                            paymentVO.eppPackage = EppPackageVO()
                            val eppPackageVO = paymentVO.eppPackage
                            if (eppPackageVO != null) {
                                eppPackageVO.eppPackageName = paymentMagStripeDAO.getEppPackage().getEppPackageName()
                                eppPackageVO.eppPackageID = paymentMagStripeDAO.getEppPackage().getEppPackageID()
                                eppPackageVO.finalPaymentAmount = paymentMagStripeDAO.getEppPackage().getFinalPaymentAmount()
                                if (paymentMagStripeDAO.getEppPackage().getEppTierList() != null) {
                                    if (paymentMagStripeDAO.getEppPackage().getEppTierList().size > 0) {
                                        val eppTierVOList = ArrayList<EppTierVO>()
                                        for (eppTierDAO in paymentMagStripeDAO.getEppPackage()
                                            .getEppTierList()) {
                                            val eppTierVO = EppTierVO()
                                            eppTierVO.CUF = eppTierDAO.getCUF()
                                            eppTierVO.installAmount = eppTierDAO.getInstallAmount()
                                            eppTierVO.term = eppTierDAO.getTerm()
                                            eppTierVOList.add(eppTierVO)
                                        }
                                        eppPackageVO.eppTierList = eppTierVOList
                                    }
                                }
                            }
                        }
                        if (paymentMagStripeDAO.getAppResult().getStatus() != null) {
                            val applicationResultVO = paymentVO.applicationResultVO
                            if (applicationResultVO != null) {
                                applicationResultVO.status = StatusVO()
                                applicationResultVO.status.setCode(
                                    if (paymentMagStripeDAO.getAppResult().getStatus().getCode()?.isNotEmpty() == true) paymentMagStripeDAO.getAppResult()
                                        .getStatus().getCode()!!.toInt() else 0
                                )
                                applicationResultVO.status
                                    .setMessage(paymentMagStripeDAO.getAppResult().getStatus().getMessage())
                            }
                        }
                    }
                    val sessionState = SessionState.getInstance()
                    sessionState.applicationResult = paymentVO.applicationResultVO
                    sessionState.eppPackage = paymentVO.eppPackage
                }

                ServiceType.ServiceTypeRefund, ServiceType.ServiceTypeRefundMagStripe -> {
                    val paymentVO = PaymentVO()
                    vo = paymentVO
                    // A safe cast: a reply that is not a RefundDAO, or has no app result, yields a
                    // PaymentVO without applicationResultVO. SessionState.applicationResult is
                    // then set to null below.
                    val refundDAO: RefundDAO? = dao as? RefundDAO
                    val appResultDAO: Any? = refundDAO?.getAppResult()
                    if (refundDAO != null && appResultDAO != null) {
                        paymentVO.applicationResultVO = ApplicationResultVO()
                        val applicationResultVO = paymentVO.applicationResultVO
                        if (applicationResultVO != null) {
                            applicationResultVO.stan = if (refundDAO.getAppResult().getStan()?.isNotEmpty() == true) refundDAO.getAppResult().getStan()!!.toInt() else 0
                            applicationResultVO.pan = refundDAO.getAppResult().getPan()
                            applicationResultVO.cardHolderName = refundDAO.getAppResult().getCardHolderName()
                            applicationResultVO.applicationLabel = refundDAO.getAppResult().getApplicationLabel()
                            applicationResultVO.amountAuthorized = refundDAO.getAppResult().getAmountAuthorized()
                            applicationResultVO.amountTip = refundDAO.getAppResult().getAmountTip()
                            applicationResultVO.amountSurcharge = refundDAO.getAppResult().getAmountSurcharge()
                            applicationResultVO.invoiceNumber = refundDAO.getAppResult().getInvoiceNumber()
                            applicationResultVO.authCode = refundDAO.getAppResult().getAuthCode()
                            applicationResultVO.traceNo = refundDAO.getAppResult().getTraceNo()

                            applicationResultVO.receiptUrl = refundDAO.getAppResult().getReceiptUrl()
                            // Card-read refunds take the request ID from the app result and also
                            // map the AID. Mag-stripe refunds take the request ID from the DAO and
                            // leave the AID unset.
                            if (serviceType2 == ServiceType.ServiceTypeRefund) {
                                applicationResultVO.transactionRequestID = refundDAO.getAppResult().getTransactionRequestID()
                                applicationResultVO.transactionID = refundDAO.getTransactionID()
                                applicationResultVO.aidICC = refundDAO.getAppResult().getAidICC()
                            } else {
                                applicationResultVO.transactionRequestID = refundDAO.getTransactionRequestID()
                                applicationResultVO.transactionID = refundDAO.getTransactionID()
                            }

                            if (refundDAO.getAppResult().getStatus() != null) {
                                val applicationResultVO2 = paymentVO.applicationResultVO
                                if (applicationResultVO2 != null) {
                                    applicationResultVO2.status = StatusVO()
                                    applicationResultVO2.status.setCode(
                                        if (refundDAO.getAppResult().getStatus().getCode()?.isNotEmpty() == true) refundDAO.getAppResult()
                                            .getStatus().getCode()!!.toInt() else 0
                                    )
                                    applicationResultVO2.status
                                        .setMessage(refundDAO.getAppResult().getStatus().getMessage())
                                }
                            }
                        }
                    }
                    // Only the application result is stored for refunds, so
                    // SessionState.eppPackage keeps its earlier value.
                    SessionState.getInstance().applicationResult = paymentVO.applicationResultVO
                }
                ServiceType.ServiceTypeConfirmPayment -> {
                    val confirmPaymentVO = ConfirmPaymentVO()
                    vo = confirmPaymentVO
                    // The cast is to a nullable type, but dao is non-null here, so a reply of
                    // another class still throws ClassCastException. The transaction ID inside the
                    // detail stays null when the reply has no detail.
                    val confirmPaymentDAO = dao as ConfirmPaymentDAO?
                    confirmPaymentVO.transactionDetail = TransactionDetailVO()
                    val transactionDetailVO = confirmPaymentVO.transactionDetail
                    if (transactionDetailVO != null) {
                        transactionDetailVO.transactionID =
                            if (confirmPaymentDAO?.getTransactionDetail() != null)
                                confirmPaymentDAO.getTransactionDetail().getTransactionID() else null
                    }
                    confirmPaymentVO.receiptUrl = confirmPaymentDAO?.getReceiptURL()
                    confirmPaymentVO.transactionID = confirmPaymentDAO?.getTransactionID()
                }
                // Any other class of reply throws ClassCastException. Only the transaction ID is
                // carried over.
                ServiceType.ServiceTypeUploadSignature -> {
                    val uploadVO = UploadSignatureVO()
                    vo = uploadVO
                    val uploadDAO = dao as UploadSignatureDAO
                    uploadVO.transactionID = uploadDAO.getTransactionID()
                }

                else -> vo = Any()
            }
        }
        return vo
    }

    /**
     * Passes the chosen CVM type string to ServiceInvoker unchanged. This is the answer to the
     * prompt that onCvmTypeSelection reports.
     */
    fun selectCvmType(selectedCVMType: String) {
        ServiceInvoker.selectCvmType(selectedCVMType)
    }

    /**
     * Answers the list sent through onMccsAccounts by returning only the chosen account's ID and
     * name.
     */
    fun selectAccount(selectedAccount: MCCSAccountVO) {
        val mccsAccountDAO = MCCSAccountDAO()
        mccsAccountDAO.setAccountID(selectedAccount.accountID)
        mccsAccountDAO.setAccountName(selectedAccount.accountName)
        ServiceInvoker.selectAccount(mccsAccountDAO)
    }

    /**
     * Turns the card's candidate applications into entries for the listener. A null list still
     * calls onCardsLoaded, with an empty list. selectAid takes back the chosen AID as a plain
     * string.
     */
    override fun onApplicationSelection(applicationIds: List<ApplicationIDDAO>?) {
        val applications = ArrayList<ApplicationEntry>()
        if (applicationIds != null) {
            for (applicationIdDAO in applicationIds) {
                val applicationEntry = ApplicationEntry()
                applicationEntry.setPreferredName(applicationIdDAO.getPreferredName())
                applicationEntry.setApplicationLabel(applicationIdDAO.getApplicationLabel())
                applicationEntry.setAidIcc(applicationIdDAO.getAidICC())
                // The display name falls back in order: preferred name, then application label,
                // then AID. For example, a null preferred name with label "CARD A" displays "CARD
                // A", and with both empty the AID is shown.
                if (!applicationIdDAO.getPreferredName().isNullOrEmpty()) {
                    applicationEntry.setDisplayName(applicationIdDAO.getPreferredName())
                }
                else if (!applicationIdDAO.getApplicationLabel().isNullOrEmpty()) {
                    applicationEntry.setDisplayName(applicationIdDAO.getApplicationLabel())
                }
                else {
                    applicationEntry.setDisplayName(applicationIdDAO.getAidICC())
                }
                applications.add(applicationEntry)
            }
        }
        // Prompt callbacks like this one call the listener on the thread that delivered them. Only
        // onSuccess and onError switch to the main thread.
        listener?.onCardsLoaded(applications)
    }

    /**
     * Forwards the AID string as given, with no check against the list last sent through
     * onApplicationSelection.
     */
    fun selectAid(selectedAID: String) {
        ServiceInvoker.selectAid(selectedAID)
    }

    /**
     * Both values may be null and are passed on unchanged. Their meaning is decided by
     * ServiceInvoker.
     */
    fun submitVerification(flag: Boolean?, value: String?) {
        ServiceInvoker.submitVerification(flag, value)
    }

    /**
     * Maps the offered terminals for the listener. A null list still calls onTerminalsLoaded, with
     * an empty list.
     */
    override fun onApplicationList(appTerminals: List<AppTerminalDAO>?) {
        val applicationTerminals = ArrayList<ApplicationTerminalVO>()
        if (appTerminals != null) {
            for (appTerminalDAO in appTerminals) {
                val appTerminalVO = ApplicationTerminalVO()
                appTerminalVO.terminalID = appTerminalDAO.getTerminalID()
                appTerminalVO.merchantID = appTerminalDAO.getMerchantID()
                val eppTierVOList = ArrayList<EppTierVO>()
                // A terminal's eppTierList is set only when the DAO has a tier list. A null list
                // leaves the VO's default, while an empty list gives an empty ArrayList.
                if (appTerminalDAO.getEppTierList() != null) {
                    for (eppTierDAO in appTerminalDAO.getEppTierList()) {
                        val eppTierVO = EppTierVO()
                        eppTierVO.planCode = eppTierDAO.getPlanCode()
                        eppTierVO.CUF = eppTierDAO.getCUF()
                        eppTierVO.installAmount = eppTierDAO.getInstallAmount()
                        eppTierVO.term = eppTierDAO.getTerm()
                        eppTierVO.interest = eppTierDAO.getInterest()
                        eppTierVO.firstAmount = eppTierDAO.getFirstAmount()
                        eppTierVOList.add(eppTierVO)
                    }
                    appTerminalVO.eppTierList = eppTierVOList
                }
                appTerminalVO.applicationName = appTerminalDAO.getApplicationName()
                appTerminalVO.applicationDescription = appTerminalDAO.getApplicationDescription()
                applicationTerminals.add(appTerminalVO)
            }
        }
        listener?.onTerminalsLoaded(applicationTerminals)
    }

    /**
     * Rebuilds a DAO from the chosen terminal VO and sends it back as the answer to
     * onApplicationList. Every tier is copied with all six fields.
     */
    fun selectApplication(selectedApplication: ApplicationTerminalVO) {
        val appTerminalDAO = AppTerminalDAO()
        appTerminalDAO.setTerminalID(selectedApplication.terminalID)
        appTerminalDAO.setMerchantID(selectedApplication.merchantID)
        val eppTierDaoList = ArrayList<EppTierDAO>()
        // eppTierList is read as non-nullable here, so it must be set on the chosen VO. Terminals
        // mapped from a DAO with no tier list keep the VO's default.
        for (eppTierVO in selectedApplication.eppTierList) {
            val eppTierDAO = EppTierDAO()
            eppTierDAO.setPlanCode(eppTierVO.planCode)
            eppTierDAO.setCUF(eppTierVO.CUF)
            eppTierDAO.setInstallAmount(eppTierVO.installAmount)
            eppTierDAO.setTerm(eppTierVO.term)
            eppTierDAO.setInterest(eppTierVO.interest)
            eppTierDAO.setFirstAmount(eppTierVO.firstAmount)
            eppTierDaoList.add(eppTierDAO)
        }
        appTerminalDAO.setEppTierList(eppTierDaoList)
        appTerminalDAO.setApplicationName(selectedApplication.applicationName)
        appTerminalDAO.setApplicationDescription(selectedApplication.applicationDescription)
        ServiceInvoker.selectApplication(appTerminalDAO)
    }

    /**
     * Copies the PIN verification data into an EncodeRequest using the setter pairing shown,
     * including the PAN token and the wrong-PIN flag. A null DAO still sends an empty request, so
     * the listener is prompted either way.
     */
    override fun onPinVerification(pinVerificationDAO: PinVerificationDAO?) {
        val encodeRequest = EncodeRequest()
        if (pinVerificationDAO != null) {
            encodeRequest.setFormat(pinVerificationDAO.getCardHolderName())
            encodeRequest.setErrorCorrection(pinVerificationDAO.getPan())
            encodeRequest.setText(pinVerificationDAO.getApplicationLabel())
            encodeRequest.setTitle(pinVerificationDAO.getAmountAuthorized())
            encodeRequest.setData(pinVerificationDAO.getPanToken())
            encodeRequest.setCached(pinVerificationDAO.isWrongPIN())
        }
        listener?.onPinVerificationRequired(encodeRequest)
    }

    /**
     * Sends the chosen terminal with its full tier list, plus the chosen tier as a separate DAO
     * built field by field the same way. The tier is not checked against the terminal's list.
     */
    fun selectApplicationAndTier(
        selectedApplication: ApplicationTerminalVO,
        selectedEppTier: EppTierVO
    ) {
        //application
        val appTerminalDAO = AppTerminalDAO()
        appTerminalDAO.setTerminalID(selectedApplication.terminalID)
        appTerminalDAO.setMerchantID(selectedApplication.merchantID)
        val eppTierDaoList = ArrayList<EppTierDAO>()
        for (eppTierVO in selectedApplication.eppTierList) {
            val eppTierDAO = EppTierDAO()
            eppTierDAO.setPlanCode(eppTierVO.planCode)
            eppTierDAO.setCUF(eppTierVO.CUF)
            eppTierDAO.setInstallAmount(eppTierVO.installAmount)
            eppTierDAO.setTerm(eppTierVO.term)
            eppTierDAO.setInterest(eppTierVO.interest)
            eppTierDAO.setFirstAmount(eppTierVO.firstAmount)
            eppTierDaoList.add(eppTierDAO)
        }
        appTerminalDAO.setEppTierList(eppTierDaoList)
        appTerminalDAO.setApplicationName(selectedApplication.applicationName)
        appTerminalDAO.setApplicationDescription(selectedApplication.applicationDescription)

        //epp tier
        val eppTierDAO = EppTierDAO()
        eppTierDAO.setPlanCode(selectedEppTier.planCode)
        eppTierDAO.setCUF(selectedEppTier.CUF)
        eppTierDAO.setInstallAmount(selectedEppTier.installAmount)
        eppTierDAO.setTerm(selectedEppTier.term)
        eppTierDAO.setInterest(selectedEppTier.interest)
        eppTierDAO.setFirstAmount(selectedEppTier.firstAmount)
        ServiceInvoker.selectApplicationAndTier(appTerminalDAO, eppTierDAO)
    }

    /**
     * Uses the same pairing as onPinVerification but without the PAN token or wrong-PIN flag, and
     * reports through onPinRequired.
     */
    override fun onPinRequired(pinVerificationDAO: PinVerificationDAO?) {
        val encodeRequest = EncodeRequest()
        if (pinVerificationDAO != null) {
            encodeRequest.setFormat(pinVerificationDAO.getCardHolderName())
            encodeRequest.setErrorCorrection(pinVerificationDAO.getPan())
            encodeRequest.setText(pinVerificationDAO.getApplicationLabel())
            encodeRequest.setTitle(pinVerificationDAO.getAmountAuthorized())
        }
        listener?.onPinRequired(encodeRequest)
    }

    /**
     * Points figures are copied as given. A null DAO still notifies the listener, with an empty
     * VO.
     */
    override fun onRewardPoints(rewardPointTransactionDAO: RewardPointTransactionDAO?) {
        val vo = RewardPointTransactionVO()
        if (rewardPointTransactionDAO != null) {
            vo.originalAmount = rewardPointTransactionDAO.getOriginalAmount()
            vo.netAmount = rewardPointTransactionDAO.getNetAmount()
            vo.amountEquivalent = rewardPointTransactionDAO.getAmountEquivalent()
            vo.redeemPoints = rewardPointTransactionDAO.getRedeemPoints()
            vo.availablePoints = rewardPointTransactionDAO.getAvailablePoints()
        }
        listener?.onRewardPointTransaction(vo)
    }

    /**
     * A reset from the payment side is reported to the listener as an abort.
     */
    override fun onReset() {
        listener?.onAborted()
    }

    /**
     * Reported on the delivering thread, with no main-thread hop.
     */
    override fun onStart() {
        listener?.onCardReadStarted()
    }

    /**
     * The rebate amounts are copied unchanged. A null DAO still notifies the listener, with an
     * empty VO.
     */
    override fun onInstantRebate(instantRebateDAO: InstantRebateDAO?) {
        val vo = InstantRebateVO()
        if (instantRebateDAO != null) {
            vo.amount = instantRebateDAO.getAmount()
            vo.amountNet = instantRebateDAO.getAmountNet()
            vo.amountDiscount = instantRebateDAO.getAmountDiscount()
            vo.roundingAdjustment = instantRebateDAO.getRoundingAdjustment()
        }
        listener?.onInstantRebate(vo)
    }

    /**
     * Maps each account's ID and name. A null list still calls onAccountsReceived, with an empty
     * list.
     */
    override fun onMccsAccounts(accounts: List<MCCSAccountDAO>?) {
        val accountVOList = ArrayList<MCCSAccountVO>()
        if (accounts != null) {
            for (account in accounts) {
                val accountVO = MCCSAccountVO()
                accountVO.accountID = account.getAccountID()
                accountVO.accountName = account.getAccountName()
                accountVOList.add(accountVO)
            }
        }
        listener?.onAccountsReceived(accountVOList)
    }

    /**
     * A CVM type selection prompt is reported to the listener as onSelectionCleared. The answer
     * returns through selectCvmType.
     */
    override fun onCvmTypeSelection() {
        listener?.onSelectionCleared()
    }

    /**
     * Both arguments must be non-null, or the !! throws before the listener hears anything.
     */
    override fun onError(serviceType: ServiceType?, error: ReaderException?) {
        lastError = handleError(serviceType!!, error!!)
        // The handled error is copied to a local before posting, so a later error that replaces
        // lastError cannot change what this post reports.
        val reported = lastError!!
        onMainThread { listener?.onServiceError(serviceType, reported) }
    }

    /**
     * Reported to the listener as onProcessing, on the delivering thread.
     */
    override fun onTransactionRequest() {
        listener?.onProcessing()
    }

    /**
     * The type is recorded before conversion because buildResponseVO picks its mapping from
     * serviceType2.
     */
    override fun onSuccess(serviceType: ServiceType?, dao: Any?) {
        serviceType2 = serviceType
        val vo: Any? = buildResponseVO(dao)
        // The dao must be non-null. buildResponseVO returns null for a null dao, and the !! then
        // throws instead of notifying the listener. Queued services answer on the core's worker
        // thread, so the listener is told on the main thread.
        val type = serviceType!!
        val result = vo!!
        onMainThread { listener?.onServiceResult(type, result) }
    }

    /**
     * A reader prompt is reported to the listener as onCancelled.
     */
    override fun onReaderPrompt() {
        listener?.onCancelled()
    }

    /**
     * Runs call immediately when already on the main thread, and otherwise posts it to the main
     * looper. For example, a reply delivered on a worker thread reaches the listener only after
     * the main thread handles the post.
     */
    private fun onMainThread(call: () -> Unit) {
        // A new Handler is created for each post. Calls made from the main thread run
        // synchronously, before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) call() else Handler(Looper.getMainLooper()).post(call)
    }
}
