package my.com.elnefen.SSMobileMPOSCore.service.dao;

/**
 * Coupon server call that records the payment a coupon was used for.
 * The coupon model travels in couponUpdateDAO; the session fields come from BraneliaServiceDAO.
 */
public class CouponUpdateServiceDAO extends BraneliaServiceDAO {

	private CouponUpdateDAO couponUpdateDAO;

	public CouponUpdateDAO getCouponUpdateDAO() {
		return couponUpdateDAO;
	}

	public void setCouponUpdateDAO(CouponUpdateDAO couponUpdateDAO) {
		this.couponUpdateDAO = couponUpdateDAO;
	}
}
