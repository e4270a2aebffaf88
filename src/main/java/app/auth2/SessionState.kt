package app.auth2

import android.graphics.Bitmap
import app.attestation.PaymentState
import app.common.SessionCache
import app.config2.UserSession
import app.setup.PaymentSelection
import com.airbnb.lottie.LottieComposition
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationRequestVO
import my.com.elnefen.mpos.model.vo.ApplicationResultVO
import my.com.elnefen.mpos.model.vo.EppPackageVO
import my.com.elnefen.mpos.model.vo.LoginVO
import my.com.elnefen.mpos.model.vo.NotificationListVO
import my.com.elnefen.mpos.model.vo.PaymentModeVO
import my.com.elnefen.mpos.model.vo.QRStartVO
import my.com.elnefen.mpos.model.vo.QRTypeVO
import my.com.elnefen.mpos.model.vo.RecurringPaymentVO
import my.com.elnefen.mpos.model.vo.SalesHistoryVO
import my.com.elnefen.mpos.model.vo.SettlementHistoryVO
import my.com.elnefen.mpos.model.vo.SettlementReceiptVO
import my.com.elnefen.mpos.model.vo.BraneliaCouponVO
import my.com.elnefen.mpos.model.vo.TransactionDetailVO

/**
 * One per process, reached through getInstance(); holds the logged-in session and the transaction in
 * progress.
 */
class SessionState private constructor() {

    var isProcessing = false

    // login
    var loginInfo: LoginVO? = null

    var amount: String? = null
    var currency: String? = null
    var itemDescription: String? = null
    var referenceNumber: String? = null
    var invoiceNumber: String? = null
    var cardNumber: String? = null
    var cardHolderName: String? = null
    var cardType: String? = null

    var thirdPartyRequest: ThirdPartyIntegrationRequestVO? = null
    var applicationResult: ApplicationResultVO? = null
    var thirdPartyLaunch = false
    var thirdPartyReturned = false
    var transactionCompleted = false

    var recurringId: String? = null
    var recurringPayment: RecurringPaymentVO? = null
    var transactionDetail: TransactionDetailVO? = null
    var transactionID: String? = null
    var eppPackage: EppPackageVO? = null
    var paymentSession: PaymentSelection? = null

    var notificationList: NotificationListVO? = null
    var salesHistory: SalesHistoryVO? = null
    var selectedSalesHistory: SalesHistoryVO? = null
    var settlementHistory: SettlementHistoryVO? = null
    var refreshSalesHistory = false
    var refreshSettlementHistory = false
    var refreshNotifications = false

    var qrBitmap: Bitmap? = null
    var merchantId: String? = null
    var terminalId: String? = null
    var paymentModeId: Int? = null
    var paymentModes: List<PaymentModeVO>? = null
    var qrTypes: List<QRTypeVO>? = null
    var qrStart: QRStartVO? = null
    var referenceId: String? = null
    var qrData: String? = null
    var qrStatus: String? = null

    var braneliaCoupon: BraneliaCouponVO? = null
    var braneliaEnabled = false
    var couponCode: String? = null

    var isPinSet = false
    var merchantName: String? = null
    var fingerprintEnabled = false
    var showTour = true

    var receiptEmail: String? = null
    var receiptPhone: String? = null
    var receiptSignature: String? = null
    var receiptNo: String? = null
    var receiptSent = false
    var approvalCode: String? = null
    var settlementReceipt: SettlementReceiptVO? = null

    var firstLaunch = true
    var eppTenure: String? = null

    /**
     * Kept across resetFields; only clearSession() drops it with the rest of the session.
     */
    var imageCache: LinkedHashMap<String, LottieComposition> = LinkedHashMap()

