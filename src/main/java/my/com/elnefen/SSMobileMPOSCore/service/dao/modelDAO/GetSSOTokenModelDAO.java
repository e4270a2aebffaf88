package my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.RequestField;
import annotation.ResponseField;

/**
 * Single sign-on token request: the user's PIN (none for the pinless token) and the push token go
 * out; the reply carries the SSO token (ServiceDAO) and the hash it is checked against.
 */
public class GetSSOTokenModelDAO extends ServiceDAO {

	private String userPIN;

	@RequestField
	private String notificationToken;

	@ResponseField
	private String MD5Hash;

	public String getUserPIN() {
		return userPIN;
	}

	public String getMD5Hash() {
		return MD5Hash;
	}

	public String getNotificationToken() {
		return notificationToken;
	}

	public void setUserPIN(String userPIN) {
		this.userPIN = userPIN;
	}

	public void setNotificationToken(String notificationToken) {
		this.notificationToken = notificationToken;
	}
}
