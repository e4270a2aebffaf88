/*
 * Holds one coupon's data as nullable mutable strings. It also has a flag that only this class can
 * set and two string lists that start empty.
 */
package my.com.elnefen.mpos.model.vo

import java.util.ArrayList

class BraneliaCouponVO {
    var couponCode: String? = null
    var couponCodeHex: String? = null
    var couponValue: String? = null
    var discountedAmount: String? = null
    var roundingAmount: String? = null
    var finalAmount: String? = null
    var couponType: String? = null
    var promoCode: String? = null
    var description: String? = null
    var phone: String? = null
    var email: String? = null
    var couponTransactionId: String? = null
    /**
     * Anyone can read it, but it can only be assigned inside this class, and it starts as null.
     */
    var requirePaymentValidation : Boolean? = null
        private set
    var question: String? = null
    var questionCode: String? = null
    var answerType: String? = null
    var answer: String? = null
    /**
     * Both lists start empty rather than null, so callers can iterate them without a null check.
     */
    var paymentOptions: List<String> = ArrayList()
    var qrTypeList: List<String> = ArrayList()
}
