/*
 * Groups four mutable string fields for a recurring payment, all null until set.
 */
package my.com.elnefen.mpos.model.vo

/**
 * Recurring Payment VO
 *
 */
class RecurringPaymentVO {
    var recurringMid: String? = null
    var duration: String? = null
    var frequency: String? = null
    var referenceId: String? = null
}
