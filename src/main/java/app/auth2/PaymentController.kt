package app.auth2

import android.content.Context
import app.config2.UserSession
import app.entry.ApplicationEntry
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

class PaymentController : ServiceErrorHandler(), PaymentUiListener {
    /**
     * This is overwritten by every response routed through onServiceResponse. It reflects the last
     * response, not the last request.
     */
    var serviceType2: ServiceType? = ServiceType.ServiceTypeUnknown
    /**
     * Each method that takes a listener replaces this one, so UI callbacks always go to the most
     * recent caller.
     */
    var listener: ServiceCallbacks? = null
    
    companion object {
        private var instance: PaymentController? = null
        private var applicationTerminal: ApplicationTerminalVO? = null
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
        // getInstance assigns the instance only after this constructor returns, so the first call
        // passes. Any direct construction after that fails with an AssertionError.
        Assert.assertTrue("Duplication of singleton instance", instance == null)
    }

    /**
     * This resets only the service invoker. The listener, serviceType2 and lastError on this
     * controller are kept.
     */
    fun reset() {
        ServiceInvoker.reset()
    }

    fun cancelPayment(context: Context, listener: ServiceCallbacks) {
        // Context and listener are stored before execute so that callbacks arriving through this
        // controller reach the right caller.
        this.context = context
        this.listener = listener
        ServiceInvoker.execute(context, ServiceType.ServiceTypeCancelPayment, Any(), this)
    }

    fun queryTransactionStatusById(
        context: Context,
        transactionStatusVO: TransactionStatusVO,
        serviceListener: ServiceListener
    ) {
        this.context = context
        val dao = TransactionStatusDAO()
        dao.setTransactionRequestID(transactionStatusVO.getTransactionRequestID())
        // The reference number is sent only while a third-party request is active.
        if (SessionState.getInstance().thirdPartyRequest != null) {
            dao.setReferenceNo(transactionStatusVO.getReferenceNo())
        }
        // The query methods pass their own callback instead of this. Their results therefore
        // bypass listener, serviceType2 and buildResponseVO, and go only to serviceListener.
        ServiceInvoker.execute(context, ServiceType.ServiceTypeGetTransactionStatusByID, dao, object : ServiceCallback {
            override fun onServiceError(t: ServiceType, e: ReaderException) {
                // The handled error is also kept in the controller's shared lastError, which the
                // next error from any call overwrites.
                lastError = handleError(t, e)
                serviceListener.onServiceError(t, lastError!!)
            }

            override fun onServiceResponse(t: ServiceType, responseObj: Any) {
                val vo = TransactionStatusVO()
                val dao = responseObj as TransactionStatusDAO
                val transactionDetailDAO = dao.getTransactionDetail()
                val transactionDetailVO = TransactionDetailVO()
                if (transactionDetailDAO != null) {
                    // In the third-party case only status and void actions fill anything. A void
                    // converts the DAO into SessionState and leaves this VO empty, and other
                    // actions also leave it empty.
                    val request = SessionState.getInstance().thirdPartyRequest
                    if (request != null) {
                        var request = SessionState.getInstance().thirdPartyRequest
                        if (request?.getActionType() == ThirdPartyEnum.ActionType.ActionTypeGetTransactionStatus) {
                            transactionDetailVO.setReferenceNo(transactionDetailDAO.getReferenceNo())
                            transactionDetailVO.setApprovalCode(transactionDetailDAO.getApprovalCode())
                            transactionDetailVO.setTraceNo(transactionDetailDAO.getTraceNo())
                            transactionDetailVO.setCardHolderName(transactionDetailDAO.getCardHolderName())
                            val cardType = transactionDetailDAO.getCardType()
                            // A null or empty card type maps to 0, and a non-numeric one throws
                            // NumberFormatException.
                            transactionDetailVO.setCardType(if (cardType != null && cardType.length > 0) cardType.toInt() else 0)
                            transactionDetailVO.setTransactionID(transactionDetailDAO.getTransactionID())
                            transactionDetailVO.setTransactionStatus(transactionDetailDAO.getTransactionStatus())
                            transactionDetailVO.setMaskedPAN(transactionDetailDAO.getMaskedPAN())
                        }
                        else if (request?.getActionType() == ThirdPartyEnum.ActionType.ActionTypeVoidPayment) {
                            convertTransactionDetail(transactionDetailDAO)
                        }
                    }
                    else {
                        transactionDetailVO.setAmountAuthorized(transactionDetailDAO.getAmountAuthorized())
                        transactionDetailVO.setAmountTip(transactionDetailDAO.getAmountTip())
                        transactionDetailVO.setAmountSurcharge(transactionDetailDAO.getAmountSurcharge())
                        transactionDetailVO.setAmountCashOutFee(transactionDetailDAO.getAmountCashOutFee())
                        transactionDetailVO.setAmountCashOut(transactionDetailDAO.getAmountCashOut())
                        transactionDetailVO.setBatchNo(transactionDetailDAO.getBatchNo())
                        transactionDetailVO.setApprovalCode(transactionDetailDAO.getApprovalCode())
                        transactionDetailVO.setApplicationLabel(transactionDetailDAO.getApplicationLabel())
                        val cardType = transactionDetailDAO.getCardType()
                        transactionDetailVO.setCardType(if (cardType != null && cardType.length > 0) cardType.toInt() else 0)
                        transactionDetailVO.setMaskedPAN(transactionDetailDAO.getMaskedPAN())
                        transactionDetailVO.setTransactionStatus(transactionDetailDAO.getTransactionStatus())
                        transactionDetailVO.setTransactionSuccessful(transactionDetailDAO.isTransactionSuccessful())
                        transactionDetailVO.setInvoiceNumber(transactionDetailDAO.getInvoiceNumber())
                        transactionDetailVO.setTransactionID(transactionDetailDAO.getTransactionID())
                        transactionDetailVO.setReceiptUrl(transactionDetailDAO.getReceiptUrl())
                    }
                    // The detail is attached only when the response carries one. Otherwise the
                    // listener still gets a VO without detail.
                    vo.setTransactionDetail(transactionDetailVO)
                }
                serviceListener.onServiceResult(t, vo)
            }
        })
    }


