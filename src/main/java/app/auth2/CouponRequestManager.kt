/*
 * Sends coupon-related requests (cash coupon, logon, release, update, validate, send form) to a
 * remote service and reports each outcome to a ServiceListener. Every request method follows the
 * same path: it stores the caller's Context on the manager, copies the needed fields from the
 * caller's VO into a fresh DAO pair, and passes that to ServiceInvoker.invoke with a fixed
 * ServiceType. Replies arrive through an anonymous ServiceCallback. On success, the reply is
 * mapped back into a new VO and passed to dispatchResult. On failure, handleError turns the
 * ReaderException into lastError, which goes to dispatchError. One shared instance holds context
 * and lastError, so each call overwrites the values left by the call before it.
 */
package app.auth2

import android.content.Context
import app.service.ServiceCallback
import app.service.ServiceInvoker
import mpos.model.AppConfig
import error.ErrorType
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileMPOSCore.service.dao.CashCouponDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.CashCouponServiceDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.CouponReleaseDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.CouponReleaseServiceDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.CouponUpdateDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.CouponUpdateServiceDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.CouponValidateDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.CouponValidateServiceDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.SendFormDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.SendFormServiceDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.LogonModelDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.LogonServiceModelDAO
import my.com.elnefen.mpos.common.Enums.ApplicationIdentifier
import my.com.elnefen.mpos.model.vo.CashCouponServiceVO
import my.com.elnefen.mpos.model.vo.CouponReleaseServiceVO
import my.com.elnefen.mpos.model.vo.CouponUpdateServiceVO
import my.com.elnefen.mpos.model.vo.CouponUpdateVO
import my.com.elnefen.mpos.model.vo.CouponValidateServiceVO
import my.com.elnefen.mpos.model.vo.CouponValidateVO
import my.com.elnefen.mpos.model.vo.LogonServiceVO
import my.com.elnefen.mpos.model.vo.LogonVO
import my.com.elnefen.mpos.model.vo.SendFormServiceVO
import app.config2.UserSession

/**
 * A single manager is shared by all callers, and it can only be reached through getInstance(). Each
 * request copies the caller's VO into a fresh service DAO and sends it through ServiceInvoker. The
 * outcome goes back to the listener as a VO, never as the DAO.
 */
class CouponRequestManager private constructor() : ServiceErrorHandler() {
    /**
     * Starts at 0 and is overwritten with the configured identifier, which may be null, every time
     * appCode is read. Nothing else in this class writes it.
     */
    var applicationId: Int? = 0

    // Appcode
    val appCode: String?
        get() {
            // The identifier is read fresh from AppConfig on each access, so the result follows
            // the current configuration rather than a cached value.
            val applicationId = AppConfig.getInstance().applicationIdentifier
            // The read is stored on the manager as a side effect of the getter, so reading appCode
            // changes applicationId.
            this.applicationId = applicationId
            // The branches are tested in order and the first match wins. Example: a null
            // identifier fails every non-null check and falls through to the final else, which
            // returns FP00001, while applicationId is left null.
            if (applicationId != null && applicationId == ApplicationIdentifier.CIMB.value) {
                return "FP00001"
            } else if (applicationId != null && applicationId == ApplicationIdentifier.CIMBNiaga.value) {
                return "FP00001"
            } else if (applicationId != null && applicationId == ApplicationIdentifier.HLB.value) {
                return "FP00001"
            } else if (applicationId != null && applicationId == ApplicationIdentifier.MBB.value) {
                // This branch and the FassBayar branch below are the only ones whose code differs
                // from the FP00001 value returned by every other branch.
                return "MBB00001"
            } else if (applicationId != null && applicationId == ApplicationIdentifier.KGI.value) {
                return "FP00001"
            } else if (applicationId != null && applicationId == ApplicationIdentifier.Fasspay.value) {
                return "FP00001"
            } else if (applicationId != null && applicationId == ApplicationIdentifier.Valbeno.value) {
                return "FP00001"
            } else if (applicationId != null && applicationId == ApplicationIdentifier.FassBayar.value) {
                return "80001"
            } else if (applicationId != null && applicationId == ApplicationIdentifier.Maxis.value) {
                return "FP00001"
            } else if (applicationId != null && applicationId == ApplicationIdentifier.Digio.value) {
                return "FP00001"
            } else return if (applicationId != null) {
                "FP00001"
            } else "FP00001"
        }

