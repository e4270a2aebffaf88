/*
 * Adds a nullable total amount to the fields inherited from ServiceVO.
 */
package my.com.elnefen.mpos.model.vo

class TodaySalesVO : ServiceVO() {
    var totalAmount: String? = null
}
