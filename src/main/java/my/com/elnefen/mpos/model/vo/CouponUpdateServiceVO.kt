/*
 * Service wrapper carrying one optional CouponUpdateVO, which stays null until set.
 */
package my.com.elnefen.mpos.model.vo

class CouponUpdateServiceVO : ServiceVO() {
    var couponUpdateVO: CouponUpdateVO? = null
}
