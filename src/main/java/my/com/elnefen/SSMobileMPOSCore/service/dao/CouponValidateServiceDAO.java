package my.com.elnefen.SSMobileMPOSCore.service.dao;

/**
 * Coupon server call that checks a coupon code and prices it.
 * The coupon model travels in couponValidateDAO; the session fields come from BraneliaServiceDAO.
 */
public class CouponValidateServiceDAO extends BraneliaServiceDAO {

	private CouponValidateDAO couponValidateDAO;

	public CouponValidateDAO getCouponValidateDAO() {
		return couponValidateDAO;
	}

	public void setCouponValidateDAO(CouponValidateDAO couponValidateDAO) {
		this.couponValidateDAO = couponValidateDAO;
	}
}
