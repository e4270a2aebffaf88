/*
 * Holds six nullable string fields, all null until set, on top of what ServiceVO carries.
 */
package my.com.elnefen.mpos.model.vo

class SendFormVO : ServiceVO() {
    var businessName: String? = null
    var phone: String? = null
    var email: String? = null
    var messageType: String? = null
    var terminalAccountId: String? = null
    var partnerCode: String? = null
}
