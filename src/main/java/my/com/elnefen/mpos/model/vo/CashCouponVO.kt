/*
 * Cash coupon request fields on top of ServiceVO, all nullable strings starting at null.
 */
package my.com.elnefen.mpos.model.vo

class CashCouponVO : ServiceVO() {
    var terminalAccountId: String? = null
    var amount: String? = null
    var currencyCode: String? = null
    var partnerCode: String? = null
    var phone: String? = null
}
