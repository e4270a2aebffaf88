package my.com.elnefen.mpos.model.vo

/**
 * Reset PIN VO
 *
 */
class ResetPINVO() {
    /**
     * Both fields start null; the class enforces no format on either.
     */
    var userid: String? = null
    var email: String? = null
}
