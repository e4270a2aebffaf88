package my.com.elnefen.SSMobileMPOSCore.service.dao;

/**
 * Coupon server call that issues a cash coupon.
 * The coupon model travels in cashCouponDAO; the session fields come from BraneliaServiceDAO.
 */
public class CashCouponServiceDAO extends BraneliaServiceDAO {

	private CashCouponDAO cashCouponDAO;

	public CashCouponDAO getCashCouponDAO() {
		return cashCouponDAO;
	}

	public void setCashCouponDAO(CashCouponDAO cashCouponDAO) {
		this.cashCouponDAO = cashCouponDAO;
	}
}
