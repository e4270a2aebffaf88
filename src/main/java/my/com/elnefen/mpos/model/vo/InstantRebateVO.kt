/*
 * Rebate amounts as strings; unlike its siblings it extends nothing.
 */
package my.com.elnefen.mpos.model.vo

class InstantRebateVO {
    var amountNet: String? = null
    var amountDiscount: String? = null
    var amount: String? = null
    var roundingAdjustment: String? = null
}
