/*
 * Signs the user in automatically as soon as this screen opens. onCreate binds the labels, then
 * requestLogin sends the stored user ID, SSO token and notification token to AuthService, with a
 * LoginCallback that holds this activity. On success the callback marks the app logged in, may
 * fetch the shop logo, and starts the permission and attestation check. It then either runs a
 * second logon through requestLogon when the session is open or goes straight to the payment tab.
 * On login failure the stored SSO entry is cleared and LoginActivity is opened; logon results are
 * copied into the shared UserSession singleton.
 */
package my.com.elnefen.mpos.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import app.attestation.AttestationDialogs
import com.baiduri.tap2pay.R
import app.config2.UserSession
import error.ErrorType
import error.ReaderException
import app.loadingview.LoadingViewDialog
import mpos.model.CoreImageType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.model.vo.LoginVO
import my.com.elnefen.mpos.model.vo.LogonServiceVO
import my.com.elnefen.mpos.model.vo.LogonVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import app.navigation.ViewControlManager
import app.auth2.AuthService
import app.auth2.CouponRequestManager
import app.auth2.ImageDownloader
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState

class WelcomeActivity : MPOSAppBaseActivity() {

    private var titleLabel: TextView? = null
    private var nameLabel: TextView? = null
    private var descriptionLabel: TextView? = null

    private var terminalAccountId: String? = null