    fun queryTransactionStatus(
        context: Context,
        transactionStatusVO: TransactionStatusVO,
        serviceListener: ServiceListener
    ) {
        this.context = context
        val dao = TransactionStatusDAO()
        dao.setReferenceNo(transactionStatusVO.getReferenceNo())
        transactionStatusVO.setUserID(UserSession.getInstance().getUserId()?.lowercase(Locale.getDefault()))
        ServiceInvoker.execute(context, ServiceType.ServiceTypeGetTransactionStatus, dao, object : ServiceCallback {
            override fun onServiceError(t: ServiceType, error: ReaderException) {
                lastError = handleError(t, error)
                serviceListener.onServiceError(t, lastError!!)
            }

            override fun onServiceResponse(t: ServiceType, responseObj: Any) {
                val vo = TransactionStatusVO()
                // A safe cast, so an unexpected response object still reaches the listener as a VO
                // without detail.
                val dao = responseObj as? TransactionStatusDAO
                val transactionDetailDAO = dao?.getTransactionDetail()
                val transactionDetailVO = TransactionDetailVO()
                if (transactionDetailDAO != null) {
                    transactionDetailVO.setReferenceNo(transactionDetailDAO.getReferenceNo())
                    transactionDetailVO.setApprovalCode(transactionDetailDAO.getApprovalCode())
                    transactionDetailVO.setTraceNo(transactionDetailDAO.getTraceNo())
                    transactionDetailVO.setCardHolderName(transactionDetailDAO.getCardHolderName())
                    val cardType = transactionDetailDAO.getCardType()
                    transactionDetailVO.setCardType(if (cardType != null && cardType.length > 0) cardType.toInt() else 0)
                    transactionDetailVO.setTransactionID(transactionDetailDAO.getTransactionID())
                    transactionDetailVO.setTransactionStatus(transactionDetailDAO.getTransactionStatus())
                    transactionDetailVO.setMaskedPAN(transactionDetailDAO.getMaskedPAN())
                    transactionDetailVO.setMaxRefundAllowed(transactionDetailDAO.getMaxRefundAllowed())
                    transactionDetailVO.setReceiptUrl(transactionDetailVO.getReceiptUrl())
                    // The VO receives the object built by convertTransactionDetail. That call also
                    // updates SessionState and the shared applicationTerminal.
                    vo.setTransactionDetail(convertTransactionDetail(transactionDetailDAO))
                }
                serviceListener.onServiceResult(t, vo)
            }
        })
    }

    fun confirmPayment(context: Context, confirmPaymentVO: ConfirmPaymentVO, listener: ServiceCallbacks) {
        this.context = context
        this.listener = listener
        val confirmPaymentDAO = ConfirmPaymentDAO()
        confirmPaymentDAO.setTransactionRequestID(confirmPaymentVO.getTransactionRequestID())
        confirmPaymentDAO.setItemDesc(confirmPaymentVO.getItemDesc())
        confirmPaymentDAO.setItemImage(confirmPaymentVO.getItemImage())
        confirmPaymentDAO.setSignatureImage(confirmPaymentVO.getSignatureImage())
        confirmPaymentDAO.setRecurringSignatureImage(confirmPaymentVO.getRecurringSignatureImage())
        confirmPaymentDAO.setLatitude(confirmPaymentVO.getLatitude())
        confirmPaymentDAO.setLongitude(confirmPaymentVO.getLongitude())
        confirmPaymentDAO.setAltitude(confirmPaymentVO.getAltitude())
        confirmPaymentDAO.setRefund(confirmPaymentVO.isRefund())
        confirmPaymentDAO.setReceiptURL(confirmPaymentVO.getReceiptUrl())
        // Auth token fields are added only when the active third-party flow requires them.
        // Otherwise they are left unset.
        if (ThirdPartyIntegrationManager.getFlow().isAuthTokenRequired()) {
            confirmPaymentDAO.setAuthToken(confirmPaymentVO.getAuthToken())
            confirmPaymentDAO.setAuthTokenMandatory(confirmPaymentVO.isAuthTokenMandatory())
        }
        // The response comes back through onServiceResponse and is mapped by the ConfirmPayment
        // branch of buildResponseVO.
        ServiceInvoker.execute(context, ServiceType.ServiceTypeConfirmPayment, confirmPaymentDAO, this)
    }

    fun triggerContactlessPayment(context: Context, paymentVO: PaymentVO, listener: ServiceCallbacks) {
        this.context = context
        this.listener = listener
        val paymentDAO = PaymentDAO()
        paymentDAO.setAmount(paymentVO.getAmount())
        paymentDAO.setLatitude(paymentVO.getLatitude())
        paymentDAO.setLongitude(paymentVO.getLongitude())
        paymentDAO.setAltitude(paymentVO.getAltitude())
        paymentDAO.setItemDesc(paymentVO.getItemDesc())
        paymentDAO.setRefund(paymentVO.isRefund())
        paymentDAO.setCountryCode(paymentVO.getCountryCode())
        paymentDAO.setCurrencyCode(paymentVO.getCurrencyCode())
        paymentDAO.setQuickChip(paymentVO.isQuickChip())
        paymentDAO.setOriginalTransactionId(paymentVO.getOriginalTransactionID())
        paymentDAO.setAmountPurchase(paymentVO.getAmountPurchase())
        paymentDAO.setAmountTip(paymentVO.getAmountTip())
        paymentDAO.setAmountSurcharge(paymentVO.getAmountSurcharge())
        paymentDAO.setAmountCashOut(paymentVO.getAmountCashOut())
        if (SessionState.getInstance().thirdPartyRequest != null) {
            paymentDAO.setReferenceNo(paymentVO.getReferenceNo())
        }
        // With no payment session the mode is null and the validation block below is skipped.
        val paymentMode = SessionState.getInstance().paymentSession?.paymentModeType
        if (paymentMode == PaymentModeType.PaymentModeTypeCardOneTimePayment &&
            UserSession.getInstance().isOpenSession) {
            val couponVO = SessionState.getInstance().braneliaCoupon
            val couponCode = couponVO?.getCouponCode()
            if (couponCode.isNullOrEmpty() && UserSession.getInstance().isRestricted) {
                // The request carries a validation flag only for a one-time card payment in an
                // open session, by a restricted user, with no coupon code. In that case paymentVO
                // must supply a non-null value, or the !! throws.
                paymentDAO.setRequirePaymentValidation(paymentVO.getRequirePaymentValidation()!!)
            }
        }
        val recurringVO = paymentVO.getRecurringPaymentVO()
        if (recurringVO != null) {
            val recurringDAO = RecurringPaymentDAO()
            recurringDAO.setDuration(recurringVO.getDuration())
            recurringDAO.setFrequency(recurringVO.getFrequency())
            recurringDAO.setRecurringMid(recurringVO.getRecurringMid())
            recurringDAO.setReferenceId(recurringVO.getReferenceId())
            paymentDAO.setRecurringPaymentDAO(recurringDAO)
        }
        val eppPackage = paymentVO.getEppPackage()
        if (eppPackage != null) {
            val eppPackageDAO = EppPackageDAO()
            val eppTierLst = ArrayList<EppTierDAO>()
            // Each element here is a tier VO. Its fields are copied in list order, which keeps
            // index 0 as the first tier.
            for (index in eppPackage.getEppTierList()) {
                val eppTierDAO = EppTierDAO()
                eppTierDAO.setPlanCode(index.getPlanCode())
                eppTierDAO.setCUF(index.getCUF())
                eppTierDAO.setInstallAmount(index.getInstallAmount())
                eppTierDAO.setTerm(index.getTerm())
                eppTierDAO.setInterest(index.getInterest())
                eppTierDAO.setFirstAmount(index.getFirstAmount())
                eppTierLst.add(eppTierDAO)
            }
            eppPackageDAO.setEppTierList(eppTierLst)
            paymentDAO.setEppPackage(eppPackageDAO)
            // The first tier's term is sent as the selected term, e.g. terms [12, 24] send "12".
            // The package must hold at least one tier, or the index throws.
            paymentDAO.setSelectedEppTierTerm(eppTierLst[0].getTerm().toString())
        }
        if (paymentDAO.isRefund()) {
            paymentDAO.setOriginalTransactionId(paymentVO.getOriginalTransactionID())
        }
        paymentDAO.setAdminUserID(paymentVO.getAdminUserID())
        if (ThirdPartyIntegrationManager.getFlow().isAuthTokenRequired()) {
            paymentDAO.setAuthToken(paymentVO.getAuthToken())
            paymentDAO.setTransactionToken(paymentVO.getTransactionToken())
            paymentDAO.setAuthTokenMandatory(paymentVO.isAuthTokenMandatory())
        }
        paymentDAO.setSpocDeviceId(paymentVO.getSpocDeviceId())
        paymentDAO.setSpocInstanceId(paymentVO.getSpocInstanceId())
        paymentDAO.setSpocSessionId(paymentVO.getSpocSessionId())
        paymentDAO.setSpocToken(paymentVO.getSpocToken())
        paymentDAO.setSpocTokenSignature(paymentVO.getSpocTokenSignature())
        paymentDAO.setSpocAttestServiceVersion(paymentVO.getSpocAttestServiceVersion())
        paymentDAO.setSpocCotsVersion(paymentVO.getSpocCotsVersion())
        paymentDAO.setDatetime(paymentVO.getDatetime())
        // The service type chosen here also decides, in buildResponseVO, where the transaction
        // request ID is read from.
        ServiceInvoker.execute(context,
            if (AppInitializer.getInstance().getConfiguration().isContactlessV2Enabled())
                ServiceType.ServiceTypeContactlessPaymentTriggeredOnBoardV2
            else
                ServiceType.ServiceTypeContactlessPaymentTriggeredOnBoard,
            paymentDAO,
            this)
    }