    /**
     * The third-party request's transaction was brought up to date by the host, so cancelling
     * answers the caller with the full response (applicationResult) instead of a cancel status.
     */
    var forceUpdate = false
    // Read and written by the screens under these names.
    var mobileNumber: String? = null
    var email: String? = null
    var settleDate: String? = null
    var address: String? = null
    var userName: String? = null
    var userId: String? = null
    var sessionToken: String? = null
    var lastMessage: String? = null
    var pushToken: String? = null
    var countryCode: String? = null
    var merchantCode: String? = null
    var requestId: String? = null
    var settlementId: String? = null
    var bankCode: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var customerName: String? = null
    var transactionRequestId: String? = null
    var paymentDetailId: String? = null
    var retryCount: Int? = null
    var previousSalesHistory: SalesHistoryVO? = null
    var remembered = false
    var thirdPartyLoginRequired = false
    var autoLogin = false
    var isCardReaderReady = false
    var isLocked = false
    var isOfflineMode = false
    var isAutoRefresh = false
    var isNotificationsEnabled = false
    var isTourCompleted = false
    var isUserGuideShown = false

    companion object {
        @Volatile
        private var singleton: SessionState? = null

        // Created lazily under the class lock; after clearSession() the next read builds a fresh session
        // with all defaults.
        fun getInstance(): SessionState = synchronized(SessionState::class.java) {
                if (singleton == null) {
                    singleton = SessionState()
                }
                singleton!!
            }

        // Drops the whole session together with the user's cached session data.
        fun clearSession() {
            // Every clear method starts by emptying SessionCache.
            SessionCache.getInstance().clear()
            UserSession.instance.currentTransaction = null
            UserSession.instance.terminalInfo = null
            UserSession.instance.merchantInfo = null
            UserSession.instance.loginInfo = null
            // Callers that kept the old instance still see its values; only later calls of
            // getInstance() get the new one.
            singleton = null
        }

        // Resets the values of the current transaction, keeping the login.
        fun resetFields() {
            SessionCache.getInstance().clear()
            UserSession.instance.currentTransaction = null
            // Reads singleton directly so no session is created just to be cleared; with none,
            // only the caches are emptied.
            val session = singleton
            if (session != null) {
                // Only these fields are reset. Login, merchant, QR setup, history, paymentSession,
                // braneliaCoupon and thirdPartyRequest are kept, so a new per-transaction field
                // must be added here.
                session.referenceNumber = null
                session.mobileNumber = null
                session.email = null // the tip and the cash-out, kept per sale by the amount entry
                session.settleDate = null
                session.address = null // the sale's description, kept by the amount entry
                session.merchantCode = null // the total with the tip, which the confirmation keeps
                session.invoiceNumber = null
                session.cardNumber = null
                session.approvalCode = null
                session.cardHolderName = null
                session.cardType = null
                session.transactionID = null
                session.amount = null
                session.currency = null
                session.applicationResult = null
                session.transactionCompleted = false
                session.recurringPayment = null
                session.qrBitmap = null
                session.couponCode = null
                session.itemDescription = null
                session.eppTenure = null
                session.eppPackage = null
                session.receiptEmail = null
                session.receiptPhone = null
                session.receiptSignature = null
                session.receiptNo = null
                session.transactionDetail = null
                session.recurringId = null
                session.receiptSent = false
            }
        }

        // Keeps the PaymentSelection object and empties its data; does nothing when there is no
        // session or no paymentSession.
        fun clearPaymentSession() {
            SessionCache.getInstance().clear()
            singleton?.paymentSession?.apply {
                paymentMethodType = null
                reference = null
                paymentModeType = null
                qrType = null
                moreOptionType = null
                qrMode = null
            }
        }

        fun clearBraneliaCoupon() {
            SessionCache.getInstance().clear()
            singleton?.braneliaCoupon = null
        }

        // Unlike the other clears this goes through getInstance(), so it creates a session if none
        // exists; the PaymentState copy is cleared too.
        fun clearThirdPartyRequest() {
            SessionCache.getInstance().clear()
            getInstance().thirdPartyRequest = null
            PaymentState.getInstance().setThirdPartyRequest(null)
        }
    }
}
