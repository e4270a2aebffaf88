package app.auth2

import android.content.Context
import app.config2.UserSession
import app.navigation.ThirdPartyIntegrationManager
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.GetSSOTokenModelDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.LoginModelDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.LogoutModelDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.RegistrationDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO.ResetPINDAO
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.model.vo.GetSSOTokenVO
import my.com.elnefen.mpos.model.vo.LoginVO
import my.com.elnefen.mpos.model.vo.RegistrationVO
import my.com.elnefen.mpos.model.vo.ResetPINVO
import my.com.elnefen.mpos.model.vo.ServiceVO
import app.service.ServiceCallback
import app.service.ServiceInvoker
import org.junit.Assert

/**
 * Singleton class to handle login business logic.
 */
class AuthService private constructor() : ServiceErrorHandler() {

    companion object {
        private var instance: AuthService? = null

        fun getInstance(): AuthService {
            // Locking on the class object makes concurrent first calls share one instance.
            synchronized(AuthService::class.java) {
                if (instance == null) {
                    instance = AuthService()
                }
                return instance!!
            }
        }
    }

    init {
        // The check runs inside the constructor, before getInstance assigns the field, so it
        // passes on the first construction and throws an AssertionError only if an instance is
        // already stored when another is built.
        Assert.assertTrue("Duplication of singleton instance", instance == null)
    }

    /**
     * Perform activation by user ID and activation code.
     * @param loginModelVO The login model VO containing the user credentials.
     * @param listener The callback listener to handle success or error responses.
     */
    fun confirmActivation(
        context: Context,
        loginModelVO: LoginVO,
        listener: ServiceListener
    ) {
        // The singleton keeps only the context of the most recent call. Each method overwrites it,
        // so every call shares one field.
        this.context = context
        // Construct the LoginModelDAO object with the provided data.
        val loginDAO = LoginModelDAO()
        loginDAO.userID = (loginModelVO.userID)
        loginDAO.userPIN = (loginModelVO.userPIN)
        loginDAO.newPIN = (loginModelVO.newPIN)
        loginDAO.activationCode = (loginModelVO.activationCode)
        loginDAO.isNormalActivation = loginModelVO.isNormalActivation
        loginDAO.notificationToken = loginModelVO.notificationToken

        // Determine the service type based on the login mode.
        val serviceType = if (loginModelVO.loginMode == 50) {
            SSMobileCoreEnumType.ServiceType.ServiceTypeLoginChangePin
        } else {
            SSMobileCoreEnumType.ServiceType.ServiceTypeLoginConfirmActivation
        }

        // Set email and mobile number if ActivationV2 is supported.
        if (AppFeature.ActivationV2.isSupported()) {
            loginDAO.email = (loginModelVO.email)
            loginDAO.mobileNo = (loginModelVO.mobileNo)
        }

        // Invoke the service with the provided data and callback.
        ServiceInvoker.invoke(
            context,
            serviceType,
            loginDAO,
            object : ServiceCallback {
                override fun onSuccess(type: SSMobileCoreEnumType.ServiceType, responseModel: Any) {
                    // The cast assumes the invoker returns a LoginModelDAO for both service types
                    // chosen above; any other type throws a ClassCastException.
                    val responseDAO = responseModel as LoginModelDAO
                    val resultVO = LoginVO()
                    resultVO.userID = responseDAO.userID
                    resultVO.userPIN = responseDAO.userPIN
                    resultVO.newPIN = responseDAO.newPIN
                    resultVO.activationCode = responseDAO.activationCode
                    resultVO.isNormalActivation = responseDAO.isNormalActivation
                    resultVO.mobileNo = responseDAO.mobileNo
                    resultVO.email = responseDAO.email
                    // The raw response DAO is saved before the listener runs, so the listener can
                    // rely on the stored login model already being updated.
                    SSMPOSApp.applyLoginResponse(responseDAO)

                    dispatchResult(type, resultVO, listener)
                }

                override fun onError(type: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    lastError = handleError(type, error)
                    // handleError must return a value here, since the !! throws a
                    // NullPointerException if lastError is null. The same rule holds in every
                    // onError in this class.
                    dispatchError(type, lastError!!, listener)
                }
            }
        )
    }