    fun checkFailedPaymentInBackground(context: Context) {
        this.context = context
        // No listener is passed, so any callback from this check goes to whichever listener the
        // previous call set.
        ServiceInvoker.execute(context, ServiceType.ServiceTypeFailPaymentCheckInBackground, Any(), this)
    }

    fun finalisePayment(context: Context, listener: ServiceCallbacks) {
        this.context = context
        this.listener = listener
        ServiceInvoker.execute(context, ServiceType.ServiceTypeFinalisePayment, Any(), this)
    }

    fun startPayment(context: Context, paymentVO: PaymentVO, listener: ServiceCallbacks) {
        this.context = context
        this.listener = listener
        val paymentDAO = PaymentDAO()
        paymentDAO.setAmount(paymentVO.getAmount())
        paymentDAO.setLatitude(paymentVO.getLatitude())
        paymentDAO.setLongitude(paymentVO.getLongitude())
        paymentDAO.setAltitude(paymentVO.getAltitude())
        paymentDAO.setItemDesc(paymentVO.getItemDesc())
        paymentDAO.setRefund(paymentVO.isRefund())
        paymentDAO.setCountryCode(paymentVO.getCountryCode())
        paymentDAO.setCurrencyCode(paymentVO.getCurrencyCode())
        paymentDAO.setOriginalTransactionId(paymentVO.getOriginalTransactionID())
        paymentDAO.setAmountPurchase(paymentVO.getAmountPurchase())
        paymentDAO.setAmountTip(paymentVO.getAmountTip())
        paymentDAO.setAmountSurcharge(paymentVO.getAmountSurcharge())
        paymentDAO.setAmountCashOut(paymentVO.getAmountCashOut())
        if (SessionState.getInstance().thirdPartyRequest != null) {
            paymentDAO.setReferenceNo(paymentVO.getReferenceNo())
        }
        val recurringPaymentVO = paymentVO.getRecurringPaymentVO()
        if (recurringPaymentVO != null) {
            val recurringPaymentDAO = RecurringPaymentDAO()
            recurringPaymentDAO.setDuration(recurringPaymentVO.getDuration())
            recurringPaymentDAO.setFrequency(recurringPaymentVO.getFrequency())
            recurringPaymentDAO.setRecurringMid(recurringPaymentVO.getRecurringMid())
            recurringPaymentDAO.setReferenceId(recurringPaymentVO.getReferenceId())
            paymentDAO.setRecurringPaymentDAO(recurringPaymentDAO)
        }
        if (ThirdPartyIntegrationManager.getFlow().isAuthTokenRequired()) {
            paymentDAO.setAuthToken(paymentVO.getAuthToken())
            paymentDAO.setTransactionToken(paymentVO.getTransactionToken())
            paymentDAO.setAuthTokenMandatory(paymentVO.isAuthTokenMandatory())
        }
        paymentDAO.setSpocDeviceId(paymentVO.getSpocDeviceId())
        paymentDAO.setSpocInstanceId(paymentVO.getSpocInstanceId())
        paymentDAO.setSpocSessionId(paymentVO.getSpocSessionId())
        paymentDAO.setSpocToken(paymentVO.getSpocToken())
        paymentDAO.setSpocTokenSignature(paymentVO.getSpocTokenSignature())
        paymentDAO.setSpocAttestServiceVersion(paymentVO.getSpocAttestServiceVersion())
        paymentDAO.setSpocCotsVersion(paymentVO.getSpocCotsVersion())
        paymentDAO.setDatetime(paymentVO.getDatetime())
        ServiceInvoker.execute(context, ServiceType.ServiceTypePayment, paymentDAO, this)
    }

    fun startMagStripePayment(
        context: Context,
        paymentMagStripeVO: PaymentMagStripeVO,
        listener: ServiceCallbacks
    ) {
        this.context = context
        this.listener = listener
        val paymentMagStripeDAO = PaymentMagStripeDAO()
        paymentMagStripeDAO.setAmount(paymentMagStripeVO.getAmount())
        paymentMagStripeDAO.setLatitude(paymentMagStripeVO.getLatitude())
        paymentMagStripeDAO.setLongitude(paymentMagStripeVO.getLongitude())
        paymentMagStripeDAO.setAltitude(paymentMagStripeVO.getAltitude())
        paymentMagStripeDAO.setItemDesc(paymentMagStripeVO.getItemDesc())
        paymentMagStripeDAO.setMagstripeData(paymentMagStripeVO.getMagStripeData())
        paymentMagStripeDAO.setRefund(paymentMagStripeVO.isRefund())
        paymentMagStripeDAO.setQuickChip(paymentMagStripeVO.isQuickChip())
        paymentMagStripeDAO.setOriginalTransactionId(paymentMagStripeVO.getOriginalTransactionID())
        if (SessionState.getInstance().thirdPartyRequest != null) {
            paymentMagStripeDAO.setReferenceNo(paymentMagStripeVO.getReferenceNo())
        }
        if (ThirdPartyIntegrationManager.getFlow().isAuthTokenRequired()) {
            paymentMagStripeDAO.setAuthToken(paymentMagStripeVO.getAuthToken())
            paymentMagStripeDAO.setTransactionToken(paymentMagStripeVO.getTransactionToken())
            paymentMagStripeDAO.setAuthTokenMandatory(paymentMagStripeVO.isAuthTokenMandatory())
        }
        paymentMagStripeDAO.setSpocDeviceId(paymentMagStripeVO.getSpocDeviceId())
        paymentMagStripeDAO.setSpocInstanceId(paymentMagStripeVO.getSpocInstanceId())
        paymentMagStripeDAO.setSpocSessionId(paymentMagStripeVO.getSpocSessionId())
        paymentMagStripeDAO.setSpocTokenSignature(paymentMagStripeVO.getSpocTokenSignature())
        paymentMagStripeDAO.setSpocToken(paymentMagStripeVO.getSpocToken())
        paymentMagStripeDAO.setSpocAttestServiceVersion(paymentMagStripeVO.getSpocAttestServiceVersion())
        paymentMagStripeDAO.setSpocCotsVersion(paymentMagStripeVO.getSpocCotsVersion())
        paymentMagStripeDAO.setDatetime(paymentMagStripeVO.getDatetime())
        ServiceInvoker.execute(context, ServiceType.ServiceTypePaymentMagStripe, paymentMagStripeDAO, this)
    }

