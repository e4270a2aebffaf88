/*
 * Adds a developer ID and a new-user flag to the fields that ServiceVO carries.
 */
package my.com.elnefen.mpos.model.vo

/**
 * Registration VO
 *
 */
class RegistrationVO : ServiceVO() {
    var developerID: String? = null
    var isNewUser: Boolean = false
}
