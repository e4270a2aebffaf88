package my.com.elnefen.SSMobileMPOSCore.service.dao;

/**
 * Coupon server call that sends the merchant's form (phone, email, business).
 * The coupon model travels in sendFormDAO; the session fields come from BraneliaServiceDAO.
 */
public class SendFormServiceDAO extends BraneliaServiceDAO {

	private SendFormDAO sendFormDAO;

	public SendFormDAO getSendFormDAO() {
		return sendFormDAO;
	}

	public void setSendFormDAO(SendFormDAO sendFormDAO) {
		this.sendFormDAO = sendFormDAO;
	}
}