    /**
     * Requests a cash coupon. Only phone, terminalAccountId, partnerCode, amount and currencyCode
     * are sent. If cashCouponVO is null, the safe calls set all five to null and the request is
     * still sent.
     */
    fun requestCashCoupon(
        context: Context,
        cashCouponServiceVO: CashCouponServiceVO,
        listener: ServiceListener
    ) {
        // The context is stored on the shared manager before the call, so a later request from any
        // caller replaces it.
        this.context = context
        val cashCouponServiceDao = CashCouponServiceDAO()
        val cashCouponDao = CashCouponDAO()
        cashCouponDao.phone = cashCouponServiceVO.cashCouponVO?.phone
        cashCouponDao.terminalAccountId = cashCouponServiceVO.cashCouponVO?.terminalAccountId
        cashCouponDao.partnerCode = cashCouponServiceVO.cashCouponVO?.partnerCode
        cashCouponDao.amount = cashCouponServiceVO.cashCouponVO?.amount
        cashCouponDao.currencyCode = cashCouponServiceVO.cashCouponVO?.currencyCode
        cashCouponServiceDao.cashCouponDAO = cashCouponDao
        ServiceInvoker.invoke(
            context,
            ServiceType.ServiceTypeCashCoupon,
            cashCouponServiceDao,
            object : ServiceCallback {
                // The reply object is not read. The listener always gets a freshly built
                // CashCouponServiceVO with no fields copied into it, so success is the only
                // information passed on.
                override fun onSuccess(serviceType: ServiceType, responseObject: Any?) {
                    val cashCouponServiceVO = CashCouponServiceVO()
                    dispatchResult(serviceType, cashCouponServiceVO, listener)
                }

                // handleError builds the error from the service type and the exception, and the
                // result is kept in lastError. The !! on the following lines throws a
                // NullPointerException if handleError returns null.
                override fun onError(serviceType: ServiceType, error: ReaderException) {
                    lastError = handleError(serviceType, error)
                    when (lastError!!.errorType) {
                        ErrorType.SSErrorTypeUnknown -> {}
                        else -> {}
                    }
                    // lastError is read again here instead of a local value. A second request
                    // failing on another thread before this line could replace it.
                    dispatchError(serviceType, lastError!!, listener)
                }
            })
    }