    /**
     * The requested colour is ignored and white is always passed to the base class, so this
     * screen's status bar stays white whatever a caller asks for.
     */
    override fun setStatusBarColor2(colorResId: Int) {
        super.setStatusBarColor2(R.color.colorWhite)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_welcome)
        setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.NONE)

        // Views are bound before the login request starts, so the labels exist before any callback
        // runs.
        bindViews()
        requestLogin()
    }

    fun bindViews() {
        titleLabel = findViewById(R.id.lbl_welcome_title)
        nameLabel = findViewById(R.id.lbl_welcome_name)
        descriptionLabel = findViewById(R.id.lbl_welcome_description)

        // The shop name is shown only when the session holds a non-null, non-empty value;
        // otherwise the label keeps the text set by the layout.
        if (UserSession.getInstance().shopName != null && UserSession.getInstance().shopName.isNotEmpty()) {
            nameLabel!!.text = UserSession.getInstance().shopName
        }

    }

    /**
     * Second-stage logon, reached only from LoginCallback when the session is open. Both the error
     * and the success path end on the payment tab and dismiss the loading dialog, so a logon
     * failure does not keep the user on this screen.
     */
    private fun requestLogon(terminalAcctId: String, partnerCd: String) {

        val logonService = LogonServiceVO()
        val logonVo = LogonVO()

        logonService.userID = UserSession.getInstance().getUserId()
        logonVo.terminalAccountId = terminalAcctId
        logonVo.partnerCode = partnerCd
        logonService.logonModelVO = logonVo

        CouponRequestManager.getInstance().requestCouponLogon(this, logonService, object : ServiceErrorHandler.ServiceListener {
            override fun onServiceError(serviceType: ServiceType, e: ReaderException) {
                val errorType: ErrorType = e.getErrorType()
                navigateTo(5003)
                LoadingViewDialog.dismiss()
            }

            override fun onServiceResult(serviceType: ServiceType, response: Any) {
                val logonResp = response as LogonServiceVO

                // Comparing with Boolean.TRUE turns a null logon model or a null hasCampaign into
                // false instead of throwing.
                UserSession.getInstance().setRestricted(java.lang.Boolean.TRUE == logonResp.logonModelVO?.hasCampaign)
                // Each of the following session fields copies one field of the returned logon
                // model; if logonModelVO is null, every one of them is set to null.
                UserSession.getInstance().setCardRef(logonResp.logonModelVO?.defaultQuestionCode)
                UserSession.getInstance().setReceiptTemplate(logonResp.logonModelVO?.defaultQuestion)
                UserSession.getInstance().setPrinterName(logonResp.logonModelVO?.defaultAnswerType)
                UserSession.getInstance().setLastTxnRef(logonResp.logonModelVO?.questionCode)
                UserSession.getInstance().setMerchantLocation(logonResp.logonModelVO?.question)
                UserSession.getInstance().setDeviceAddress(logonResp.logonModelVO?.answerType)

                navigateTo(5003)

                LoadingViewDialog.dismiss()
            }
        })
    }

    /**
     * On success the session's current shop logo value is copied into the merchant logo and only
     * then cleared, so the order of these two calls matters. On error only the loading dialog is
     * closed.
     */
    class ShopLogoCallback : ServiceErrorHandler.ServiceListener {
        override fun onServiceError(serviceType: ServiceType, e: ReaderException) {
            LoadingViewDialog.dismiss()
        }

        override fun onServiceResult(serviceType: ServiceType, response: Any) {
            UserSession.getInstance().setMerchantLogo(UserSession.getInstance().getShopLogo())
            UserSession.getInstance().setShopLogo(null)
            LoadingViewDialog.dismiss()
        }
    }

    /**
     * Called from LoginCallback only when the GetMerchantLogo feature is supported; the result
     * goes to ShopLogoCallback.
     */
    fun loadShopLogo() {
        ImageDownloader.getInstance().fetchImage(SSMPOSApp.getActiveContext(),
            CoreImageType.CoreImageTypeShopLogo, ShopLogoCallback())
    }

    fun requestLogin() {

        val loginVO = LoginVO()
        loginVO.userID = UserSession.getInstance().getUserId()
        loginVO.ssoToken = SSMPOSApp.getSsoToken()
        loginVO.notificationToken = UserSession.getInstance().getNotificationToken()

        AuthService.getInstance().loginWithSsoToken(
            this,
            loginVO,
            LoginCallback(loginVO, this)
        )
    }

    /**
     * Nested class that keeps the login request and the activity so it can call the activity's
     * private routing and logon methods and set its terminalAccountId.
     */
    class LoginCallback(private val loginVo: LoginVO, private val welcomeActivity: WelcomeActivity) : ServiceErrorHandler.ServiceListener {

        override fun onServiceError(serviceType: ServiceType, e: ReaderException) {
            // Any login error clears the stored SSO entry and the logged-in flag, then opens
            // LoginActivity with request code 5001.
            UserSession.getInstance().saveSsoEntry(null)
            UserSession.getInstance().setLoggedIn(false)
            welcomeActivity.navigateTo(5001)
        }

        override fun onServiceResult(serviceType: ServiceType, response: Any) {
            loginVo.notificationToken = UserSession.getInstance().getNotificationToken()
            SSMPOSApp.setLoggedIn(true)
            // Clearing autoLogin after a successful login keeps later flows from treating the
            // session as an automatic login.
            SessionState.getInstance().autoLogin = false

            val loginResp = response as LoginVO

            if (AppFeature.GetMerchantLogo.isSupported) {
                welcomeActivity.loadShopLogo()
            }

            // The result lambda is routed to handleDialogResult, which discards it, so the check's
            // outcome does not affect the routing below.
            AttestationDialogs.checkPermissionsOnMainThread(welcomeActivity,
                { isSuccess, requestCode, message, list ->
                    handleDialogResult(isSuccess, requestCode, message, list)
                }, null, false, AppFeature.BackgroundAttestation.isSupported)

            // For an open session the terminal account ID is kept on the activity and the partner
            // code in UserSession, and requestLogon reads both back. The !! throws if the login
            // response carried no terminal account ID.
            if (UserSession.getInstance().isOpenSession()) {
                val logonService = LogonServiceVO()
                val logonVo = LogonVO()
                welcomeActivity.terminalAccountId = loginResp.terminalAccountId
                UserSession.getInstance().partnerCode = loginResp.partnerCode

                logonVo.terminalAccountId = loginResp.terminalAccountId
                logonVo.partnerCode = loginResp.partnerCode
                logonService.logonModelVO = logonVo

                welcomeActivity.requestLogon(welcomeActivity.terminalAccountId!!, UserSession.getInstance().partnerCode)
            } else {
                welcomeActivity.navigateTo(5003)
            }
            // The loading dialog is dismissed here for both branches, in addition to the
            // dismissals inside requestLogon's callbacks.
            LoadingViewDialog.dismiss()
        }

        companion object {
            private fun handleDialogResult(isSuccess: Boolean?, requestCode: Int,
                                           message: String?, list: List<*>?
            ) {
                // The attestation result is not used here.
            }
        }
    }

    // Route codes: 5001 login, 5004 welcome again, 5003 payment tab.
    private fun navigateTo(route: Int) {
        // Any route other than 5001, 5004 or 5003 does nothing. The first two set the root module
        // type before starting the activity for a result, and 5003 only delegates to
        // ViewControlManager.
        when (route) {
            5001 -> {
                ViewControlManager.rootModuleType = ViewControlManager.RootModuleType.SSMPOSRootModuleTypeLogin
                val intent = Intent(this, LoginActivity::class.java)
                startActivityForResult(intent, route)
            }
            5004 -> {
                ViewControlManager.rootModuleType = ViewControlManager.RootModuleType.SSMPOSRootModuleTypeWelcome
                val intent = Intent(this, WelcomeActivity::class.java)
                startActivityForResult(intent, route)
            }
            5003 -> {
                ViewControlManager.openPaymentTab()
            }
        }
    }
}
