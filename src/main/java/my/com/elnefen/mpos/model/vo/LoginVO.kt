/*
 * Mutable holder of login and activation values on ServiceVO.
 */
package my.com.elnefen.mpos.model.vo

/**
 * Open, so other classes can extend it.
 */
open class LoginVO : ServiceVO() {
    var adminUserID: String? = null
    var adminUserPIN: String? = null
    var userPIN: String? = null
    var newPIN: String? = null
    /**
     * Defaults to 0; the flags below default to false and, unlike those in the coupon classes,
     * cannot be null.
     */
    var loginMode: Int = 0
    var activationCode: String? = null
    var businessRegistrationNumber: String? = null
    var email: String? = null
    var mobileNo: String? = null
    var isNormalActivation: Boolean = false
    var isSkipUpdate: Boolean = false
    var isConfirmLogin: Boolean = false
    var notificationToken: String? = null
    var partnerCode: String? = null
    var terminalAccountId: String? = null
    var supportedCardSchemes: String? = null
    var tempPIN: String? = null
    var isConfirmTnc: Boolean = false
}
