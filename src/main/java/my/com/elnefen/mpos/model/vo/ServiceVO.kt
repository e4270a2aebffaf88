/*
 * Holds the user, token and refund fields that request VOs such as SendReceiptVO inherit.
 */
package my.com.elnefen.mpos.model.vo

import java.io.Serializable

open class ServiceVO  : Serializable {

    var userID: String? = null

    var authToken: String? = null

    var isAuthTokenMandatory: Boolean = false

    var ssoToken: String? = null

    var refundTrxID: String? = null
}