    /**
     * Fetches the pinless SSO token for the given user.
     * @param context The current running context.
     * @param getSSOTokenModelVO The model VO containing the user ID and developer ID.
     * @param listener The callback listener for the service result.
     */
    fun getPinlessSsoToken(
        context: Context,
        getSSOTokenModelVO: GetSSOTokenVO,
        listener: ServiceListener
    ) {
        this.context = context
        // The pinless request sends no PIN. It carries only the user ID, developer ID and
        // notification token.
        val getSSOTokenModelDAO = GetSSOTokenModelDAO()
        getSSOTokenModelDAO.userID = (getSSOTokenModelVO.userID)
        getSSOTokenModelDAO.developerID = (getSSOTokenModelVO.developerID)
        getSSOTokenModelDAO.notificationToken = getSSOTokenModelVO.notificationToken

        ServiceInvoker.invoke(
            context,
            SSMobileCoreEnumType.ServiceType.ServiceTypeGetPinlessSSOToken,
            getSSOTokenModelDAO,
            object : ServiceCallback {
                override fun onSuccess(type: SSMobileCoreEnumType.ServiceType, responseModel: Any) {
                    // A wrong response type throws before dispatch.
                    val result = responseModel as GetSSOTokenModelDAO
                    // The pinless result carries no userPIN. getSsoToken below also echoes the PIN
                    // back.
                    val serviceVO: ServiceVO = GetSSOTokenVO().apply {
                        userID = (result.userID)
                        ssoToken = (result.ssoToken)
                    }
                    dispatchResult(type, serviceVO, listener)
                }

                override fun onError(type: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    lastError = handleError(type, error)
                    dispatchError(type, lastError!!, listener)
                }
            }
        )
    }

