package my.com.elnefen.mpos

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.LocaleList
import android.provider.Settings
import androidx.multidex.MultiDex
import app.attestation.AttestationDialogs
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.baiduri.tap2pay.R
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.messaging.FirebaseMessaging
import app.setup.AppInitializer
import mpos.model.CoreImageType
import cardreader.BaseDeviceManager
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import util.DisplayUtils
import error.ErrorType
import error.ReaderException
import app.loadingview.LoadingViewDialog
import app.location.LocationTrackerCallback
import app.location.LocationProviderType
import app.location.LocationTracker
import model.Dimensions
import model.ItemGroup
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileMPOSCore.service.dao.PaymentMethodDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.PaymentModeDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.LoginModelDAO
import my.com.elnefen.SSMobileUIComponent.animation.SSLottieView
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.LoginVO
import my.com.elnefen.mpos.model.vo.LogonServiceVO
import my.com.elnefen.mpos.model.vo.LogonVO
import my.com.elnefen.mpos.model.vo.PaymentMethodVO
import my.com.elnefen.mpos.model.vo.SurchargeVO
import my.com.elnefen.mpos.ui.base.AppBaseActivity
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity
import navigation.AppNavigator
import app.navigation.ViewControlManager
import payment.CardType
import app.auth2.AuthService
import app.auth2.CouponRequestManager
import app.auth2.ImageDownloader
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.config2.UserSession
import util.ConnectivityChecker
import util.MainThreadRunner
import app.device.PermissionUtil as PermissionUtils
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale

/**
 * Application entry point; all shared behaviour sits in the companion object and is called
 * statically, with no instance of this class needed.
 */
class SSMPOSApp : Application() {
    /**
     * Receives location outcomes from getLocationInBackground and showLocationError:
     * onLocationWait when the provider is disabled or when an error is not to be prompted, and
     * onLocationError when an error is passed on to the caller.
     */
    interface LocationDelegate {
        fun onLocationWait()
        fun onLocationError(error: ReaderException)
    }

    /**
     * MultiDex.install runs right after the base context is attached and before onCreate, so
     * classes in secondary dex files can be loaded by the rest of startup.
     */
    override fun attachBaseContext(context: Context?) {
        super.attachBaseContext(context)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // This is set before AppInitializer and the Google Play check, because both read the
        // context through getActiveContext() and would throw if it were still unset.
        setActiveContext(applicationContext)

        // AppInitializer is the source of the logger2 and configuration2 objects that the
        // companion methods read throughout.
        AppInitializer.initialize(getActiveContext())

        // Without Google Play services no push token check is scheduled, and whatever token
        // UserSession already holds is left as it is.
        if (isGooglePlayAvailable()) {
            scheduleNotificationTokenCheck()
        }

        // The third-party handlers (intent, UDP, BLE) log and reach the app through it.
        my.com.elnefen.SSMobileThirdPartyEngine.ThirdPartyIntegrationAPI.init(applicationContext)
    }

