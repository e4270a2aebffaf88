/*
 * Coupon release request fields on top of ServiceVO. Each custom setter only stores the given
 * value, so assignment behaves like a plain property.
 */
package my.com.elnefen.mpos.model.vo

class CouponReleaseVO : ServiceVO() {
    var transactionId: String? = null
        set(transactionId) {
            field = transactionId
        }

    var terminalAccountId: String? = null
        set(terminalAccountId) {
            field = terminalAccountId
        }

    var partnerCode: String? = null
        set(partnerCode) {
            field = partnerCode
        }

    var couponCode: String? = null
        set(couponCode) {
            field = couponCode
        }
}
