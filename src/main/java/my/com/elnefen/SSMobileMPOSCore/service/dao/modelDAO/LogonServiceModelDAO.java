package my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO;

import my.com.elnefen.SSMobileMPOSCore.service.dao.BraneliaServiceDAO;

/**
 * Coupon server logon call; the logon model travels in logonModelDAO.
 */
public class LogonServiceModelDAO extends BraneliaServiceDAO {

	private LogonModelDAO logonModelDAO;

	public LogonModelDAO getLogonModelDAO() {
		return logonModelDAO;
	}

	public void setLogonModelDAO(LogonModelDAO logonModelDAO) {
		this.logonModelDAO = logonModelDAO;
	}
}
