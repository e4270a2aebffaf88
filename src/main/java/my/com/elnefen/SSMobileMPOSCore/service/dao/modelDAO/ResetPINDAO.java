package my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.RequestField;

/**
 * PIN reset request: the user (ServiceDAO) and the email the new PIN goes to.
 */
public class ResetPINDAO extends ServiceDAO {

	@RequestField
	private String email;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
