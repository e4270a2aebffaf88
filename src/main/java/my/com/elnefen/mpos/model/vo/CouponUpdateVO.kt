/*
 * Mutable holder of the values for a coupon update, built on ServiceVO, where every property is a
 * settable var with a default so callers fill it in field by field.
 */
package my.com.elnefen.mpos.model.vo

class CouponUpdateVO: ServiceVO() {
    var partnerCode: String? = null
    var terminalAccountId: String? = null
    var transactionId: String? = null
    var couponCode: String? = null
    var isIssuance: Boolean? = false
    var qrType: String? = null
    var appLabel: String? = null
    var amount: String? = null
    var currencyCode: String? = null
    var approvalCode: String? = null
    var questionCode: String? = null
    var answer: String? = null
    var cardType: String? = null
    var mposTransactionId: String? = null
    var phone: String? = null
    var email: String? = null
    var smsAppId: String? = null
    var smsAppPassword: String? = null
    var sendCoupon: Boolean? = false
    /**
     * Non-null and starts empty, so callers can add options directly, though single entries may be
     * null.
     */
    var paymentOptions: MutableList<String?> = mutableListOf()
    var couponLink:String?=null
}