    fun prepareEmvKernel(context: Context, listener: ServiceCallbacks) {
        this.context = context
        this.listener = listener
        // The kernel is prepared with an empty PaymentDAO as the request body.
        ServiceInvoker.execute(context, ServiceType.ServiceTypePrepareEMVKernel, PaymentDAO(), this)
    }

    fun completeQuickChip(context: Context, quickChipCompletionVO: QuickChipCompletionVO, listener: ServiceCallbacks) {
        this.context = context
        this.listener = listener
        // The completion DAO is typed as PaymentDAO because buildResponseVO casts
        // QuickChipCompletion responses to PaymentDAO.
        var dao: PaymentDAO = QuickChipCompletionDAO()
        dao.setTransactionID(quickChipCompletionVO.getTransactionID())
        dao.setReferenceNo(quickChipCompletionVO.getReferenceNo())
        dao.setAmount(quickChipCompletionVO.getAmount())
        dao.setFinalAmount(quickChipCompletionVO.getFinalAmount())
        ServiceInvoker.execute(context, ServiceType.ServiceTypeQuickChipCompletion, dao, this)
    }

    fun uploadSignature(context: Context, uploadSignatureVO: UploadSignatureVO, listener: ServiceCallbacks) {
        this.context = context
        this.listener = listener
        val dao = UploadSignatureDAO()
        dao.setTransactionID(uploadSignatureVO.getTransactionID())
        dao.setPaymentModeId(uploadSignatureVO.getPaymentModeId())
        dao.setSignatureImage(uploadSignatureVO.getSignatureImage())
        dao.setRecurringSignatureImage(uploadSignatureVO.getRecurringSignatureImage())
        ServiceInvoker.execute(context, ServiceType.ServiceTypeUploadSignature, dao, this)
    }

    fun convertTransactionDetail(transactionDetailDAO: TransactionDetailDAO?): TransactionDetailVO {
        val transactionDetailVO = TransactionDetailVO()
        if (transactionDetailDAO != null) {
            transactionDetailVO.setTransactionStatus(transactionDetailDAO.getTransactionStatus())
            transactionDetailVO.setTransactionTime(transactionDetailDAO.getTransactionTime())
            transactionDetailVO.setTransactionDate(transactionDetailDAO.getTransactionDate())
            transactionDetailVO.setTransactionID(transactionDetailDAO.getTransactionID())
            // The detail ID comes from the user session reference, not from the server response.
            transactionDetailVO.setTransactionDetailID(UserSession.getInstance().getSessionRef())
            transactionDetailVO.setVoidRefID(transactionDetailDAO.getVoidRefID())
            transactionDetailVO.setBatchNo(transactionDetailDAO.getBatchNo())

            transactionDetailVO.setApprovalCode(transactionDetailDAO.getApprovalCode())
            val appTerminalDAO = transactionDetailDAO.getApplication()
            val applicationTerminalVO = ApplicationTerminalVO()
            if (appTerminalDAO != null) {
                applicationTerminalVO.setTerminalID(appTerminalDAO.getTerminalID())
                applicationTerminalVO.setMerchantID(appTerminalDAO.getMerchantID())
                applicationTerminalVO.setApplicationName(appTerminalDAO.getApplicationName())
                applicationTerminalVO.setApplicationDescription(
                    appTerminalDAO.getApplicationDescription()
                )
                applicationTerminalVO.setCipheredPINKey(appTerminalDAO.getCipheredPINKey())
                applicationTerminalVO.setKeyCheckValue(appTerminalDAO.getKeyCheckValue())
            }
            // The shared companion applicationTerminal is replaced on every conversion. It becomes
            // an empty VO when the DAO carries no application.
            applicationTerminal = applicationTerminalVO

            val eppPackageVO = EppPackageVO()
            val eppPackageDAO = transactionDetailDAO.getEppPackage()
            if (eppPackageDAO != null) {
                eppPackageVO.setEppPackageID(eppPackageDAO.getEppPackageID())
                eppPackageVO.setEppPackageName(eppPackageDAO.getEppPackageName())
                if (eppPackageDAO.getEppTierList() != null) {
                    if ((eppPackageDAO.getEppTierList()?.size ?: 0) > 0) {
                        val eppTierVOList = ArrayList<EppTierVO>()
                        for (eppTierDAO in eppPackageDAO.getEppTierList()!!) {
                            val eppTierVO = EppTierVO()
                            eppTierVO.setCUF(eppTierDAO.getCUF())
                            eppTierVO.setInstallAmount(eppTierDAO.getInstallAmount())
                            eppTierVO.setTerm(eppTierDAO.getTerm())
                            eppTierVO.setInterest(eppTierDAO.getInterest())
                            eppTierVO.setFirstAmount(eppTierDAO.getFirstAmount())
                            eppTierVOList.add(eppTierVO)
                        }

                        eppPackageVO.setEppTierList(eppTierVOList)
                    }
                }
            }

            transactionDetailVO.setApplicationTerminal(applicationTerminal)
            transactionDetailVO.setTraceNo(transactionDetailDAO.getTraceNo())
            transactionDetailVO.setRrefNo(transactionDetailDAO.getRREFNo())
            transactionDetailVO.setTransactionCert(transactionDetailDAO.getTransactionCert())
            transactionDetailVO.setAmountAuthorized(transactionDetailDAO.getAmountAuthorized())
            transactionDetailVO.setAmountTip(transactionDetailDAO.getAmountTip())
            transactionDetailVO.setAmountSurcharge(transactionDetailDAO.getAmountSurcharge())
            transactionDetailVO.setApplicationLabel(transactionDetailDAO.getApplicationLabel())
            transactionDetailVO.setMaskedPAN(transactionDetailDAO.getMaskedPAN())
            transactionDetailVO.setCardHolderName(transactionDetailDAO.getCardHolderName())
            transactionDetailVO.setItemDescription(transactionDetailDAO.getItemDescription())
            // A fixed display mask of four groups of four digits.
            transactionDetailVO.setNoMaskFormat("#### #### #### ####")
            transactionDetailVO.setMaxRefundAllowed(transactionDetailDAO.getMaxRefundAllowed())
            transactionDetailVO.setReceiptUrl(transactionDetailDAO.getReceiptUrl())
            val cardType = transactionDetailDAO.getCardType()
            // Here a null or empty card type leaves the field unset. The status-query paths set 0
            // instead, and a non-numeric value throws.
            if (!cardType.isNullOrEmpty()) {
                transactionDetailVO.setCardType(cardType.toInt())
            }
            transactionDetailVO.setInvoiceNumber(transactionDetailDAO.getInvoiceNumber())
            transactionDetailVO.setPaymentModeId(transactionDetailDAO.getPaymentModeId())
            transactionDetailVO.setQrId(transactionDetailDAO.getQrId())
            transactionDetailVO.setRppId(transactionDetailDAO.getRppId())
            val imageByte = transactionDetailDAO.getItemImage()
            if (imageByte != null)  {
                if (imageByte.isNotEmpty()) {
                    val imageBitmap = DisplayUtils.decodeBitmap(transactionDetailDAO.getItemImage())
                    if (imageBitmap != null)  {
                        transactionDetailVO.setItemImage(imageBitmap.toString())
                    }
                }
            }
            // The last converted detail is kept in SessionState. This also happens when the caller
            // only wanted a status query.
            SessionState.getInstance().transactionDetail = transactionDetailVO
        }
        return transactionDetailVO
    }

