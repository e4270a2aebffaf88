/*
 * Extends PaymentVO with one more field, the final amount as a string.
 */
package my.com.elnefen.mpos.model.vo

/**
 * QuickChipCompletion VO
 *
 */
class QuickChipCompletionVO : PaymentVO() {
    var finalAmount: String? = null
}
