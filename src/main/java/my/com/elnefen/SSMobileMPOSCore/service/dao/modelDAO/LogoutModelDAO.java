package my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;

/**
 * Logout request for the session's user; the reply carries the hash it is checked against.
 */
public class LogoutModelDAO extends ServiceDAO {

	@ResponseField
	private String MD5Hash;

	public String getMD5Hash() {
		return MD5Hash;
	}
}