    fun buildResponseVO(dao: Any?): Any? {
        var vo: Any? = null
        if (dao != null) {
            // Each branch casts the dao to the type that matches serviceType2, so the two must
            // agree. Any service type not listed here produces a bare Any() rather than null.
            when (serviceType2) {
                ServiceType.ServiceTypePayment, ServiceType.ServiceTypePaymentReaderKernel,
                ServiceType.ServiceTypeContactlessPaymentTriggeredOnBoard, ServiceType.ServiceTypeContactlessPaymentTriggeredOnBoardV2, ServiceType.ServiceTypeQuickChipCompletion -> {
                    val paymentVO = PaymentVO()
                    vo = paymentVO
                    val paymentDAO = dao as PaymentDAO
                    paymentVO.setContactlessCVMType(paymentDAO.getContactlessCVMType())
                    paymentVO.setTransactionID(paymentDAO.getTransactionID())
                    paymentVO.setSendReceipt(paymentDAO.isSendReceipt())
                    if (paymentDAO.getAppResult() != null) {
                        paymentVO.setApplicationResultVO(ApplicationResultVO())
                        val applicationResultVO = paymentVO.getApplicationResultVO()
                        if (applicationResultVO != null) {
                            // For the V2 contactless flow the transaction request ID is read from
                            // the top-level DAO. Every other payment type listed above reads it
                            // from the app result.
                            if (serviceType2 == ServiceType.ServiceTypeContactlessPaymentTriggeredOnBoardV2) {
                                applicationResultVO.setTransactionRequestID(paymentDAO.getTransactionRequestID())
                            } else {
                                applicationResultVO.setTransactionRequestID(paymentDAO.getAppResult().getTransactionRequestID())
                            }
                            applicationResultVO.setTransactionID(paymentDAO.getAppResult().getTransactionID())
                            // A null or empty STAN maps to 0, and any other value is parsed as an
                            // integer, e.g. "000123" gives 123. A non-numeric STAN throws
                            // NumberFormatException.
                            applicationResultVO.setStan(if (paymentDAO.getAppResult().getStan()?.isNotEmpty() == true) paymentDAO.getAppResult().getStan()!!.toInt() else 0)
                            applicationResultVO.setPan(paymentDAO.getAppResult().getPan())
                            applicationResultVO.setCardHolderName(paymentDAO.getAppResult().getCardHolderName())
                            applicationResultVO.setApplicationLabel(paymentDAO.getAppResult().getApplicationLabel())
                            applicationResultVO.setAmountAuthorized(paymentDAO.getAppResult().getAmountAuthorized())
                            applicationResultVO.setAmountCashOut(paymentDAO.getAppResult().getAmountCashOut())
                            applicationResultVO.setAmountTip(paymentDAO.getAppResult().getAmountTip())
                            applicationResultVO.setAmountSurcharge(paymentDAO.getAppResult().getAmountSurcharge())
                            applicationResultVO.setInvoiceNumber(paymentDAO.getAppResult().getInvoiceNumber())
                            applicationResultVO.setAuthCode(paymentDAO.getAppResult().getAuthCode())
                            applicationResultVO.setTraceNo(paymentDAO.getAppResult().getTraceNo())
                            applicationResultVO.setAidICC(paymentDAO.getAppResult().getAidICC())
                            applicationResultVO.setSignRequired(paymentDAO.getAppResult().isSignRequired())
                            applicationResultVO.setCardType(paymentDAO.getAppResult().getCardType())
                            applicationResultVO.setCvmType(paymentDAO.getAppResult().getCvmType())
                            applicationResultVO.setTncUrl(paymentDAO.getAppResult().getTncUrl())
                            applicationResultVO.setReceiptTime(paymentDAO.getAppResult().getReceiptTime())
                            applicationResultVO.setReceiptDate(paymentDAO.getAppResult().getReceiptDate())
                            applicationResultVO.setApplicationCryptogram(paymentDAO.getAppResult().getApplicationCryptogram())
                            applicationResultVO.setContactlessCVMType(paymentDAO.getContactlessCVMType())
                            applicationResultVO.setTerminalVerificationResults(paymentDAO.getAppResult().getTerminalVerificationResults())
                            applicationResultVO.setBatchNo(paymentDAO.getAppResult().getBatchNumber())
                            applicationResultVO.setRrefNo(paymentDAO.getAppResult().getRREFNo())
                            applicationResultVO.setSendReceipt(paymentDAO.getAppResult().getIsSendReceipt())
                            applicationResultVO.setReceiptUrl(paymentDAO.getAppResult().getReceiptUrl())
                            applicationResultVO.setAmountOrigin(paymentDAO.getAppResult().getAmountOrigin())
                            applicationResultVO.setAmountDiscount(paymentDAO.getAppResult().getAmountDiscount())
                        }

                        if (paymentDAO.getEppTierList() != null) {
                            // Top-level tiers copy only CUF, instalment amount and term. Tiers
                            // inside the package also copy plan code, first amount and interest.
                            if (paymentDAO.getEppTierList().size > 0) {
                                paymentVO.setEppTierList(ArrayList<EppTierVO>())
                                val eppTierVOList = ArrayList<EppTierVO>()
                                for (eppTierDAO in paymentDAO.getEppTierList()) {
                                    val eppTierVO = EppTierVO()
                                    eppTierVO.setCUF(eppTierDAO.getCUF())
                                    eppTierVO.setInstallAmount(eppTierDAO.getInstallAmount())
                                    eppTierVO.setTerm(eppTierDAO.getTerm())
                                    eppTierVOList.add(eppTierVO)
                                }
                                paymentVO.setEppTierList(eppTierVOList)
                            }
                        }

                        if (paymentDAO.getEppPackage() != null) {
                            paymentVO.setEppPackage(EppPackageVO())
                            val eppPackageVO = paymentVO.getEppPackage()
                            if (eppPackageVO != null) {
                                eppPackageVO.setEppPackageName(paymentDAO.getEppPackage().getEppPackageName())
                                eppPackageVO.setEppPackageID(paymentDAO.getEppPackage().getEppPackageID())
                                eppPackageVO.setFinalPaymentAmount(paymentDAO.getEppPackage().getFinalPaymentAmount())
                                if (paymentDAO.getEppPackage().getEppTierList() != null) {
                                    if (paymentDAO.getEppPackage().getEppTierList().size > 0) {
                                        val eppTierVOList = ArrayList<EppTierVO>()
                                        for (eppTierDAO in paymentDAO.getEppPackage()
                                            .getEppTierList()) {
                                            val eppTierVO = EppTierVO()
                                            eppTierVO.setCUF(eppTierDAO.getCUF())
                                            eppTierVO.setInstallAmount(eppTierDAO.getInstallAmount())
                                            eppTierVO.setTerm(eppTierDAO.getTerm())
                                            eppTierVO.setPlanCode(eppTierDAO.getPlanCode())
                                            eppTierVO.setFirstAmount(eppTierDAO.getFirstAmount())
                                            eppTierVO.setInterest(eppTierDAO.getInterest())
                                            eppTierVOList.add(eppTierVO)
                                        }
                                        eppPackageVO.setEppTierList(eppTierVOList)
                                    }
                                }
                            }
                        }
                        // This is reached only inside the app-result check, so getAppResult() is
                        // non-null here.
                        if (paymentDAO.getAppResult().getStatus() != null) {
                            val applicationResultVO = paymentVO.getApplicationResultVO()
                            if (applicationResultVO != null) {
                                applicationResultVO.setStatus(StatusVO())
                                // A null or empty status code maps to 0, otherwise it is parsed,
                                // e.g. "05" gives 5. A non-numeric code throws.
                                applicationResultVO.getStatus().setCode(
                                    if (paymentDAO.getAppResult().getStatus().getCode()?.isNotEmpty() == true) paymentDAO.getAppResult()
                                        .getStatus().getCode()!!.toInt() else 0
                                )
                                applicationResultVO.getStatus()
                                    .setMessage(paymentDAO.getAppResult().getStatus().getMessage())
                            }
                        }
                    }
                    // This runs for every payment response, even one without an app result. In
                    // that case the session's application result is set to null and any earlier
                    // value is cleared.
                    val sessionState = SessionState.getInstance()
                    sessionState.applicationResult = paymentVO.getApplicationResultVO()
                    sessionState.eppPackage = paymentVO.getEppPackage()
                }

                ServiceType.ServiceTypePaymentMagStripe -> {
                    val paymentVO = PaymentVO()
                    vo = paymentVO
                    val paymentMagStripeDAO = dao as PaymentMagStripeDAO
                    if (paymentMagStripeDAO.getAppResult() != null) {
                        paymentVO.setApplicationResultVO(ApplicationResultVO())
                        val applicationResultVO = paymentVO.getApplicationResultVO()
                        if (applicationResultVO != null) {
                            // Magstripe results take the request and transaction IDs from the
                            // top-level DAO, not from the app result.
                            applicationResultVO.setTransactionRequestID(paymentMagStripeDAO.getTransactionRequestID())
                            applicationResultVO.setTransactionID(paymentMagStripeDAO.getTransactionID())
                            applicationResultVO.setPan(paymentMagStripeDAO.getAppResult().getPan())
                            applicationResultVO.setCardHolderName(paymentMagStripeDAO.getAppResult().getCardHolderName())
                            applicationResultVO.setApplicationLabel(paymentMagStripeDAO.getAppResult().getApplicationLabel())
                            applicationResultVO.setAmountAuthorized(paymentMagStripeDAO.getAppResult().getAmountAuthorized())
                            applicationResultVO.setAmountTip(paymentMagStripeDAO.getAppResult().getAmountTip())
                            applicationResultVO.setAmountSurcharge(paymentMagStripeDAO.getAppResult().getAmountSurcharge())
                            applicationResultVO.setInvoiceNumber(paymentMagStripeDAO.getAppResult().getInvoiceNumber())
                            applicationResultVO.setAuthCode(paymentMagStripeDAO.getAppResult().getAuthCode())
                            applicationResultVO.setTraceNo(paymentMagStripeDAO.getAppResult().getTraceNo())
                            applicationResultVO.setSignRequired(paymentMagStripeDAO.getAppResult().isSignRequired())
                            applicationResultVO.setCardType(paymentMagStripeDAO.getAppResult().getCardType())
                            applicationResultVO.setCvmType(paymentMagStripeDAO.getAppResult().getCvmType())
                            applicationResultVO.setReceiptUrl(paymentMagStripeDAO.getAppResult().getReceiptUrl())
                        }

                        // Magstripe tiers copy only CUF, instalment amount and term, in both the
                        // top-level list and the package list.
                        if (paymentMagStripeDAO.getEppTierList() != null) {
                            if (paymentMagStripeDAO.getEppTierList().size > 0) {
                                val eppTierVOList = ArrayList<EppTierVO>()
                                for (eppTierDAO in paymentMagStripeDAO.getEppTierList()) {
                                    val eppTierVO = EppTierVO()
                                    eppTierVO.setCUF(eppTierDAO.getCUF())
                                    eppTierVO.setInstallAmount(eppTierDAO.getInstallAmount())
                                    eppTierVO.setTerm(eppTierDAO.getTerm())
                                    eppTierVOList.add(eppTierVO)
                                }
                                paymentVO.setEppTierList(eppTierVOList)
                            }
                        }

                        if (paymentMagStripeDAO.getEppPackage() != null) {
                            paymentVO.setEppPackage(EppPackageVO())
                            val eppPackageVO = paymentVO.getEppPackage()
                            if (eppPackageVO != null) {
                                eppPackageVO.setEppPackageName(paymentMagStripeDAO.getEppPackage().getEppPackageName())
                                eppPackageVO.setEppPackageID(paymentMagStripeDAO.getEppPackage().getEppPackageID())
                                eppPackageVO.setFinalPaymentAmount(paymentMagStripeDAO.getEppPackage().getFinalPaymentAmount())
                                if (paymentMagStripeDAO.getEppPackage().getEppTierList() != null) {
                                    if (paymentMagStripeDAO.getEppPackage().getEppTierList().size > 0) {
                                        val eppTierVOList = ArrayList<EppTierVO>()
                                        for (eppTierDAO in paymentMagStripeDAO.getEppPackage()
                                            .getEppTierList()) {
                                            val eppTierVO = EppTierVO()
                                            eppTierVO.setCUF(eppTierDAO.getCUF())
                                            eppTierVO.setInstallAmount(eppTierDAO.getInstallAmount())
                                            eppTierVO.setTerm(eppTierDAO.getTerm())
                                            eppTierVOList.add(eppTierVO)
                                        }
                                        eppPackageVO.setEppTierList(eppTierVOList)
                                    }
                                }
                            }
                        }
                        if (paymentMagStripeDAO.getAppResult().getStatus() != null) {
                            val applicationResultVO = paymentVO.getApplicationResultVO()
                            if (applicationResultVO != null) {
                                applicationResultVO.setStatus(StatusVO())
                                applicationResultVO.getStatus().setCode(
                                    if (paymentMagStripeDAO.getAppResult().getStatus().getCode()?.isNotEmpty() == true) paymentMagStripeDAO.getAppResult()
                                        .getStatus().getCode()!!.toInt() else 0
                                )
                                applicationResultVO.getStatus()
                                    .setMessage(paymentMagStripeDAO.getAppResult().getStatus().getMessage())
                            }
                        }
                    }
                    val sessionState = SessionState.getInstance()
                    sessionState.applicationResult = paymentVO.getApplicationResultVO()
                    sessionState.eppPackage = paymentVO.getEppPackage()
                }

                ServiceType.ServiceTypeRefund, ServiceType.ServiceTypeRefundMagStripe -> {
                    val paymentVO = PaymentVO()
                    vo = paymentVO
                    // A safe cast is used, so a response of another type yields a PaymentVO with
                    // no application result instead of a ClassCastException.
                    val refundDAO: RefundDAO? = dao as? RefundDAO
                    val appResultDAO: Any? = refundDAO?.getAppResult()
                    if (refundDAO != null && appResultDAO != null) {
                        paymentVO.setApplicationResultVO(ApplicationResultVO())
                        val applicationResultVO = paymentVO.getApplicationResultVO()
                        if (applicationResultVO != null) {
                            applicationResultVO.setStan(if (refundDAO.getAppResult().getStan()?.isNotEmpty() == true) refundDAO.getAppResult().getStan()!!.toInt() else 0)
                            applicationResultVO.setPan(refundDAO.getAppResult().getPan())
                            applicationResultVO.setCardHolderName(refundDAO.getAppResult().getCardHolderName())
                            applicationResultVO.setApplicationLabel(refundDAO.getAppResult().getApplicationLabel())
                            applicationResultVO.setAmountAuthorized(refundDAO.getAppResult().getAmountAuthorized())
                            applicationResultVO.setAmountTip(refundDAO.getAppResult().getAmountTip())
                            applicationResultVO.setAmountSurcharge(refundDAO.getAppResult().getAmountSurcharge())
                            applicationResultVO.setInvoiceNumber(refundDAO.getAppResult().getInvoiceNumber())
                            applicationResultVO.setAuthCode(refundDAO.getAppResult().getAuthCode())
                            applicationResultVO.setTraceNo(refundDAO.getAppResult().getTraceNo())

                            applicationResultVO.setReceiptUrl(refundDAO.getAppResult().getReceiptUrl())
                            // A chip refund takes its request ID and AID from the app result. A
                            // magstripe refund takes its request ID from the top-level DAO and
                            // sets no AID.
                            if (serviceType2 == ServiceType.ServiceTypeRefund) {
                                applicationResultVO.setTransactionRequestID(refundDAO.getAppResult().getTransactionRequestID())
                                applicationResultVO.setTransactionID(refundDAO.getTransactionID())
                                applicationResultVO.setAidICC(refundDAO.getAppResult().getAidICC())
                            } else {
                                applicationResultVO.setTransactionRequestID(refundDAO.getTransactionRequestID())
                                applicationResultVO.setTransactionID(refundDAO.getTransactionID())
                            }

                            if (refundDAO.getAppResult().getStatus() != null) {
                                val applicationResultVO2 = paymentVO.getApplicationResultVO()
                                if (applicationResultVO2 != null) {
                                    applicationResultVO2.setStatus(StatusVO())
                                    applicationResultVO2.getStatus().setCode(
                                        if (refundDAO.getAppResult().getStatus().getCode()?.isNotEmpty() == true) refundDAO.getAppResult()
                                            .getStatus().getCode()!!.toInt() else 0
                                    )
                                    applicationResultVO2.getStatus()
                                        .setMessage(refundDAO.getAppResult().getStatus().getMessage())
                                }
                            }
                        }
                    }
                    // Refunds store only the application result. The session's EPP package keeps
                    // whatever the last payment left there.
                    SessionState.getInstance().applicationResult = paymentVO.getApplicationResultVO()
                }
                ServiceType.ServiceTypeConfirmPayment -> {
                    val confirmPaymentVO = ConfirmPaymentVO()
                    vo = confirmPaymentVO
                    // This branch is reached only with a non-null dao. The nullable cast just
                    // makes the reads below null-safe.
                    val confirmPaymentDAO = dao as ConfirmPaymentDAO?
                    confirmPaymentVO.setTransactionDetail(TransactionDetailVO())
                    val transactionDetailVO = confirmPaymentVO.getTransactionDetail()
                    if (transactionDetailVO != null) {
                        transactionDetailVO.setTransactionID(
                            if (confirmPaymentDAO?.getTransactionDetail() != null)
                                confirmPaymentDAO.getTransactionDetail().getTransactionID() else null
                        )
                    }
                    confirmPaymentVO.setReceiptUrl(confirmPaymentDAO?.getReceiptURL())
                    confirmPaymentVO.setTransactionID(confirmPaymentDAO?.getTransactionID())
                }
                ServiceType.ServiceTypeUploadSignature -> {
                    val uploadVO = UploadSignatureVO()
                    vo = uploadVO
                    val uploadDAO = dao as UploadSignatureDAO
                    uploadVO.setTransactionID(uploadDAO.getTransactionID())
                }

                else -> vo = Any()
            }
        }
        return vo
    }

