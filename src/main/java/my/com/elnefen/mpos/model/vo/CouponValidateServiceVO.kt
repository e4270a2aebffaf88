/*
 * Wraps a single CouponValidateVO in a ServiceVO, starting null.
 */
package my.com.elnefen.mpos.model.vo

class CouponValidateServiceVO: ServiceVO() {
    var couponValidateVO: CouponValidateVO? = null
}
