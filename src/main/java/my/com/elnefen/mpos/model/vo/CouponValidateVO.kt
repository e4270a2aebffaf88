/*
 * Mutable holder of coupon validation values on ServiceVO. Amounts such as amount, discountAmount,
 * netAmount and roundingAmount are kept as strings, so any arithmetic needs parsing first.
 */
package my.com.elnefen.mpos.model.vo

class CouponValidateVO : ServiceVO() {

    var partnerCode: String? = null
    var terminalAccountId: String? = null
    var transactionId: String? = null
    var couponCode: String? = null
    var promoCode: String? = null
    var couponType: String? = null
    var amount: String? = null
    var currencyCode: String? = null
    var discountAmount: String? = null
    var netAmount: String? = null
    var roundingAmount: String? = null
    var couponValue: String? = null
    var question: String? = null
    var answerType: String? = null
    var questionCode: String? = null
    var description: String? = null
    var phone: String? = null
    var email: String? = null
    /**
     * Both lists start empty and non-null, though their entries may be null.
     */
    var paymentOptions: MutableList<String?> = mutableListOf()
    var qrTypeList: MutableList<String?> = mutableListOf()
}