    companion object {
        /**
         * The context is held weakly so a stored Activity can still be garbage collected. Every
         * reader goes through getActiveContext() below.
         */
        private lateinit var currentActiveContextRef: WeakReference<Context>
        /**
         * In-memory flags shared across the process, each written by an update method and read by
         * an is method. They are not persisted, so a new process starts with all of them false.
         */
        private var backgroundLocation = false
        private var sessionActive = false
        private var firstLaunchDone = false
        private var tapToPayEnabled = false
        private var offlineMode = false
        private var locationServiceEnabled = false
        private var inForeground = false
        /**
         * Receiver of location outcomes. getLocationInBackground overwrites it on each call, even
         * with null, while setLocationDelegate sets it without starting the tracker.
         */
        private var locationDelegate: LocationDelegate? = null
        /**
         * Holds the enforce argument of the last getLocationInBackground call;
         * showLocationPermissionDenied passes it to showLocationError as the flag that chooses
         * between prompting and waiting.
         */
        private var forceLocationRetry = false
        private var refreshRequired = false
        private var alertShown = false
        private var valbenoSupported = false
        /**
         * Milliseconds since the epoch at the last recordEnterBackground call; 0 until that method
         * first runs.
         */
        private var enterBackgroundTimestamp: Long = 0

        /**
         * Passed unchanged to ConnectivityChecker.showRootDetectedAlert by checkRootStatus.
         */
        @Suppress("SpellCheckingInspection")
        private const val APP_SIGNING_HASH = "D268E3728BC335FF3C7DC0F2A3D32CAE37694DFB6A787CF165F19EB461AE7CF0"

        /**
         * Builds a Locale from a "language" or "language_country" string and returns a context
         * configured for it. For "en_US" the split gives Locale("en", "US"), for "ms" it gives
         * Locale("ms"), and any parts after a second underscore are dropped. An empty string
         * returns the given context unchanged. As a side effect, LocaleList.setDefault changes the
         * process-wide default, so default-locale lookups outside the returned context also see
         * the new locale.
         */
        fun applyLocale(context: Context, locale: String): Context {
            var ctx = context
            if(locale.isNotEmpty()){
                val myLocale = when {
                    locale.contains("_") -> {
                        // Kotlin's split keeps a trailing empty part, so "en_" gives Locale("en",
                        // "") rather than an index error.
                        Locale(locale.split("_")[0], locale.split("_")[1])
                    }
                    else -> {
                        Locale(locale)
                    }
                }
                val res = context.resources
                val config = res.configuration
                val localeList = LocaleList(myLocale)
                LocaleList.setDefault(localeList)
                config.setLocales(localeList)
                // createConfigurationContext leaves the caller's context as it was and returns a
                // new one, so callers must use the returned value for the locale to take effect.
                ctx = ctx.createConfigurationContext(config)
            }

            return ctx
        }

        /**
         * Returns the context last stored by setActiveContext. If that context has since been
         * garbage collected, the !! throws NullPointerException, and every helper below that calls
         * this fails the same way.
         */
        @JvmStatic
        fun getActiveContext(): Context = currentActiveContextRef.get()!!

        /**
         * Replaces the reference wholesale. Activities as well as the application context end up
         * here, and the helpers that cast to Activity or check for AppBaseActivity,
         * PaymentMainActivity or TabBaseManagerActivity depend on which one was stored last.
         */
        @JvmStatic
        fun setActiveContext(value: Context) {
            currentActiveContextRef = WeakReference(value)
        }

        fun updateInForeground(isInForeground: Boolean){
            inForeground = isInForeground
        }

        fun updateSessionActive(isActive: Boolean){
            sessionActive = isActive
        }

        fun updateFirstLaunch(isLaunch: Boolean){
            firstLaunchDone = isLaunch
        }

        fun updateBackgroundLocation(isBackground: Boolean){
            backgroundLocation = isBackground
        }

        fun updateTapToPayEnabled(tapToPay: Boolean){
            tapToPayEnabled = tapToPay
        }

        fun updateOfflineMode(offline: Boolean){
            offlineMode = offline
        }

        fun setLocationDelegate(delegate: LocationDelegate) {
            locationDelegate = delegate
        }

        fun updateRefreshRequired(refresh: Boolean){
            refreshRequired = refresh
        }

        fun isInForeground(): Boolean {
            return inForeground
        }

        fun isBackgroundLocation(): Boolean {
            return backgroundLocation
        }

        fun isSessionActive(): Boolean {
            return sessionActive
        }

        fun isTapToPayEnabled(): Boolean {
            return tapToPayEnabled
        }

        fun isOfflineMode(): Boolean {
            return offlineMode
        }

        fun isLocationServiceEnabled(): Boolean {
            return locationServiceEnabled
        }

        fun isRefreshRequired(): Boolean {
            return refreshRequired
        }

        fun updateAlertShown(isShown: Boolean){
            alertShown = isShown
        }

        fun isAlertShown(): Boolean {
            return alertShown
        }

        /**
         * Registers a fresh callback on the provider chosen by getLocationProvider and then starts
         * it. The given delegate replaces any earlier one, so passing null clears it and later
         * waits and errors reach no delegate. Coordinates that arrive are only logged here;
         * nothing in this class stores them. getLocationProvider is called twice, and both calls
         * apply the same selection rules.
         */
        fun getLocationInBackground(enforce: Boolean, delegate: LocationDelegate? = null) {
            AppInitializer.logger2.debug("SSMPOSApp - getLocationInBackground")
            locationDelegate = delegate
            getLocationProvider().setCallback(object : LocationTrackerCallback {
                override fun onLocation(latitude: String, longitude: String, altitude: String) {
                    AppInitializer.logger2.info("Location received : latitude = $latitude longitude = $longitude")
                }

                // A disabled provider is reported as a wait rather than an error, and only when a
                // delegate is set.
                override fun onProviderDisabled() {
                    AppInitializer.logger2.debug("Location wait for update")
                    if (locationDelegate != null) {
                        locationDelegate!!.onLocationWait()
                    }
                }

                // Errors go through showLocationError, with the provider's fromForeground flag
                // deciding whether the error is prompted or turned into a wait.
                override fun onError(error: ReaderException, fromForeground: Boolean) {
                    AppInitializer.logger2.debug("Location error received : ${error.primaryInfo}")
                    showLocationError(error, fromForeground)
                }

                override fun onStopped() {
                    AppInitializer.logger2.debug("Location reset")
                }
            })
            // Stored for showLocationPermissionDenied, which passes it on as the prompt flag.
            forceLocationRetry = enforce
            getLocationProvider().start(enforce)
        }

        /**
         * Requests a Firebase token only when UserSession has none stored. An exception from
         * reading the session is swallowed, so the check then does nothing.
         */
        private fun verifyNotificationToken() {
            try {
                if (UserSession.getInstance().notificationToken.isNullOrEmpty()) {
                    AppInitializer.logger2.info("SSMPOSApp :: Local getNotificationToken() is NULL!! Try to manually get Firebase token")
                    fetchFirebaseToken(false)
                }
            } catch (any: Exception) {
            }
        }

        /**
         * Asks Firebase for the token asynchronously, and the result arrives in the completion
         * listener. With fromFailure false, a successful result goes to handleFirebaseToken, which
         * may delete the token and fetch once more. With fromFailure true, it goes to
         * saveFirebaseToken, which never retries, so the chain stops after at most one delete and
         * refetch. A failed task is only logged and nothing is stored.
         */
        fun fetchFirebaseToken(fromFailure: Boolean) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    AppInitializer.logger2.info("SSMPOSApp :: getInstanceId failed " + task + ".exception")
                } else {
                    if (!fromFailure) {
                        handleFirebaseToken(task.result)
                    } else {
                        saveFirebaseToken(task.result)
                    }
                }
            }
        }

        /**
         * A null token deletes the current Firebase token and fetches again with fromFailure true,
         * so the second result is saved only if it is non-null. A non-null token is stored in
         * UserSession at once.
         */
        fun handleFirebaseToken(token: String?) {
            when (token) {
                null -> {
                    AppInitializer.logger2.info("SSMPOSApp :: No luck! Manually deleteInstanceId to trigger token update!!")
                    FirebaseMessaging.getInstance().deleteToken()
                    fetchFirebaseToken(true)
                }
                else -> {
                    AppInitializer.logger2.info(String.format("SSMPOSApp :: Yes we got it. \n getToken() : %s", token))
                    UserSession.getInstance().notificationToken = token
                }
            }
        }

        /**
         * A null result leaves any token already in UserSession unchanged.
         */
        fun saveFirebaseToken(token: String?) {
            if (token != null) {
                UserSession.getInstance().notificationToken = token
            }
        }

        /**
         * Chooses the provider by priority. The simulated provider is used whenever the
         * configuration asks for it, even with Play services present. Next comes the Google
         * provider when Play services report SUCCESS, and otherwise the platform Android provider.
         * LocationTracker.getInstance is called again on every use, and no reference is kept here.
         */
        fun getLocationProvider(): LocationTracker {
            return when {
                AppInitializer.configuration2.isSimulatedLocation -> LocationTracker.getInstance(
                    LocationProviderType.LocationProviderTypeSimulate
                )
                isGooglePlayAvailable() -> LocationTracker.getInstance(LocationProviderType.LocationProviderTypeGoogle)
                else -> LocationTracker.getInstance(LocationProviderType.LocationProviderTypeAndroid)
            }
        }

        /** Surcharge settings of the session, without those of an unknown card type. */
        fun getSurchargeList(): ArrayList<SurchargeVO> {
            // Each stored surcharge is wrapped in a SurchargeVO and kept only if its cardType is
            // not CardTypeUnknown. For three stored entries of which one maps to CardTypeUnknown,
            // the result has two. A new list is built on each call, so adding to or removing from
            // it leaves UserSession's list as it was.
            val surcharges: MutableList<SurchargeVO> = ArrayList()
            for (surcharge in UserSession.getInstance().surcharges) {
                val surchargeVO = SurchargeVO(surcharge)
                if (surchargeVO.cardType != CardType.CardTypeUnknown) {
                    surcharges.add(surchargeVO)
                }
            }
            return ArrayList(surcharges)
        }

        /** Payment methods of the session; falls back to one-time card payment when none are set. */
        fun getPaymentMethodList(): ArrayList<PaymentMethodVO> {
            val methods: MutableList<PaymentMethodVO> = ArrayList()
            // When the session holds no payment methods, a single card-payment method with one
            // one-time-payment mode is built and written back into UserSession, so later calls and
            // other readers of the session find it there too.
            if (UserSession.getInstance().paymentMethods.isEmpty()) {
                val model = PaymentModeDAO()
                model.paymentModeId = PaymentModeType.PaymentModeTypeCardOneTimePayment.modeId
                model.paymentModeValue = PaymentModeType.PaymentModeTypeCardOneTimePayment.modeValue

                val modes: MutableList<PaymentModeDAO> = ArrayList()
                modes.add(model)

                val service = PaymentMethodDAO()
                service.paymentModeList = modes
                service.paymentMethodValue = PaymentMethodType.PaymentMethodTypeCardPayment.typeName

                val required: MutableList<PaymentMethodDAO> = ArrayList()
                required.add(service)

                UserSession.getInstance().paymentMethods = required
            }
            // Each DAO is wrapped in a PaymentMethodVO in session order, and the result is a fresh
            // list.
            for (paymentMethod in UserSession.getInstance().paymentMethods) {
                methods.add(PaymentMethodVO(paymentMethod))
            }
            return ArrayList(methods)
        }

        /** Label for a payment method or mode; the mode label wins when the value names a mode. */
        fun getPaymentTypeLabel(modeId: String?, typeValue: String?): String {
            // Works in three stages. First, a typeValue equal, ignoring case, to a method typeName
            // gives a method label chosen by fromPaymentModeId(modeId). Second, a typeValue equal
            // to a mode modeValue replaces that label with the mode label for modeId, or with an
            // empty string. Third, a label that is still empty falls back to the mode label for
            // modeId. For example, a typeValue matching neither list together with the card
            // one-time mode id skips the first two stages and ends with the one-time-payment
            // label.
            var label = if (PaymentMethodType.values().any { it.typeName.equals(typeValue, ignoreCase = true) }) {
                when (PaymentMethodType.fromPaymentModeId(modeId)) {
                    null -> ""
                    PaymentMethodType.PaymentMethodTypeCardPayment -> getActiveContext().getString(R.string.CARD_LBL_CARD_PAYMENT)
                    PaymentMethodType.PaymentMethodTypeQRPayment -> getActiveContext().getString(R.string.CARD_LBL_QR_PAYMENT)
                    PaymentMethodType.PaymentMethodTypeBraneliaPayment -> getActiveContext().getString(R.string.CARD_LBL_BRANELIA)
                }
            } else {
                ""
            }
            // This stage overwrites any method label from above whenever typeValue names a mode,
            // even when modeId then maps to nothing and the label becomes empty.
            if (PaymentModeType.values().any { it.modeValue.equals(typeValue, ignoreCase = true) }) {
                label = when (PaymentModeType.fromModeId(modeId)) {
                    PaymentModeType.PaymentModeTypeCardOneTimePayment -> getActiveContext().getString(R.string.CARD_LBL_ONE_TIME_PAYMENT)
                    PaymentModeType.PaymentModeTypeCardRefundPayment -> getActiveContext().getString(R.string.CARD_LBL_REFUND_PAYMENT)
                    PaymentModeType.PaymentModeTypeCardCashOut -> getActiveContext().getString(R.string.CARD_LBL_CASH_OUT)
                    PaymentModeType.PaymentModeTypeCardInstallmentPayment -> getActiveContext().getString(R.string.CARD_LBL_INSTALLMENT_PAYMENT_PLAN)
                    PaymentModeType.PaymentModeTypeCardRecurringPayment -> getActiveContext().getString(R.string.CARD_LBL_RECURRING_PAYMENT)
                    PaymentModeType.PaymentModeTypeCardQuickChip -> getActiveContext().getString(R.string.CARD_LBL_QUICK_CHIP)
                    PaymentModeType.PaymentModeTypeCardVoidPayment -> getActiveContext().getString(R.string.CARD_LBL_VOID_PAYMENT)
                    PaymentModeType.PaymentModeTypeQROneTimePayment -> getActiveContext().getString(R.string.CARD_LBL_ONE_TIME_PAYMENT)
                    PaymentModeType.PaymentModeTypeBraneliaOneTimePayment -> getActiveContext().getString(R.string.CARD_LBL_ONE_TIME_PAYMENT)
                    PaymentModeType.PaymentModeTypeBraneliaInstallmentPayment -> getActiveContext().getString(R.string.CARD_LBL_INSTALLMENT_PAYMENT_PLAN)
                    PaymentModeType.PaymentModeTypeBraneliaMemberRegistration -> getActiveContext().getString(R.string.CARD_LBL_MEMBERSHIP)
                    PaymentModeType.PaymentModeTypeBraneliaCashCoupon -> getActiveContext().getString(R.string.CARD_LBL_CASH_COUPON)
                    else -> ""
                }
            }
            // Also reached when typeValue matched nothing. It uses the same mode table as above,
            // so a modeId that fromModeId does not resolve leaves the empty string.
            if (label.isEmpty()) {
                label = when (PaymentModeType.fromModeId(modeId)) {
                    PaymentModeType.PaymentModeTypeCardOneTimePayment -> getActiveContext().getString(R.string.CARD_LBL_ONE_TIME_PAYMENT)
                    PaymentModeType.PaymentModeTypeCardRefundPayment -> getActiveContext().getString(R.string.CARD_LBL_REFUND_PAYMENT)
                    PaymentModeType.PaymentModeTypeCardCashOut -> getActiveContext().getString(R.string.CARD_LBL_CASH_OUT)
                    PaymentModeType.PaymentModeTypeCardInstallmentPayment -> getActiveContext().getString(R.string.CARD_LBL_INSTALLMENT_PAYMENT_PLAN)
                    PaymentModeType.PaymentModeTypeCardRecurringPayment -> getActiveContext().getString(R.string.CARD_LBL_RECURRING_PAYMENT)
                    PaymentModeType.PaymentModeTypeCardQuickChip -> getActiveContext().getString(R.string.CARD_LBL_QUICK_CHIP)
                    PaymentModeType.PaymentModeTypeCardVoidPayment -> getActiveContext().getString(R.string.CARD_LBL_VOID_PAYMENT)
                    PaymentModeType.PaymentModeTypeQROneTimePayment -> getActiveContext().getString(R.string.CARD_LBL_ONE_TIME_PAYMENT)
                    PaymentModeType.PaymentModeTypeBraneliaOneTimePayment -> getActiveContext().getString(R.string.CARD_LBL_ONE_TIME_PAYMENT)
                    PaymentModeType.PaymentModeTypeBraneliaInstallmentPayment -> getActiveContext().getString(R.string.CARD_LBL_INSTALLMENT_PAYMENT_PLAN)
                    PaymentModeType.PaymentModeTypeBraneliaMemberRegistration -> getActiveContext().getString(R.string.CARD_LBL_MEMBERSHIP)
                    PaymentModeType.PaymentModeTypeBraneliaCashCoupon -> getActiveContext().getString(R.string.CARD_LBL_CASH_COUPON)
                    else -> ""
                }
            }
            return label
        }

        /**
         * Copies a login response into UserSession in a fixed order: identity, reader settings,
         * parameter codes, terminal selection, payment methods, surcharges, and finally defaults
         * for values the response left out. It first reloads the Lottie animations, which replaces
         * SessionState's image cache and needs a live active context.
         */
        fun applyLoginResponse(loginObj: LoginModelDAO) {
            loadLottieAnimations()
            // A different user id clears the stored login data before the new id is saved. The
            // same user keeps that data, and the steps below overwrite only what the response
            // supplies.
            if (!UserSession.getInstance().isUserIdMatching(loginObj.userID)) {
                UserSession.getInstance().clearLoginData()
                UserSession.getInstance().userId = loginObj.userID
            }
            // Offline mode is reset here and can be switched back on by parameter code "126"
            // further down.
            UserSession.getInstance().isOfflineMode = false
            UserSession.getInstance().notificationCount = loginObj.loginMode
            // Each payment setting becomes an ItemGroup whose count holds the reader type and
            // whose items hold one Dimensions per card type, with width as the card type and
            // height as the contactless CVM limit. An absent or empty list keeps the previous
            // menuItems.
            if ((loginObj.paymentSettingsList != null) && loginObj.paymentSettingsList.isNotEmpty()) {
                val setups: MutableList<ItemGroup> = ArrayList()
                for (item in loginObj.paymentSettingsList) {
                    val model = ItemGroup()
                    model.count = item.readerType
                    val dims: MutableList<Dimensions> = ArrayList()
                    for (item2 in item.contactlessCVMLimitList) {
                        val dim2 = Dimensions()
                        dim2.width = item2.cardType
                        dim2.height = item2.contactlessCvmRequiredLimit
                        dims.add(dim2)
                    }
                    model.items = dims
                    setups.add(model)
                }
                UserSession.getInstance().menuItems = setups
            }

            if ((loginObj.recurringMidList != null) && loginObj.recurringMidList.isNotEmpty()) {
                UserSession.getInstance().setUserTags(loginObj.recurringMidList)
            }

            // The country code and currency code list are assigned without the null or empty
            // checks applied to tid and mid below.
            UserSession.getInstance().ssoValue = loginObj.countryCode
            UserSession.getInstance().permissions = loginObj.currencyCodeList

            // set User Code
            UserSession.getInstance().setUserCode(null)

            // tid and mid override the custom ids only when they are non-empty; otherwise the
            // earlier values stay.
            if (loginObj.tid != null && loginObj.tid.isNotEmpty()) {
                UserSession.getInstance().customTerminalId = loginObj.tid
            }
            if (loginObj.mid != null && loginObj.mid.isNotEmpty()) {
                UserSession.getInstance().customMerchantId = loginObj.mid
            }
            // Only a true flag is written, so a false in the response leaves a previously stored
            // first-time value as it is.
            if (loginObj.isFirstTimeLogin) {
                UserSession.getInstance().setFirstTimeLoginValue(loginObj.isFirstTimeLogin)
            }

            // These record whether codes "122" and "136" appeared, so that the defaults near the
            // end apply only to values the response left out.
            var hasRetries = false
            var hasActiveKey = false

            // Codes are compared ignoring case, and the first matching branch wins; unknown codes
            // are skipped. A code that appears twice is applied twice, so the later value stands.
            if ((loginObj.parameterList != null) && loginObj.parameterList.isNotEmpty()) {
                // Loop for Login Parameters
                for (paramObj in loginObj.parameterList) {
                    AppInitializer.logger2
                        .verbose("paramObj.code=" + paramObj.paramCode + ", paramObj.Value=" + paramObj.paramValue)

                    if (paramObj.paramCode.equals("120", ignoreCase = true)) {
                        UserSession.getInstance().shopName = paramObj.paramValue
                    } else if (paramObj.paramCode.equals("135", ignoreCase = true)) {
                        UserSession.getInstance().shopAddress = paramObj.paramValue
                    } else if (paramObj.paramCode.equals("122", ignoreCase = true)) {
                        hasRetries = true
                        // toInt throws NumberFormatException for a non-numeric value, which ends
                        // this method with the session partly updated. Codes "123", "132" and
                        // "133" behave the same way.
                        UserSession.getInstance().maxRetries = paramObj.paramValue.toInt()
                    } else if (paramObj.paramCode.equals("124", ignoreCase = true)) {
                        // Flag codes store true only for the value "1"; "true", "0" or an empty
                        // value all store false.
                        UserSession.getInstance().isDeviceBound = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("125", ignoreCase = true)) {
                        UserSession.getInstance().applySecureKey(paramObj.paramValue)
                    } else if (paramObj.paramCode.equals("126", ignoreCase = true)) {
                        // Code "126" can turn offline mode back on after the reset at the top of
                        // this method.
                        UserSession.getInstance().isOfflineMode = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("131", ignoreCase = true)) {
                        UserSession.getInstance().isFirstRun = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("123", ignoreCase = true)) {
                        UserSession.getInstance().sessionCount = paramObj.paramValue.toInt()
                    } else if (paramObj.paramCode.equals("132", ignoreCase = true)) {
                        // Integer division by 1000: "5000" stores 5 and "1500" stores 1, while
                        // anything under 1000 stores 0. Code "133" below works the same way.
                        UserSession.getInstance().tokenCount = paramObj.paramValue.toInt() / 1000
                    } else if (paramObj.paramCode.equals("133", ignoreCase = true)) {
                        UserSession.getInstance().syncCounter = paramObj.paramValue.toInt() / 1000
                    } else if (paramObj.paramCode.equals("134", ignoreCase = true)) {
                        UserSession.getInstance().isLocked = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("136", ignoreCase = true)) {
                        hasActiveKey = true
                        UserSession.getInstance().isActive = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("121", ignoreCase = true)) {
                        UserSession.getInstance().merchantId = paramObj.paramValue

                    } else if (paramObj.paramCode.equals("128", ignoreCase = true)) {
                        UserSession.getInstance().storedTerminalId = paramObj.paramValue

                    } else if (paramObj.paramCode.equals("129", ignoreCase = true)) {
                        UserSession.getInstance().isKioskMode = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("138", ignoreCase = true)) {
                        UserSession.getInstance().isReadOnly = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("139", ignoreCase = true)) {
                        UserSession.getInstance().isPrinterReady = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("145", ignoreCase = true)) {
                        UserSession.getInstance().isTransactionLocked = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("152", ignoreCase = true)) {
                        UserSession.getInstance().isSecureMode = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("179", ignoreCase = true)) {
                        UserSession.getInstance().isPaired = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("191", ignoreCase = true)) {
                        UserSession.getInstance().isFeatureEnabled = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("153", ignoreCase = true)) {
                        // Code "153" replaces the null user code that was set before the loop.
                        UserSession.getInstance().setUserCode(paramObj.paramValue)
                    } else if (paramObj.paramCode.equals("182", ignoreCase = true)) {
                        UserSession.getInstance().isBiometricEnabled = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("183", ignoreCase = true)) {
                        UserSession.getInstance().ssoKey = paramObj.paramValue
                    } else if (paramObj.paramCode.equals("184", ignoreCase = true)) {
                        UserSession.getInstance().bankName = paramObj.paramValue
                    } else if (paramObj.paramCode.equals("194", ignoreCase = true)) {
                        UserSession.getInstance().terminalId = paramObj.paramValue

                    } else if (paramObj.paramCode.equals("151", ignoreCase = true)) {
                        // The isOpenSession value set here is read further down, in this same
                        // call, when the payment methods are built.
                        UserSession.getInstance().isOpenSession = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("195", ignoreCase = true)) {
                        UserSession.getInstance().customerType = paramObj.paramValue
                    } else if (paramObj.paramCode.equals("196", ignoreCase = true)) {
                        UserSession.getInstance().isDebugPrint = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("197", ignoreCase = true)) {
                        UserSession.getInstance().sessionToken = paramObj.paramValue
                    } else if (paramObj.paramCode.equals("198", ignoreCase = true)) {
                        UserSession.getInstance().isCardMasked = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("199", ignoreCase = true)) {
                        UserSession.getInstance().lastResponse = paramObj.paramValue
                    } else if (paramObj.paramCode.equals("214", ignoreCase = true)) {
                        UserSession.getInstance().isPromptShown = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("215", ignoreCase = true)) {
                        UserSession.getInstance().isTransferEnabled = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("216", ignoreCase = true)) {
                        UserSession.getInstance().clientId = paramObj.paramValue
                    } else if (paramObj.paramCode.equals("217", ignoreCase = true)) {
                        UserSession.getInstance().lastMerchantId = paramObj.paramValue
                    } else if (paramObj.paramCode.equals("218", ignoreCase = true)) {
                        UserSession.getInstance().customerKey = paramObj.paramValue
                    } else if (paramObj.paramCode.equals("219", ignoreCase = true)) {
                        UserSession.getInstance().isNotified = paramObj.paramValue.equals("1", ignoreCase = true)
                    } else if (paramObj.paramCode.equals("220", ignoreCase = true)) {
                        UserSession.getInstance().vendorName = paramObj.paramValue
                    } else if (paramObj.paramCode.equals("221", ignoreCase = true)) {
                        UserSession.getInstance().transactionLimit = paramObj.paramValue
                    } else if (paramObj.paramCode.equals("222", ignoreCase = true)) {
                        UserSession.getInstance().fallbackTerminalId = paramObj.paramValue
                    }

                }

                // Without a merchant id from the parameters, the first application's terminal and merchant are taken
                if (loginObj.applicationList != null && loginObj.applicationList.isNotEmpty()) {
                    // This block sits inside the parameterList check, so a response without
                    // parameters never updates the terminal or merchant from applicationList.
                    val terminal = loginObj.applicationList[0]
                    if (UserSession.getInstance().merchantId.isNullOrEmpty()) {
                        UserSession.getInstance().storedTerminalId = terminal.terminalID
                        UserSession.getInstance().merchantId = terminal.merchantID
                    } else {
                        // With a merchant id already set, every application whose merchantID
                        // matches is visited, and the last match's terminal id is kept. If none
                        // match, storedTerminalId keeps the value from code "128" or from earlier.
                        for (terminalObj in loginObj.applicationList) {
                            if (terminalObj.merchantID == UserSession.getInstance().merchantId) {
                                UserSession.getInstance().storedTerminalId = terminalObj.terminalID
                            }
                        }
                    }
                    // The terminal name always comes from the first application, even when the
                    // matching terminal is a later one.
                    UserSession.getInstance().setLegacyTerminalName(terminal.applicationName)
                }

            }

            // For an open session (code "151") a Branelia method with cash coupon and member
            // registration modes is added to the methods received.
            if (!loginObj.paymentMethodList.isNullOrEmpty()) {
                // The received list replaces the session's methods. In an open session the extra
                // method is appended after the server's methods.
                UserSession.getInstance().paymentMethods = loginObj.paymentMethodList
                if (UserSession.getInstance().isOpenSession) {
                    val modes: MutableList<PaymentModeDAO> = ArrayList()

                    val cashCoupon = PaymentModeDAO()
                    cashCoupon.paymentModeId = PaymentModeType.PaymentModeTypeBraneliaCashCoupon.modeId
                    cashCoupon.paymentModeValue = PaymentModeType.PaymentModeTypeBraneliaCashCoupon.modeValue
                    modes.add(cashCoupon)

                    val registration = PaymentModeDAO()
                    registration.paymentModeId = PaymentModeType.PaymentModeTypeBraneliaMemberRegistration.modeId
                    registration.paymentModeValue = PaymentModeType.PaymentModeTypeBraneliaMemberRegistration.modeValue
                    modes.add(registration)

                    val service = PaymentMethodDAO()
                    service.paymentModeList = modes
                    service.paymentMethodValue = PaymentMethodType.PaymentMethodTypeBraneliaPayment.typeName

                    val methods = UserSession.getInstance().paymentMethods
                    methods.add(service)
                    UserSession.getInstance().paymentMethods = methods
                }
            } else {
                // With no methods in the response, the same card one-time-payment default that
                // getPaymentMethodList builds is stored.
                val model = PaymentModeDAO()
                model.paymentModeId = PaymentModeType.PaymentModeTypeCardOneTimePayment.modeId
                model.paymentModeValue = PaymentModeType.PaymentModeTypeCardOneTimePayment.modeValue

                val modes: MutableList<PaymentModeDAO> = ArrayList()
                modes.add(model)

                val service = PaymentMethodDAO()
                service.paymentModeList = modes
                service.paymentMethodValue = PaymentMethodType.PaymentMethodTypeCardPayment.typeName

                val required: MutableList<PaymentMethodDAO> = ArrayList()
                required.add(service)

                UserSession.getInstance().paymentMethods = required
            }

            // An absent or empty surcharge list keeps the previous surcharges.
            if ((loginObj.surchargeSettingList != null) && loginObj.surchargeSettingList.isNotEmpty()) {
                UserSession.getInstance().surcharges = loginObj.surchargeSettingList
            }

            // Defaults for omitted codes: maxRetries becomes 3 without code "122", and isActive
            // takes the configuration default without code "136".
            if (!hasRetries) {
                UserSession.getInstance().maxRetries = 3
            }
            if (!hasActiveKey) {
                UserSession.getInstance().isActive = AppInitializer.configuration2.isDefaultActive
            }

            // isMposSupported comes only from configuration, while fast tap needs both the
            // response flag and dev mode. For a response that supports it on a non-dev build,
            // isFastTapSupported is false.
            UserSession.getInstance().isMposSupported = AppInitializer.configuration2.isMposSupported

            UserSession.getInstance().isFastTapSupported = loginObj.isValbenoSupported && AppInitializer.configuration2.isDevMode
        }

        /**
         * Shows the loading view, runs the attestation logout, then logs out through AuthService.
         * Every callback path dismisses the loading view. On error, a business error is shown in
         * an OK-only alert and other errors are silent, and in both cases the local session is not
         * cleared here.
         */
        fun startAutoLogin(){
            LoadingViewDialog.show(getActiveContext(), R.style.Animation_Fade_In)
            AttestationDialogs.logout2(getActiveContext())
            AuthService.getInstance().logout(getActiveContext(), object : ServiceErrorHandler.ServiceListener {
                override fun onServiceError(
                    serviceType: ServiceType,
                    error: ReaderException
                ) {
                    if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                        AlertDialogManager.show3(
                            getActiveContext(),
                            null,
                            AlertDialogType.AlertDialogTypeNoAction,
                            0,
                            getActiveContext().resources.getString(R.string.app_name),
                            error.message,
                            getActiveContext().resources.getString(R.string.ALERT_BTN_OK), null
                        )
                    }
                    LoadingViewDialog.dismiss()
                }

                override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                    // Goes back to login only when the location-service flag is off and there is
                    // no third-party request asking for mPOS auto logout. Otherwise the flag is
                    // cleared, an active context that is an AppBaseActivity is told it is going to
                    // the background, and the local session is cleared through logoutUser with no
                    // backToLogin call here.
                    if (!isLocationServiceEnabled() && (SessionState.getInstance().thirdPartyRequest == null || !SessionState.getInstance().thirdPartyRequest!!.isMposAutoLogout)) {
                        ViewControlManager.backToLogin()
                        LoadingViewDialog.dismiss()
                    } else {
                        updateLocationServiceEnabled(false)
                        getActiveContext().let {
                            if (it is AppBaseActivity) {
                                it.handleGoingToBackground()
                            }
                        }
                        logoutUser()
                        LoadingViewDialog.dismiss()
                    }
                }
            })
        }

        /**
         * Disconnects the card reader first in both cases. A logged-in user goes through
         * startAutoLogin's server logout, and anyone else goes straight back to login.
         */
        fun resetSession() {
            BaseDeviceManager.getInstance().disconnect()
            if (isLoggedIn()) {
                startAutoLogin()
            } else {
                ViewControlManager.backToLogin()
            }
        }

        /**
         * A ReaderException thrown by UserSession while reading the flag counts as logged out.
         */
        fun isLoggedIn(): Boolean {
            var isLoggedIn = false
            try {
                isLoggedIn = UserSession.getInstance().isLoggedIn
            } catch (loginError: ReaderException) {
            }

            return isLoggedIn as Boolean
        }

        fun updateLocationServiceEnabled(enabled: Boolean){
            locationServiceEnabled = enabled
        }

        /**
         * Stops reader scanning only when the active context is the payment screen, then logs in
         * again with the stored credentials.
         */
        fun refreshLoginState() {
            val currentActivity = getActiveContext()
            if (currentActivity is PaymentMainActivity) {
                BaseDeviceManager.getInstance().stopScan()
            }
            loginWithSavedCredentials()
        }

        /**
         * Logs in again with the stored user id, SSO token and push token. getSsoToken returns
         * null for an empty stored id, so in that case the request carries no SSO token.
         */
        fun loginWithSavedCredentials() {
            LoadingViewDialog.show(getActiveContext(), R.style.Animation_Fade_In)

            val loginData = LoginVO()
            loginData.userID = UserSession.getInstance().userId
            loginData.ssoToken = getSsoToken()
            loginData.notificationToken = UserSession.getInstance().notificationToken
            AuthService.getInstance().loginWithSsoToken(getActiveContext(), loginData, object :
                ServiceErrorHandler.ServiceListener {
                override fun onServiceError(
                    serviceType: ServiceType,
                    error: ReaderException
                ) {
                    // Any failure clears the local session and returns to the login screen; only
                    // business errors are also shown to the user.
                    if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                        AlertDialogManager.show3(
                            getActiveContext(),
                            null,
                            AlertDialogType.AlertDialogTypeNoAction,
                            0,
                            getActiveContext().resources.getString(R.string.app_name),
                            error.message,
                            getActiveContext().resources.getString(R.string.ALERT_BTN_OK), null
                        )
                    }

                    logoutUser()
                    resetAfterLoginFailure()
                    LoadingViewDialog.dismiss()
                }

                // On success the user is marked logged in, and the shop logo is fetched when that
                // feature is supported. For an open session the loading view stays up until
                // logonWithTerminalAccount finishes. Otherwise navigation resets to payment and
                // the view is dismissed at once.
                override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                    val loginObject = responseObject as LoginVO
                    setLoggedIn(true)
                    if (Enums.AppFeature.GetMerchantLogo.isSupported())
                        downloadShopLogo()
                    if (UserSession.getInstance().isOpenSession) {
                        val logonData = LogonServiceVO()
                        val logonModel = LogonVO()
                        // An open-session response must carry a terminalAccountId, or the !! below
                        // throws NullPointerException. partnerCode is stored in UserSession first
                        // and read back from there for the logon call.
                        val terminalAccountId : String? = loginObject.terminalAccountId
                        UserSession.getInstance().partnerCode = loginObject.partnerCode
                        logonModel.terminalAccountId =  loginObject.terminalAccountId
                        logonModel.partnerCode =  loginObject.partnerCode
                        logonData.logonModelVO = logonModel
                        logonWithTerminalAccount(terminalAccountId!!, UserSession.getInstance().partnerCode)
                    } else {
                        ViewControlManager.resetToPayment()
                        LoadingViewDialog.dismiss()
                    }
                }
            })
        }

        /**
         * Sends a coupon logon with the user id and the given account id and partner code. Both
         * outcomes end on the payment screen with the loading view dismissed, and only a
         * successful response updates the session.
         */
        private fun logonWithTerminalAccount(merchantId: String, partnerCode: String){
            val logonServiceVO = LogonServiceVO()
            val logonVO = LogonVO()
            logonServiceVO.userID = UserSession.getInstance().userId
            logonVO.terminalAccountId = merchantId
            logonVO.partnerCode = partnerCode
            logonServiceVO.logonModelVO = logonVO
            CouponRequestManager.getInstance().requestCouponLogon(
                getActiveContext(), logonServiceVO,
                object : ServiceErrorHandler.ServiceListener {
                    override fun onServiceError(
                        serviceType: ServiceType,
                        error: ReaderException
                    ) {
                        ViewControlManager.resetToPayment()
                        LoadingViewDialog.dismiss()
                    }

                    override fun onServiceResult(
                        serviceType: ServiceType,
                        responseObject: Any
                    ) {
                        val couponResponse = responseObject as LogonServiceVO

                        // Every field below is copied from the response's logonModelVO. When that
                        // object is null, each setter is given null and isRestricted becomes
                        // false.
                        UserSession.getInstance().isRestricted = couponResponse.logonModelVO?.hasCampaign == true

                        UserSession.getInstance().cardRef = couponResponse.logonModelVO?.defaultQuestionCode
                        UserSession.getInstance().receiptTemplate = couponResponse.logonModelVO?.defaultQuestion
                        UserSession.getInstance().setPrinterName(couponResponse.logonModelVO?.defaultAnswerType)
                        UserSession.getInstance().lastTxnRef = couponResponse.logonModelVO?.questionCode
                        UserSession.getInstance().merchantLocation = couponResponse.logonModelVO?.question
                        UserSession.getInstance().setDeviceAddress(couponResponse.logonModelVO?.answerType)

                        ViewControlManager.resetToPayment()
                        LoadingViewDialog.dismiss()
                    }
                }
            )
        }

        /**
         * Outside an open session this callback also hides the loading view when it finishes.
         */
        private fun downloadShopLogo(){
            // After a successful download, the logo found in shopLogo is moved to merchantLogo and
            // shopLogo is cleared.
            ImageDownloader.getInstance().fetchImage(getActiveContext(), CoreImageType.CoreImageTypeShopLogo, object :
                ServiceErrorHandler.ServiceListener {
                override fun onServiceError(
                    serviceType: ServiceType,
                    error: ReaderException
                ) {
                    if (!UserSession.getInstance().isOpenSession)
                        LoadingViewDialog.dismiss()
                }

                override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                    UserSession.getInstance().merchantLogo = UserSession.getInstance().shopLogo
                    UserSession.getInstance().shopLogo = null
                    if (!UserSession.getInstance().isOpenSession)
                        LoadingViewDialog.dismiss()
                }
            })
        }


        /**
         * Disconnects the reader and clears the navigation stack before returning to login.
         */
        fun resetAfterLoginFailure() {
            BaseDeviceManager.getInstance().disconnect()
            AppNavigator.clearStack()

            ViewControlManager.backToLogin()
        }

        /**
         * Clears session state and marks the user logged out. It does not navigate, so each caller
         * chooses where to go next.
         */
        fun logoutUser() {
            SessionState.clearSession()
            clearLottieCache()
            setLoggedIn(false)
        }


        /**
         * A ReaderException from UserSession is swallowed, so the flag may stay at its previous
         * value.
         */
        fun setLoggedIn(loggedIn: Boolean) {
            try {
                UserSession.getInstance().isLoggedIn = loggedIn
            } catch (loginError: ReaderException) {
                // Do nothing
            }
        }

        /**
         * Posts the token check to the main thread instead of running it inside onCreate.
         */
        private fun scheduleNotificationTokenCheck() {
            MainThreadRunner.post { verifyNotificationToken() }
        }


        /**
         * An empty stored SSO user id is returned as null, the same as a missing one.
         */
        fun getSsoToken(): String? {
            val s = UserSession.getInstance().ssoUserId
            return if (s != null && s.isNotEmpty()) {
                s
            } else {
                null
            }
        }

        /**
         * Calendar.getInstance().timeInMillis is the current time in milliseconds since the epoch,
         * the same value System.currentTimeMillis() gives.
         */
        fun recordEnterBackground(){
            enterBackgroundTimestamp = Calendar.getInstance().getTimeInMillis()
            AppInitializer.logger2.debug("SSMPOSApp :: startEnterBackgroundTimestamp - $enterBackgroundTimestamp")
        }

        /**
         * Lists the root of the assets folder and keeps the files whose names start with "anim"
         * and end with ".json". The image cache is replaced with an empty map before loading
         * starts, and each composition is added, keyed by file name, when its asynchronous load
         * completes. For a short time after this call, the cache therefore holds only the
         * animations that have already loaded.
         */
        fun loadLottieAnimations() {
            val fileNames: MutableList<String> = mutableListOf()
            val frameFiles = getActiveContext().assets.list("")!!
            for (i in frameFiles) {
                // `and` is the non-short-circuit Boolean and: both checks always run, with the
                // same result as &&.
                if (i.startsWith("anim") and i.endsWith(".json")) {
                    fileNames.add(i)
                }
            }

            SessionState.getInstance().imageCache = LinkedHashMap()
            for (i in fileNames.indices) {
                // The file name also serves as the Lottie cache key, so repeated loads of the same
                // asset can be served from Lottie's own cache.
                LottieCompositionFactory.fromAsset(getActiveContext(), fileNames[i], fileNames[i])
                    .addListener { composition: LottieComposition -> cacheAnimation(fileNames[i], composition) }
            }
        }

        /**
         * Plays an animation from SessionState's cache. On a miss it starts an asynchronous load
         * that stores the composition when finished. The view is set and played only if the
         * composition is in the cache at the second lookup, which on a miss depends on the
         * listener having already run. A null view just fills the cache.
         */
        fun playLottieAnimation(context: Context, lottieAnimationFile: String, view: SSLottieView?) {
            val imageCache = SessionState.getInstance().imageCache


            if (imageCache[lottieAnimationFile] != null) {
                AppInitializer.logger2.debug("found $lottieAnimationFile composition from cache")
            } else {
                AppInitializer.logger2.debug("cache $lottieAnimationFile composition")
                LottieCompositionFactory.fromAsset(context, lottieAnimationFile, lottieAnimationFile)
                    .addListener { composition: LottieComposition -> cacheLottieComposition(lottieAnimationFile, composition) }
            }

            val cachedImage = SessionState.getInstance().imageCache[lottieAnimationFile]
            if (cachedImage != null) {
                view?.setComposition(cachedImage)
                view?.playAnimation()
            }
        }

        private fun cacheAnimation(filename: String, composition: LottieComposition) {
            SessionState.getInstance().imageCache.put(filename, composition)
        }

        private fun cacheLottieComposition(filename: String, composition: LottieComposition) {
            SessionState.getInstance().imageCache.put(filename, composition)
        }

        fun clearLottieCache(){
            SessionState.clearThirdPartyRequest()
        }

        /**
         * Held separately from UserSession.isFastTapSupported, which applyLoginResponse derives
         * from the response instead.
         */
        fun updateValbenoSupported(fast: Boolean) {
            valbenoSupported = fast
        }

        fun isValbenoSupported(): Boolean {
            return valbenoSupported
        }


        /**
         * Uses the light availability check against the active context. Any status other than
         * SUCCESS, such as a required update, counts as unavailable.
         */
        fun isGooglePlayAvailable(): Boolean {
            return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(getActiveContext()) == ConnectionResult.SUCCESS
        }

        /**
         * On API level 30 and above, a permission that is not granted is only broadcast with
         * 10012. Querying is enabled only when the permission is granted and security checks are
         * on, and exceptions from either call are swallowed. Below API level 30 no permission
         * check runs, and querying is enabled whenever security checks are on.
         */
        fun requestQueryAllPackages(){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val permission = android.Manifest.permission.QUERY_ALL_PACKAGES
                val result: PermissionUtils.PermissionResult =
                    PermissionUtils.checkPermission(getActiveContext(), permission)
                try {
                    if (result != PermissionUtils.PermissionResult.GRANT) {
                        PermissionUtils.broadcastPermissionStatus(getActiveContext(), 10012, result)
                    } else if (AppInitializer.configuration2.isSecurityChecksEnabled) {
                        ConnectivityChecker.enableQueryAllPackages(getActiveContext())
                    }
                } catch (e: Exception) {
                    // Do nothing
                }
            } else if (AppInitializer.configuration2.isSecurityChecksEnabled) {
                ConnectivityChecker.enableQueryAllPackages(getActiveContext())
            }
        }

        /**
         * Does nothing for background callers. Otherwise it builds an application-type
         * ReaderException with code "9950", which showLocationError pairs with the
         * permission-denied message. forceLocationRetry from the last getLocationInBackground call
         * then chooses between prompting and waiting.
         */
        fun showLocationPermissionDenied(fromBackground: Boolean){
            if (!fromBackground) {
               showLocationError(ReaderException(
                    "SSMobileAndroidUtilEngine",
                    ErrorType.SSErrorTypeApplication,
                    "9950",
                    null,
                    null,
                    null,
                    null
                   ), forceLocationRetry)
               }
        }

        /**
         * Only the positive button acts: code "9951" opens the device location settings, and any
         * other code opens this app's settings screen. flags is not read.
         */
        fun onLocationSettingsResult(error: ReaderException, which: Int, flags: Int){
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if(error.primaryInfo.equals("9951", true)) {
                    ConnectivityChecker.openLocationSettings(getActiveContext())
                } else {
                    ConnectivityChecker.openAppSettings(getActiveContext())
                }
            }
        }

        /**
         * First replaces the error message by code, giving "9951", "9950", "9952" and "9953" each
         * their own string naming the app. Code "9952" then goes to the delegate's onLocationError
         * and returns, whatever isAllowPromptError says. For other errors, a prompting call passes
         * the error to the delegate and shows a dialog only for "9953"; a non-prompting call just
         * tells the delegate to wait. A null error skips the message step.
         */
        private fun showLocationError(e: ReaderException?, isAllowPromptError: Boolean){
            var showMockLocationError = false
            e?.let {
                if (it.primaryInfo != null) {
                    if ((it.primaryInfo.equals("9951", ignoreCase = true))) {
                        e.setMessage(getActiveContext().getString(
                            R.string.ALERT_LOCATION_SERVICE_ANDROID_MSG,
                            getActiveContext().getString(R.string.app_name)
                        ))
                    } else if ((it.primaryInfo.equals("9950", ignoreCase = true))) {
                        e.setMessage(getActiveContext().getString(
                            R.string.ALERT_PERMISSION_LOCATION_DENIED_MSG,
                            getActiveContext().getString(R.string.app_name)
                        ))
                    } else if (it.primaryInfo.equals("9952", ignoreCase = true)) {
                        e.setMessage(getActiveContext().getString(
                            R.string.ALERT_LOCATION_SERVICE_LOCATION_GOOGLE_PLAY_SERVICES_UPDATE_MSG,
                            getActiveContext().getString(R.string.app_name)
                        ))
                        if (locationDelegate != null) {
                            locationDelegate!!.onLocationError(it)
                        }
                        return
                    } else if (it.primaryInfo.equals("9953", ignoreCase = true)) {
                        e.setMessage(getActiveContext().getString(
                            R.string.ALERT_LOCATION_SERVICE_MOCK_LOCATIONS_ALLOWED_MSG,
                            getActiveContext().getString(R.string.app_name)
                        ))
                        showMockLocationError = true
                    }
                }
            }
            AppInitializer.logger2.debug("isAllowPromptError : $isAllowPromptError")
            if (isAllowPromptError){
                if(locationDelegate != null) {
                    locationDelegate!!.onLocationError(e!!)
                }
                if (showMockLocationError) {
                    // In the mock-location case the provider is set to allow mock locations.
                    // Outside TabBaseManagerActivity the display is reset and a dialog whose OK
                    // finishes the activity is shown, and the cast there requires the active
                    // context to be an Activity. On that screen, showLocationAlert shows an
                    // OK-only alert instead, because "9953" is neither "9951" nor "9950".
                    getLocationProvider().allowMockLocation = true
                    if(getActiveContext() !is TabBaseManagerActivity){
                        DisplayUtils.resetDisplay(getActiveContext() as Activity)
                        showMockLocationAlert(e!!)
                    } else {
                        showLocationAlert(e!!)
                    }
                }
            } else {
                if(locationDelegate != null) {
                    locationDelegate!!.onLocationWait()
                }
            }
        }

        /**
         * Codes "9951" and "9950" get a two-button Settings or Cancel dialog that routes the
         * choice to onLocationSettingsResult. Every other code gets an OK-only alert with no
         * action.
         */
        fun showLocationAlert(e: ReaderException) {
            if (e.primaryInfo.equals("9951", ignoreCase = true)
                || e.primaryInfo.equals("9950", ignoreCase = true)) {
                AlertDialogManager.show3(
                    getActiveContext(),
                    { which, flags -> onLocationSettingsResult(e, which, flags) },
                    AlertDialogType.AlertDialogTypeTwoButtonsTwoActions,
                    1028,
                    getActiveContext().getString(R.string.app_name),
                    e.message,
                    getActiveContext().getString(R.string.BTN_SETTINGS).toString(), getActiveContext().getString(R.string.ALERT_BTN_CANCEL).toString()
                )
            } else {
                AlertDialogManager.show3(
                    getActiveContext(),
                    null,
                    AlertDialogType.AlertDialogTypeNoAction,
                    0,
                    getActiveContext().getString(R.string.app_name),
                    e.message,
                    getActiveContext().getString(R.string.ALERT_BTN_OK).toString(), null
                )
            }
        }

        /**
         * OK is the only button, and onMockLocationDialogResult finishes the active activity when
         * it is pressed.
         */
        fun showMockLocationAlert(e: ReaderException) {
            AlertDialogManager.show3(
                getActiveContext(),
                { which, flags -> onMockLocationDialogResult(which, flags) },
                AlertDialogType.AlertDialogTypeSingleAction,
                0,
                getActiveContext().getString(R.string.ALERT_LOCATION_SERVICE_MOCK_LOCATIONS_ALLOWED_TITLE),
                e.message,
                getActiveContext().getString(R.string.ALERT_BTN_OK).toString(), null
            )
        }

        /**
         * The active context must be an Activity when the positive button is pressed, or the cast
         * throws ClassCastException.
         */
        fun onMockLocationDialogResult(which: Int, flags: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                (getActiveContext() as Activity).finish()
            }
        }

        /**
         * Shows the developer-mode alert only when security checks are on, the build is neither
         * dev mode nor an emulator platform, and developer options are enabled on the device. Its
         * single button leads to onDevSettingsResult.
         */
        fun checkJailbreak() {
            val app = AppInitializer
            if (app.configuration2.isSecurityChecksEnabled && !app.configuration2.isDevMode
                && !app.configuration2.isEmulatorPlatform && ConnectivityChecker.isDeveloperOptionsEnabled(getActiveContext())) {
                AlertDialogManager.show3(
                    getActiveContext(),
                    { which, flags -> onDevSettingsResult(which, flags) },
                    AlertDialogType.AlertDialogTypeSingleAction,
                    0,
                    getActiveContext().getString(R.string.ALERT_JAIL_BROKEN_DEVICE),
                    getActiveContext().getString(R.string.ALERT_DEVELOP_MODE_DEVICE_MSG),
                    getActiveContext().getString(R.string.ALERT_BTN_BACK), null
                )
            }
        }

        /**
         * Unless root checks are disabled in configuration, hands the active context and
         * APP_SIGNING_HASH to ConnectivityChecker.showRootDetectedAlert; the checking and any
         * alert happen there.
         */
        fun checkRootStatus() {
            if (!AppInitializer.configuration2.isRootCheckDisabled) {
                ConnectivityChecker.showRootDetectedAlert(getActiveContext(), APP_SIGNING_HASH)
            }
        }

        /**
         * The positive button opens the system developer options screen through
         * ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started from the active context.
         */
        fun onDevSettingsResult(which: Int, flags: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                val intent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                getActiveContext().startActivity(intent)
            }
        }

    }

}
