package my.com.elnefen.SSMobileMPOSCore.service.dao;

/**
 * Coupon server call that releases a coupon held for a transaction.
 * The coupon model travels in couponReleaseDAO; the session fields come from BraneliaServiceDAO.
 */
public class CouponReleaseServiceDAO extends BraneliaServiceDAO {

	private CouponReleaseDAO couponReleaseDAO;

	public CouponReleaseDAO getCouponReleaseDAO() {
		return couponReleaseDAO;
	}

	public void setCouponReleaseDAO(CouponReleaseDAO couponReleaseDAO) {
		this.couponReleaseDAO = couponReleaseDAO;
	}
}