    /**
     * Fetches the SSO token for the given user.
     * @param context The current running context.
     * @param getSSOTokenModelVO The model VO containing the user credentials.
     * @param listener The callback listener for the service result.
     */
    fun getSsoToken(
        context: Context,
        getSSOTokenModelVO: GetSSOTokenVO,
        listener: ServiceListener
    ) {
        this.context = context
        val getSSOTokenModelDAO = GetSSOTokenModelDAO()
        getSSOTokenModelDAO.userID = (getSSOTokenModelVO.userID)
        getSSOTokenModelDAO.userPIN = (getSSOTokenModelVO.userPIN)
        getSSOTokenModelDAO.developerID = (getSSOTokenModelVO.developerID)
        getSSOTokenModelDAO.notificationToken = getSSOTokenModelVO.notificationToken

        ServiceInvoker.invoke(
            context,
            SSMobileCoreEnumType.ServiceType.ServiceTypeGetSSOToken,
            getSSOTokenModelDAO,
            object : ServiceCallback {
                override fun onSuccess(serviceType: SSMobileCoreEnumType.ServiceType, responseModel: Any) {
                    // A wrong response type throws before dispatch.
                    val result = responseModel as GetSSOTokenModelDAO
                    val serviceVO: ServiceVO = GetSSOTokenVO().apply {
                        userID = (result.userID)
                        // The PIN is taken from the response here, not from the request.
                        userPIN = (result.userPIN)
                        ssoToken = (result.ssoToken)
                    }
                    dispatchResult(serviceType, serviceVO, listener)
                }

                override fun onError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    lastError = handleError(serviceType, error)
                    dispatchError(serviceType, lastError!!, listener)
                }
            }
        )
    }

    /**
     * Log in user into the system.
     * @param context The current running context.
     * @param loginModelVO The login model VO containing the user credentials.
     * @param listener The callback listener for the login result.
     */
    fun login(
        context: Context,
        loginModelVO: LoginVO,
        listener: ServiceListener
    ) {
        this.context = context
        val loginModelDAO = LoginModelDAO()
        loginModelDAO.userID = (loginModelVO.userID)
        loginModelDAO.loginMode = (loginModelVO.loginMode)
        loginModelDAO.userPIN = (loginModelVO.userPIN)
        loginModelDAO.notificationToken = loginModelVO.notificationToken
        loginModelDAO.isConfirmLogin = loginModelVO.isConfirmLogin
        loginModelDAO.isSkipUpdate = loginModelVO.isSkipUpdate

        ServiceInvoker.invoke(
            context,
            SSMobileCoreEnumType.ServiceType.ServiceTypeLogin,
            loginModelDAO,
            object : ServiceCallback {
                override fun onSuccess(serviceType: SSMobileCoreEnumType.ServiceType, responseModel: Any) {
                    val result = responseModel as LoginModelDAO
                    val loginVO = LoginVO().apply {
                        userID = (result.userID)
                        // The PIN is copied from the caller's request, not from the response. The
                        // session's loginInfo therefore holds the PIN the user typed.
                        userPIN = (loginModelVO.userPIN)
                        loginMode = (result.loginMode)
                        isNormalActivation = result.isNormalActivation
                        mobileNo = (result.mobileNo)
                        email = (result.email)
                        isConfirmTnc = (result.isConfirmTnc)
                        supportedCardSchemes = (result.supportedCardSchemes)
                    }

                    // The session is cleared and partner fields are filled only when no
                    // third-party request is pending. Clearing happens before loginInfo is
                    // assigned below, so the new login info survives the reset.
                    if (SessionState.getInstance().thirdPartyRequest == null) {
                        //reset session
                        SessionState.clearSession()
                        //set partner
                        loginVO.terminalAccountId = (result.userID)
                        loginVO.partnerCode = (CouponRequestManager.getInstance().appCode)
                    }

                    // Order matters: the model is saved and the session's loginInfo is set before
                    // dispatch, so the listener sees both updated.
                    SSMPOSApp.applyLoginResponse(result)
                    SessionState.getInstance().loginInfo = (loginVO)
                    dispatchResult(serviceType, loginVO, listener)
                }

                override fun onError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    // The exception's errorCode is overwritten with the requested user ID before
                    // handleError sees it. Any code the reader set is lost on this path.
                    error.errorCode = (loginModelDAO.userID)
                    lastError = handleError(serviceType, error)
                    dispatchError(serviceType, lastError!!, listener)
                }
            }
        )
    }

    /***
     * Admin log in into the system.
     *
     * @param context The current running context.
     * @param loginModelVO The login model VO containing the admin user credentials.
     * @param listener The callback listener for the admin login result.
     */
    fun loginAdmin(
        context: Context,
        loginModelVO: LoginVO,
        listener: ServiceListener
    ) {
        this.context = context
        val loginModelDAO = LoginModelDAO()
        // Admin login sends only the mode and admin credentials. No userID or notification token
        // is set.
        loginModelDAO.loginMode = (loginModelVO.loginMode)
        loginModelDAO.adminUserID = (loginModelVO.adminUserID)
        loginModelDAO.adminUserPIN = (loginModelVO.adminUserPIN)

        ServiceInvoker.invoke(
            context,
            SSMobileCoreEnumType.ServiceType.ServiceTypeLoginAdmin,
            loginModelDAO,
            object : ServiceCallback {
                override fun onSuccess(serviceType: SSMobileCoreEnumType.ServiceType, serviceModelDAO: Any) {
                    // A wrong response type throws before dispatch.
                    val responseModelDAO = serviceModelDAO as LoginModelDAO
                    val resultVO = LoginVO().apply {
                        adminUserID = (responseModelDAO.adminUserID)
                        loginMode = (responseModelDAO.loginMode)
                    }

                    // Admin login does not touch the saved login model or the session.
                    dispatchResult(serviceType, resultVO, listener)
                }

                override fun onError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    lastError = handleError(serviceType, error)
                    dispatchError(serviceType, lastError!!, listener)
                }
            }
        )
    }

    /**
     * Confirm the switch of phone for the user.
     * @param context The current running context.
     * @param loginModelVO The login model VO containing the user credentials.
     * @param listener  The callback listener for the switch phone confirmation result.
     */
    fun confirmSwitchPhone(context: Context, loginModelVO: LoginVO, listener: ServiceListener) {
        this.context = context
        val loginModelDAO = LoginModelDAO()
        loginModelDAO.userID = (loginModelVO.userID)
        loginModelDAO.userPIN = (loginModelVO.userPIN)
        loginModelDAO.notificationToken = loginModelVO.notificationToken

        ServiceInvoker.invoke(
            context,
            SSMobileCoreEnumType.ServiceType.ServiceTypeLoginConfirmSwitchPhone,
            loginModelDAO,
            object : ServiceCallback {
                override fun onSuccess(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
                    // A wrong response type throws before dispatch.
                    val result = responseObject as LoginModelDAO
                    val serviceVO = LoginVO().apply {
                        // The result maps only the ID, the PIN and the card schemes. Nothing is
                        // saved or stored in the session.
                        userID = (result.userID)
                        userPIN = (result.userPIN)
                        supportedCardSchemes = (result.supportedCardSchemes)
                    }

                    dispatchResult(serviceType, serviceVO, listener)
                }

                override fun onError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    lastError = handleError(serviceType, error)
                    dispatchError(serviceType, lastError!!, listener)
                }
            }
        )
    }

    /**
     * Confirm the Terms and Conditions (T&C) for the user.
     * @param context The current running context.
     * @param loginModelVO The login model VO containing the user credentials.
     * @param listener The callback listener for the T&C confirmation result.
     */
    fun confirmTnc(
        context: Context,
        loginModelVO: LoginVO,
        listener: ServiceListener
    ) {
        this.context = context
        val loginModelDAO = LoginModelDAO()
        loginModelDAO.userID = (loginModelVO.userID)
        loginModelDAO.userPIN = (loginModelVO.userPIN)
        loginModelDAO.notificationToken = loginModelVO.notificationToken

        ServiceInvoker.invoke(
            context,
            SSMobileCoreEnumType.ServiceType.ServiceTypeLoginConfirmTnC,
            loginModelDAO,
            object : ServiceCallback {
                override fun onSuccess(serviceType: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
                    // A wrong response type throws before dispatch.
                    val result = responseObject as LoginModelDAO
                    val serviceVO = LoginVO().apply {
                        // Like confirmSwitchPhone, the result is only dispatched; neither the
                        // saved model nor the session changes.
                        userID = (result.userID)
                        userPIN = (result.userPIN)
                        supportedCardSchemes = (result.supportedCardSchemes)
                    }

                    dispatchResult(serviceType, serviceVO, listener)
                }

                override fun onError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    lastError = handleError(serviceType, error)
                    dispatchError(serviceType, lastError!!, listener)
                }
            }
        )
    }

    /**
     *  Level 2 login of the user into the system.
     *
     * @param context The current running context.
     * @param loginModelVO The login model VO containing the user credentials.
     * @param listener The callback listener for the login result.
     */
    fun loginLevel2(
        context: Context,
        loginModelVO: LoginVO,
        listener: ServiceListener
    ) {
        this.context = context
        val loginModelDAO = LoginModelDAO()
        loginModelDAO.userID = (loginModelVO.userID)
        loginModelDAO.loginMode = (loginModelVO.loginMode)
        loginModelDAO.userPIN = (loginModelVO.userPIN)
        loginModelDAO.notificationToken = loginModelVO.notificationToken

        ServiceInvoker.invoke(
            context,
            SSMobileCoreEnumType.ServiceType.ServiceTypeLoginLevel2,
            loginModelDAO,
            object : ServiceCallback {
                override fun onSuccess(serviceType: SSMobileCoreEnumType.ServiceType, responseModel: Any) {
                    // A wrong response type throws a ClassCastException before dispatch.
                    val result = responseModel as LoginModelDAO
                    val loginVO = LoginVO().apply {
                        userID = (result.userID)
                        loginMode = (result.loginMode)
                    }

                    // Level 2 login only maps the ID and mode. It neither saves the login model
                    // nor updates the session.
                    dispatchResult(serviceType, loginVO, listener)
                }

                override fun onError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    lastError = handleError(serviceType, error)
                    dispatchError(serviceType, lastError!!, listener)
                }
            }
        )
    }

    /**
     *  Verify the activation code for login.
     *
     * @param context The current running context.
     * @param loginModelVO The login model VO containing the user credentials.
     * @param listener The callback listener for the login result.
     */
    fun verifyActivation(
        context: Context,
        loginModelVO: LoginVO,
        listener: ServiceListener
    ) {
        this.context = context
        // Unlike confirmActivation, no notification token is sent here.
        val loginModelDAO = LoginModelDAO().apply {
            userID = (loginModelVO.userID)
            userPIN = (loginModelVO.userPIN)
            activationCode = (loginModelVO.activationCode)
            loginMode = (loginModelVO.loginMode)
        }

        ServiceInvoker.invoke(
            context,
            SSMobileCoreEnumType.ServiceType.ServiceTypeLoginVerifyActivation,
            loginModelDAO,
            object : ServiceCallback {
                override fun onSuccess(serviceType: SSMobileCoreEnumType.ServiceType, serviceModelDAO: Any) {
                    val loginModelDAOResult = serviceModelDAO as LoginModelDAO
                    val loginModelVO = LoginVO().apply {
                        userID = (loginModelDAOResult.userID)
                        // The result always carries loginMode 98, whatever loginMode the server
                        // returned. Callers that branch on loginMode see this fixed value after
                        // verification.
                        loginMode = (98)
                    }

                    dispatchResult(serviceType, loginModelVO, listener)
                }

                override fun onError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    lastError = handleError(serviceType, error)
                    dispatchError(serviceType, lastError!!, listener)
                }
            }
        )
    }

    /**
     *  Logout user from the system.
     *
     * @param context The current running context.
     * @param listener The callback listener for the logout result.
     */
    fun logout(context: Context, listener: ServiceListener) {
        this.context = context
        val logoutModelDAO: ServiceDAO = LogoutModelDAO().apply {
            // The user ID comes from the current UserSession, not from a caller argument.
            userID = (UserSession.getInstance().userId)
        }
        if (ThirdPartyIntegrationManager.hasRequest()) {
            //set token and mandatory flag
            logoutModelDAO.authToken = (SessionState.getInstance().thirdPartyRequest?.authToken)
            logoutModelDAO.isAuthTokenMandatory = true
        }

        ServiceInvoker.invoke(
            context,
            SSMobileCoreEnumType.ServiceType.ServiceTypeLogout,
            logoutModelDAO,
            object : ServiceCallback {
                override fun onSuccess(type: SSMobileCoreEnumType.ServiceType, responseObject: Any) {
                    // A ReaderException while clearing the local session is swallowed. The
                    // listener is still told the logout succeeded, even if the logged-in flag or
                    // badge count was not reset.
                    try {
                        UserSession.getInstance().setLoggedIn(false)
                        UserSession.getInstance().setBadgeCount(0)
                    } catch (e: ReaderException) {
                    }
                    // Logout reports straight to the listener with the raw response object,
                    // bypassing dispatchResult and the VO mapping used elsewhere.
                    listener.onServiceResult(type, responseObject)
                }

                override fun onError(type: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    lastError = handleError(type, error)
                    // Errors also bypass dispatchError and go straight to the listener, after
                    // handleError.
                    listener.onServiceError(type, lastError!!)
                }
            }
        )
    }

    /** Register a new user using the provided registration details.
     * @param context The caller context.
     * @param registrationVO The registration details VO.
     * @param listener The callback listener for the registration result.
     */
    fun register(
        context: Context,
        registrationVO: RegistrationVO,
        listener: ServiceListener
    ) {
        this.context = context
        val registrationDAO: ServiceDAO = RegistrationDAO().apply {
            // Only the user and developer IDs are sent. isNewUser is read from the response alone.
            userID = (registrationVO.userID)
            developerID = (registrationVO.developerID)
        }

        ServiceInvoker.invoke(
            context,
            SSMobileCoreEnumType.ServiceType.ServiceTypeRegistration,
            registrationDAO,
            object : ServiceCallback {
                override fun onSuccess(type: SSMobileCoreEnumType.ServiceType, serviceModelDAO: Any) {
                    val loginModelDAO = serviceModelDAO as RegistrationDAO
                    val resultVO = RegistrationVO().apply {
                        // The variable name aside, the response is cast to RegistrationDAO, and
                        // any other type throws.
                        userID = (loginModelDAO.userID)
                        developerID = (loginModelDAO.developerID)
                        isNewUser = (loginModelDAO.isNewUser)
                    }

                    dispatchResult(type, resultVO, listener)
                }

                override fun onError(type: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    lastError = handleError(type, error)
                    dispatchError(type, lastError!!, listener)
                }
            }
        )
    }


    /**
     * Request a new activation code for the user.
     *
     * @param context The current running context.
     * @param loginModelVO The login model VO containing the user ID.
     * @param listener The callback listener for the request result.
     */
    fun requestActivationCode(
        context: Context,
        loginModelVO: LoginVO,
        listener: ServiceListener
    ) {
        this.context = context
        val loginModelDAO: ServiceDAO = LoginModelDAO().apply {
            // Only the user ID is sent to request a new activation code.
            userID = (loginModelVO.userID)
        }
        ServiceInvoker.invoke(
            context,
            SSMobileCoreEnumType.ServiceType.ServiceTypeRequestActivationCode,
            loginModelDAO,
            object : ServiceCallback {
                override fun onSuccess(type: SSMobileCoreEnumType.ServiceType, serviceModelDAO: Any) {
                    // A wrong response type throws before dispatch.
                    val responseModelDAO = serviceModelDAO as LoginModelDAO
                    val resultVO: ServiceVO = LoginVO().apply {
                        userID = (responseModelDAO.userID)
                    }
                    dispatchResult(type, resultVO, listener)
                }

                override fun onError(type: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    lastError = handleError(type, error)
                    dispatchError(type, lastError!!, listener)
                }
            }
        )
    }

    /**
     * Login with authentication token.
     * @param context The Android environment context as a parameter.
     * @param loginVO The VO containing the user credentials.
     * @param listener The callback listener for the login result.
     */
    fun loginWithAuthToken(
        context: Context,
        loginVO: LoginVO,
        listener: ServiceListener
    ) {
        this.context = context
        val loginModelDAO: ServiceDAO = LoginModelDAO().apply {
            // No userID is sent here; the response supplies it.
            authToken = loginVO.authToken
            isAuthTokenMandatory = loginVO.isAuthTokenMandatory
        }

        ServiceInvoker.invoke(
            context,
            SSMobileCoreEnumType.ServiceType.ServiceTypeLoginToken,
            loginModelDAO,
            object : ServiceCallback {
                override fun onSuccess(type: SSMobileCoreEnumType.ServiceType, serviceModelDAO: Any) {
                    // A wrong response type throws here before the session or saved model is
                    // touched.
                    val responseModelDAO = serviceModelDAO as LoginModelDAO
                    val resultVO = LoginVO().apply {
                        userID = (responseModelDAO.userID)
                        supportedCardSchemes = (responseModelDAO.supportedCardSchemes)
                    }

                    // Here the session is set before the model is saved, which is the reverse of
                    // login. Both happen before dispatch.
                    SessionState.getInstance().loginInfo = (resultVO)
                    SSMPOSApp.applyLoginResponse(responseModelDAO)
                    dispatchResult(type, resultVO, listener)
                }

                override fun onError(type: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    lastError = handleError(type, error)
                    dispatchError(type, lastError!!, listener)
                }
            }
        )
    }

    /**
     * Login with SSO Token.
     * @param context The Android environment context as a parameter.
     * @param ssoLoginModelVO The VO containing the user credentials.
     * @param listener The callback listener for the login result.
     */
    fun loginWithSsoToken(
        context: Context,
        ssoLoginModelVO: LoginVO,
        listener: ServiceListener
    ) {
        this.context = context
        val loginModelDAO = LoginModelDAO()
        loginModelDAO.userID = (ssoLoginModelVO.userID)
        // The user is identified by ID plus SSO token instead of a PIN. The confirm and
        // skip-update flags pass through unchanged.
        loginModelDAO.ssoToken = (ssoLoginModelVO.ssoToken)
        loginModelDAO.notificationToken = ssoLoginModelVO.notificationToken
        loginModelDAO.isConfirmLogin = ssoLoginModelVO.isConfirmLogin
        loginModelDAO.isSkipUpdate = ssoLoginModelVO.isSkipUpdate

        ServiceInvoker.invoke(
            context,
            SSMobileCoreEnumType.ServiceType.ServiceTypeSSOTokenLogin,
            loginModelDAO,
            object : ServiceCallback {
                override fun onSuccess(serviceType: SSMobileCoreEnumType.ServiceType, ssoLoginModelDAOResponse: Any) {
                    // The cast happens first, so a wrong response type leaves the session and
                    // saved model unchanged.
                    val result = ssoLoginModelDAOResponse as LoginModelDAO
                    val ssoLoginVO = LoginVO().apply {
                        userID = (result.userID)
                        ssoToken = (result.ssoToken)
                        mobileNo = (result.mobileNo)
                        email = (result.email)
                        supportedCardSchemes = (result.supportedCardSchemes)
                    }

                    // The session's loginInfo is assigned before terminalAccountId and partnerCode
                    // are set below. Unlike login, these partner fields are set whether or not a
                    // third-party request is present.
                    SessionState.getInstance().loginInfo = (ssoLoginVO)
                    SSMPOSApp.applyLoginResponse(result)
                    //set partner code
                    ssoLoginVO.apply {
                        terminalAccountId = (result.userID)
                        partnerCode = (CouponRequestManager.getInstance().appCode)
                    }

                    dispatchResult(serviceType, ssoLoginVO, listener)
                }

                override fun onError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    // Same as login: errorCode is replaced by the requested user ID before the
                    // error is handled.
                    error.errorCode = (loginModelDAO.userID)
                    lastError = handleError(serviceType, error)
                    dispatchError(serviceType, lastError!!, listener)
                }
            }
        )
    }

    /**
     * Reset the user's PIN.
     * @param context The Android environment context as a parameter.
     * @param resetPINVO The VO containing the user ID and email.
     * @param listener The callback listener for the reset result.
     */
    fun resetPin(
        context: Context,
        resetPINVO: ResetPINVO,
        listener: ServiceListener
    ) {
        this.context = context
        val pindao = ResetPINDAO().apply {
            // The VO field is userid in lower case, and it maps to the DAO's userID.
            userID = resetPINVO.userid
            email = resetPINVO.email
        }

        ServiceInvoker.invoke(
            context,
            SSMobileCoreEnumType.ServiceType.ServiceTypeResetPIN,
            pindao,
            object : ServiceCallback {
                override fun onSuccess(serviceType: SSMobileCoreEnumType.ServiceType, resetPINDAO: Any) {
                    // The raw response is passed on as is; no VO is built for a PIN reset.
                    dispatchResult(serviceType, resetPINDAO, listener)
                }

                override fun onError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    lastError = handleError(serviceType, error)
                    dispatchError(serviceType, lastError!!, listener)
                }
            }
        )
    }

    /**
     * Verify the activation with the temporary PIN (activation V2).
     * @param context The current running context.
     * @param loginModelVO The login model VO containing the user details.
     * @param listener The callback listener for the verification result.
     */
    fun verifyActivationV2(
        context: Context,
        loginModelVO: LoginVO,
        listener: ServiceListener
    ) {
        this.context = context
        val loginModelDAO = LoginModelDAO()
        loginModelDAO.userID = (loginModelVO.userID)
        loginModelDAO.email = (loginModelVO.email)
        //apply tempPin
        loginModelDAO.tempPIN = (loginModelVO.tempPIN)
        loginModelDAO.businessRegistrationNumber = loginModelVO.businessRegistrationNumber

        ServiceInvoker.invoke(
            context,
            SSMobileCoreEnumType.ServiceType.ServiceTypeVerifyActivationV2,
            loginModelDAO,
            object : ServiceCallback {
                override fun onSuccess(serviceType: SSMobileCoreEnumType.ServiceType, responseModel: Any) {
                    // A wrong response type throws before loginInfo is assigned.
                    val result = responseModel as LoginModelDAO
                    val loginVO = LoginVO().apply {
                        userID = (result.userID)
                        email = (result.email)
                        mobileNo = (result.mobileNo)
                        // isNormalActivation is always true in the result, whatever the server
                        // returned.
                        isNormalActivation = true
                    }

                    //save session
                    SessionState.getInstance().loginInfo = (loginVO)
                    dispatchResult(serviceType, loginVO, listener)
                }

                override fun onError(serviceType: SSMobileCoreEnumType.ServiceType, error: ReaderException) {
                    lastError = handleError(serviceType, error)
                    dispatchError(serviceType, lastError!!, listener)
                }
            }
        )
    }
}
