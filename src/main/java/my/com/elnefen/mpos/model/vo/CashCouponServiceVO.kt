/*
 * Service wrapper carrying one optional CashCouponVO, which stays null until set.
 */
package my.com.elnefen.mpos.model.vo

class CashCouponServiceVO : ServiceVO() {
    var cashCouponVO: CashCouponVO? = null
}