    /**
     * Logs on for coupon use. The user ID comes from the current UserSession, not from the VO;
     * only terminalAccountId and partnerCode are taken from logonModelVO.
     */
    fun requestCouponLogon(
        context: Context,
        logonServiceModelVO: LogonServiceVO,
        listener: ServiceListener
    ) {
        this.context = context
        val logonServiceModelDao = LogonServiceModelDAO()
        val logonModelDao = LogonModelDAO()
        // userID is set on the outer service DAO, while the other two fields go on the inner
        // LogonModelDAO.
        logonServiceModelDao.userID = UserSession.getInstance().userId
        logonModelDao.terminalAccountId = logonServiceModelVO.logonModelVO?.terminalAccountId
        logonModelDao.partnerCode = logonServiceModelVO.logonModelVO?.partnerCode
        logonServiceModelDao.logonModelDAO = logonModelDao
        ServiceInvoker.invoke(
            context,
            ServiceType.ServiceTypeCouponLogon,
            logonServiceModelDao,
            object : ServiceCallback {
                // Unlike the cash coupon callback, this reply is read.
                override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                    // The cast throws a ClassCastException if the reply is not a
                    // LogonServiceModelDAO, and the field reads below assume logonModelDAO is
                    // present.
                    val logonServiceModelDao = responseObject as LogonServiceModelDAO
                    val logonServiceModelVO = LogonServiceVO()
                    val logonModelVO = LogonVO()
                    // Both a default question set (code, text, answer type) and a current question
                    // set are copied, along with hasCampaign. No other field of the reply reaches
                    // the listener.
                    logonModelVO.defaultQuestionCode =
                        logonServiceModelDao.logonModelDAO.defaultQuestionCode
                    logonModelVO.defaultQuestion = logonServiceModelDao.logonModelDAO.defaultQuestion
                    logonModelVO.defaultAnswerType =
                        logonServiceModelDao.logonModelDAO.defaultAnswerType
                    logonModelVO.questionCode = logonServiceModelDao.logonModelDAO.questionCode
                    logonModelVO.question = logonServiceModelDao.logonModelDAO.question
                    logonModelVO.answerType = logonServiceModelDao.logonModelDAO.answerType
                    logonModelVO.hasCampaign = logonServiceModelDao.logonModelDAO.hasCampaign
                    logonServiceModelVO.logonModelVO = logonModelVO
                    dispatchResult(serviceType, logonServiceModelVO, listener)
                }

                override fun onError(serviceType: ServiceType, error: ReaderException) {
                    // Error handling is the same as for the cash coupon request: the converted
                    // error is stored in lastError and then passed to dispatchError for this
                    // listener.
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
     * Releases a coupon identified by couponCode and transactionId, together with the terminal and
     * partner identifiers.
     */
    fun requestCouponRelease(
        context: Context,
        couponReleaseServiceVO: CouponReleaseServiceVO,
        listener: ServiceListener
    ) {
        this.context = context
        val couponReleaseServiceDao = CouponReleaseServiceDAO()
        val couponReleaseDao = CouponReleaseDAO()
        couponReleaseDao.couponCode = couponReleaseServiceVO.couponReleaseVO?.couponCode
        couponReleaseDao.terminalAccountId =
            couponReleaseServiceVO.couponReleaseVO?.terminalAccountId
        couponReleaseDao.partnerCode = couponReleaseServiceVO.couponReleaseVO?.partnerCode
        couponReleaseDao.transactionId = couponReleaseServiceVO.couponReleaseVO?.transactionId
        couponReleaseServiceDao.couponReleaseDAO = couponReleaseDao
        ServiceInvoker.invoke(
            context,
            ServiceType.ServiceTypeCouponRelease,
            couponReleaseServiceDao,
            object : ServiceCallback {
                // As with the cash coupon, the reply is ignored and an empty
                // CouponReleaseServiceVO is dispatched.
                override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                    val couponReleaseServiceVO = CouponReleaseServiceVO()
                    dispatchResult(serviceType, couponReleaseServiceVO, listener)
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
     * Sends the largest payload in this class, sixteen fields. A null couponUpdateVO turns every
     * one of them into null rather than stopping the request.
     */
    fun requestCouponUpdate(
        context: Context,
        couponUpdateServiceVO: CouponUpdateServiceVO,
        listener: ServiceListener
    ) {
        this.context = context
        val couponUpdateServiceDao = CouponUpdateServiceDAO()
        val couponUpdateDao = CouponUpdateDAO()
        couponUpdateDao.phone = couponUpdateServiceVO.couponUpdateVO?.phone
        couponUpdateDao.email = couponUpdateServiceVO.couponUpdateVO?.email
        couponUpdateDao.terminalAccountId = couponUpdateServiceVO.couponUpdateVO?.terminalAccountId
        couponUpdateDao.partnerCode = couponUpdateServiceVO.couponUpdateVO?.partnerCode
        couponUpdateDao.amount = couponUpdateServiceVO.couponUpdateVO?.amount
        couponUpdateDao.cardType = couponUpdateServiceVO.couponUpdateVO?.cardType
        couponUpdateDao.qrType = couponUpdateServiceVO.couponUpdateVO?.qrType
        couponUpdateDao.appLabel = couponUpdateServiceVO.couponUpdateVO?.appLabel
        couponUpdateDao.mposTransactionId = couponUpdateServiceVO.couponUpdateVO?.mposTransactionId
        couponUpdateDao.currencyCode = couponUpdateServiceVO.couponUpdateVO?.currencyCode
        couponUpdateDao.transactionId = couponUpdateServiceVO.couponUpdateVO?.transactionId
        couponUpdateDao.couponCode = couponUpdateServiceVO.couponUpdateVO?.couponCode
        // The VO's isIssuance property is stored under the DAO field issuance, so the property
        // names differ between the two sides.
        couponUpdateDao.issuance = couponUpdateServiceVO.couponUpdateVO?.isIssuance
        couponUpdateDao.questionCode = couponUpdateServiceVO.couponUpdateVO?.questionCode
        couponUpdateDao.answer = couponUpdateServiceVO.couponUpdateVO?.answer
        couponUpdateDao.approvalCode = couponUpdateServiceVO.couponUpdateVO?.approvalCode
        couponUpdateServiceDao.couponUpdateDAO = couponUpdateDao
        ServiceInvoker.invoke(
            context,
            ServiceType.ServiceTypeCouponUpdate,
            couponUpdateServiceDao,
            object : ServiceCallback {
                override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                    // The reply must be a CouponUpdateServiceDAO whose couponUpdateDAO is present.
                    // Only couponLink, smsAppId and smsAppPassword are carried back to the
                    // listener.
                    val couponUpdateServiceDao = responseObject as CouponUpdateServiceDAO
                    val couponUpdateServiceVO = CouponUpdateServiceVO()
                    val couponUpdateVO = CouponUpdateVO()
                    couponUpdateVO.couponLink = couponUpdateServiceDao.couponUpdateDAO.couponLink
                    couponUpdateVO.smsAppId = couponUpdateServiceDao.couponUpdateDAO.smsAppId
                    couponUpdateVO.smsAppPassword =
                        couponUpdateServiceDao.couponUpdateDAO.smsAppPassword
                    couponUpdateServiceVO.couponUpdateVO = couponUpdateVO
                    dispatchResult(serviceType, couponUpdateServiceVO, listener)
                }

                override fun onError(serviceType: ServiceType, error: ReaderException) {
                    // A failed update produces no VO. The listener receives only the converted
                    // error through dispatchError.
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
     * Validates a coupon code against an amount and currency for the given terminal and partner,
     * before the coupon is used.
     */
    fun requestCouponValidate(
        context: Context,
        couponValidateServiceVO: CouponValidateServiceVO,
        listener: ServiceListener
    ) {
        this.context = context
        val couponValidateServiceDao = CouponValidateServiceDAO()
        val couponValidateDao = CouponValidateDAO()
        couponValidateDao.couponCode = couponValidateServiceVO.couponValidateVO?.couponCode
        couponValidateDao.amount = couponValidateServiceVO.couponValidateVO?.amount
        couponValidateDao.partnerCode = couponValidateServiceVO.couponValidateVO?.partnerCode
        couponValidateDao.currencyCode = couponValidateServiceVO.couponValidateVO?.currencyCode
        couponValidateDao.terminalAccountId =
            couponValidateServiceVO.couponValidateVO?.terminalAccountId
        couponValidateServiceDao.couponValidateDAO = couponValidateDao
        ServiceInvoker.invoke(
            context,
            ServiceType.ServiceTypeCouponValidate,
            couponValidateServiceDao,
            object : ServiceCallback {
                // The reply carries the pricing and the follow-up details: net, discount and
                // rounding amounts, a transaction ID, contact details, and a question to ask.
                override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                    // The cast assumes the invoker hands back a CouponValidateServiceDAO; any
                    // other type throws before the listener is called.
                    val couponValidateServiceDao = responseObject as CouponValidateServiceDAO
                    val couponValidateServiceVO = CouponValidateServiceVO()
                    val couponValidateVO = CouponValidateVO()
                    couponValidateVO.netAmount = couponValidateServiceDao.couponValidateDAO.netAmount
                    couponValidateVO.transactionId =
                        couponValidateServiceDao.couponValidateDAO.transactionId
                    couponValidateVO.phone = couponValidateServiceDao.couponValidateDAO.phone
                    couponValidateVO.email = couponValidateServiceDao.couponValidateDAO.email
                    couponValidateVO.couponType = couponValidateServiceDao.couponValidateDAO.couponType
                    couponValidateVO.paymentOptions =
                        couponValidateServiceDao.couponValidateDAO.paymentOptions
                    couponValidateVO.qrTypeList = couponValidateServiceDao.couponValidateDAO.qrTypeList
                    couponValidateVO.couponValue = couponValidateServiceDao.couponValidateDAO.couponValue
                    couponValidateVO.description = couponValidateServiceDao.couponValidateDAO.description
                    couponValidateVO.discountAmount =
                        couponValidateServiceDao.couponValidateDAO.discountAmount
                    // The DAO field roundingAdjustment feeds the VO field roundingAmount. Any
                    // rename on either side has to keep this pairing.
                    couponValidateVO.roundingAmount =
                        couponValidateServiceDao.couponValidateDAO.roundingAdjustment
                    couponValidateVO.questionCode =
                        couponValidateServiceDao.couponValidateDAO.questionCode
                    couponValidateVO.question = couponValidateServiceDao.couponValidateDAO.question
                    couponValidateVO.answerType =
                        couponValidateServiceDao.couponValidateDAO.answerType
                    // couponCode is taken from the reply, not from the request, so the listener
                    // sees the code as the service returned it.
                    couponValidateVO.couponCode = couponValidateServiceDao.couponValidateDAO.couponCode
                    couponValidateVO.promoCode = couponValidateServiceDao.couponValidateDAO.promoCode
                    couponValidateServiceVO.couponValidateVO = couponValidateVO
                    dispatchResult(serviceType, couponValidateServiceVO, listener)
                }

                override fun onError(serviceType: ServiceType, error: ReaderException) {
                    // The same error path as the other requests: the exception is converted,
                    // stored in the shared lastError, and forwarded.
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
     * Sends a form message built from phone, email, messageType, the terminal and partner
     * identifiers, and businessName.
     */
    fun requestSendForm(
        context: Context,
        sendFormServiceVO: SendFormServiceVO,
        listener: ServiceListener
    ) {
        this.context = context
        val sendFormServiceDao = SendFormServiceDAO()
        val sendFormDao = SendFormDAO()
        sendFormDao.phone = sendFormServiceVO.sendFormVO?.phone
        sendFormDao.email = sendFormServiceVO.sendFormVO?.email
        sendFormDao.messageType = sendFormServiceVO.sendFormVO?.messageType
        sendFormDao.terminalAccountId = sendFormServiceVO.sendFormVO?.terminalAccountId
        sendFormDao.partnerCode = sendFormServiceVO.sendFormVO?.partnerCode
        sendFormDao.businessName = sendFormServiceVO.sendFormVO?.businessName
        sendFormServiceDao.sendFormDAO = sendFormDao
        ServiceInvoker.invoke(
            context,
            ServiceType.ServiceTypeSendForm,
            sendFormServiceDao,
            object : ServiceCallback {
                // The reply is ignored, as for the cash coupon and release requests, and a new
                // SendFormServiceVO is dispatched.
                override fun onSuccess(serviceType: ServiceType, responseObject: Any?) {
                    val sendFormServiceVO = SendFormServiceVO()
                    dispatchResult(serviceType, sendFormServiceVO, listener)
                }

                override fun onError(serviceType: ServiceType, error: ReaderException) {
                    // A failure here also overwrites lastError for every other user of the shared
                    // manager.
                    lastError = handleError(serviceType, error)
                    when (lastError!!.errorType) {
                        ErrorType.SSErrorTypeUnknown -> {}
                        else -> {}
                    }
                    dispatchError(serviceType, lastError!!, listener)
                }
            })
    }

    companion object {
        /**
         * Holds the single manager. It is created on the first getInstance call and never cleared
         * by this class.
         */
        private var sharedInstance: CouponRequestManager? = null

        // Instance
        fun getInstance(): CouponRequestManager {
                // The class object is the lock, so two threads calling getInstance() at the same moment
                // still create only one manager. Every read takes the lock, even after the manager
                // exists.
                return synchronized(CouponRequestManager::class.java) {
                    // The null check runs inside the lock, so only the first caller constructs the
                    // manager.
                    if (sharedInstance == null) {
                        sharedInstance = CouponRequestManager()
                    }
                    // The !! cannot fail here, because the lines above assign the field whenever
                    // it was null and the lock keeps other threads from clearing it in between.
                    sharedInstance!!
                }
            }
    }
}