    fun selectCvmType(selectedCVMType: String) {
        ServiceInvoker.selectCvmType(selectedCVMType)
    }

    /**
     * Only the account ID and name are passed on to the service.
     */
    fun selectAccount(selectedAccount: MCCSAccountVO) {
        val mccsAccountDAO = MCCSAccountDAO()
        mccsAccountDAO.setAccountID(selectedAccount.getAccountID())
        mccsAccountDAO.setAccountName(selectedAccount.getAccountName())
        ServiceInvoker.selectAccount(mccsAccountDAO)
    }

    override fun onApplicationIdsReceived(applicationIds: List<ApplicationIDDAO>?) {
        val applications = ArrayList<ApplicationEntry>()
        if (applicationIds != null) {
            for (applicationIdDAO in applicationIds) {
                val applicationEntry = ApplicationEntry()
                applicationEntry.setPreferredName(applicationIdDAO.getPreferredName())
                applicationEntry.setApplicationLabel(applicationIdDAO.getApplicationLabel())
                applicationEntry.setAidIcc(applicationIdDAO.getAidICC())
                // The display name falls back in order: preferred name, then application label,
                // then AID. For example, an empty preferred name with label "VISA" shows "VISA".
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
        // The listener receives an empty list when no application IDs arrive.
        listener?.onCardsLoaded(applications)
    }

    fun selectAid(selectedAID: String) {
        ServiceInvoker.selectAid(selectedAID)
    }

    fun submitVerification(flag: Boolean?, value: String?) {
        ServiceInvoker.submitVerification(flag, value)
    }

    /**
     * A null terminal list gives the listener an empty list.
     */
    override fun onAppTerminalsReceived(appTerminals: List<AppTerminalDAO>?) {
        val applicationTerminals = ArrayList<ApplicationTerminalVO>()
        if (appTerminals != null) {
            for (appTerminalDAO in appTerminals) {
                val appTerminalVO = ApplicationTerminalVO()
                appTerminalVO.setTerminalID(appTerminalDAO.getTerminalID())
                appTerminalVO.setMerchantID(appTerminalDAO.getMerchantID())
                val eppTierVOList = ArrayList<EppTierVO>()
                // The VO's tier list is set only when the DAO has one. An empty DAO list gives an
                // empty VO list, and a null one leaves it unset.
                if (appTerminalDAO.getEppTierList() != null) {
                    for (eppTierDAO in appTerminalDAO.getEppTierList()) {
                        val eppTierVO = EppTierVO()
                        eppTierVO.setPlanCode(eppTierDAO.getPlanCode())
                        eppTierVO.setCUF(eppTierDAO.getCUF())
                        eppTierVO.setInstallAmount(eppTierDAO.getInstallAmount())
                        eppTierVO.setTerm(eppTierDAO.getTerm())
                        eppTierVO.setInterest(eppTierDAO.getInterest())
                        eppTierVO.setFirstAmount(eppTierDAO.getFirstAmount())
                        eppTierVOList.add(eppTierVO)
                    }
                    appTerminalVO.setEppTierList(eppTierVOList)
                }
                appTerminalVO.setApplicationName(appTerminalDAO.getApplicationName())
                appTerminalVO.setApplicationDescription(appTerminalDAO.getApplicationDescription())
                applicationTerminals.add(appTerminalVO)
            }
        }
        listener?.onTerminalsLoaded(applicationTerminals)
    }

    fun selectApplication(selectedApplication: ApplicationTerminalVO) {
        val appTerminalDAO = AppTerminalDAO()
        appTerminalDAO.setTerminalID(selectedApplication.getTerminalID())
        appTerminalDAO.setMerchantID(selectedApplication.getMerchantID())
        val eppTierDaoList = ArrayList<EppTierDAO>()
        for (eppTierVO in selectedApplication.getEppTierList()) {
            val eppTierDAO = EppTierDAO()
            eppTierDAO.setPlanCode(eppTierVO.getPlanCode())
            eppTierDAO.setCUF(eppTierVO.getCUF())
            eppTierDAO.setInstallAmount(eppTierVO.getInstallAmount())
            eppTierDAO.setTerm(eppTierVO.getTerm())
            eppTierDAO.setInterest(eppTierVO.getInterest())
            eppTierDAO.setFirstAmount(eppTierVO.getFirstAmount())
            eppTierDaoList.add(eppTierDAO)
        }
        appTerminalDAO.setEppTierList(eppTierDaoList)
        appTerminalDAO.setApplicationName(selectedApplication.getApplicationName())
        appTerminalDAO.setApplicationDescription(selectedApplication.getApplicationDescription())
        ServiceInvoker.selectApplication(appTerminalDAO)
    }

    /**
     * Unlike onPinRequired, this also forwards the PAN token and the wrong-PIN flag. A null DAO
     * sends an empty request.
     */
    override fun onPinVerificationRequired(pinVerificationDAO: PinVerificationDAO?) {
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
     * The service receives the application with its full tier list, plus the chosen tier as a
     * separate object.
     */
    fun selectApplicationAndTier(
        selectedApplication: ApplicationTerminalVO,
        selectedEppTier: EppTierVO
    ) {
        //application
        val appTerminalDAO = AppTerminalDAO()
        appTerminalDAO.setTerminalID(selectedApplication.getTerminalID())
        appTerminalDAO.setMerchantID(selectedApplication.getMerchantID())
        val eppTierDaoList = ArrayList<EppTierDAO>()
        for (eppTierVO in selectedApplication.getEppTierList()) {
            val eppTierDAO = EppTierDAO()
            eppTierDAO.setPlanCode(eppTierVO.getPlanCode())
            eppTierDAO.setCUF(eppTierVO.getCUF())
            eppTierDAO.setInstallAmount(eppTierVO.getInstallAmount())
            eppTierDAO.setTerm(eppTierVO.getTerm())
            eppTierDAO.setInterest(eppTierVO.getInterest())
            eppTierDAO.setFirstAmount(eppTierVO.getFirstAmount())
            eppTierDaoList.add(eppTierDAO)
        }
        appTerminalDAO.setEppTierList(eppTierDaoList)
        appTerminalDAO.setApplicationName(selectedApplication.getApplicationName())
        appTerminalDAO.setApplicationDescription(selectedApplication.getApplicationDescription())

        //epp tier
        val eppTierDAO = EppTierDAO()
        eppTierDAO.setPlanCode(selectedEppTier.getPlanCode())
        eppTierDAO.setCUF(selectedEppTier.getCUF())
        eppTierDAO.setInstallAmount(selectedEppTier.getInstallAmount())
        eppTierDAO.setTerm(selectedEppTier.getTerm())
        eppTierDAO.setInterest(selectedEppTier.getInterest())
        eppTierDAO.setFirstAmount(selectedEppTier.getFirstAmount())
        ServiceInvoker.selectApplicationAndTier(appTerminalDAO, eppTierDAO)
    }

    /**
     * A null DAO still notifies the listener, with an empty request.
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
     * A null DAO still notifies the listener, with an empty VO.
     */
    override fun onRewardPointTransaction(rewardPointTransactionDAO: RewardPointTransactionDAO?) {
        val vo = RewardPointTransactionVO()
        if (rewardPointTransactionDAO != null) {
            vo.setOriginalAmount(rewardPointTransactionDAO.getOriginalAmount())
            vo.setNetAmount(rewardPointTransactionDAO.getNetAmount())
            vo.setAmountEquivalent(rewardPointTransactionDAO.getAmountEquivalent())
            vo.setRedeemPoints(rewardPointTransactionDAO.getRedeemPoints())
            vo.setAvailablePoints(rewardPointTransactionDAO.getAvailablePoints())
        }
        listener?.onRewardPointTransaction(vo)
    }

    override fun onAborted() {
        listener?.onAborted()
    }

    override fun onCardReadStarted() {
        listener?.onCardReadStarted()
    }

    override fun onInstantRebate(instantRebateDAO: InstantRebateDAO?) {
        val vo = InstantRebateVO()
        if (instantRebateDAO != null) {
            vo.setAmount(instantRebateDAO.getAmount())
            vo.setAmountNet(instantRebateDAO.getAmountNet())
            vo.setAmountDiscount(instantRebateDAO.getAmountDiscount())
            vo.setRoundingAdjustment(instantRebateDAO.getRoundingAdjustment())
        }
        listener?.onInstantRebate(vo)
    }

    /**
     * Null accounts give the listener an empty list rather than null.
     */
    override fun onAccountsReceived(accounts: List<MCCSAccountDAO>?) {
        val accountVOList = ArrayList<MCCSAccountVO>()
        if (accounts != null) {
            for (account in accounts) {
                val accountVO = MCCSAccountVO()
                accountVO.setAccountID(account.getAccountID())
                accountVO.setAccountName(account.getAccountName())
                accountVOList.add(accountVO)
            }
        }
        listener?.onAccountsReceived(accountVOList)
    }

    override fun onSelectionCleared() {
        listener?.onSelectionCleared()
    }

    /**
     * Both arguments must be non-null. The !! throws before the listener is told of the error.
     */
    override fun onServiceError(serviceType: ServiceType?, error: ReaderException?) {
        lastError = handleError(serviceType!!, error!!)
        listener?.onServiceError(serviceType, lastError!!)
    }

    override fun onProcessing() {
        listener?.onProcessing()
    }

    override fun onServiceResponse(serviceType: ServiceType?, dao: Any?) {
        // serviceType2 must be set before buildResponseVO runs, because that method picks its
        // mapping from this field and not from an argument. Swapping the two lines would map each
        // response with the previous call's type.
        serviceType2 = serviceType
        val vo: Any? = buildResponseVO(dao)
        // The dao must be non-null. buildResponseVO returns null for a null dao, and the !! then
        // throws instead of notifying the listener.
        listener?.onServiceResult(serviceType!!, vo!!)
    }

    override fun onCancelled() {
        listener?.onCancelled()
    }
}
