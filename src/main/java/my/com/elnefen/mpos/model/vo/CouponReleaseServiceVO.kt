/*
 * Service wrapper carrying one optional CouponReleaseVO, which stays null until set.
 */
package my.com.elnefen.mpos.model.vo

class CouponReleaseServiceVO : ServiceVO() {
    var couponReleaseVO: CouponReleaseVO? = null

}
