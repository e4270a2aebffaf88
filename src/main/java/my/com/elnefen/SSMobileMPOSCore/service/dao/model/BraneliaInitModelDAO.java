package my.com.elnefen.SSMobileMPOSCore.service.dao.model;

import my.com.elnefen.SSMobileMPOSCore.service.dao.BraneliaServiceDAO;


/**
 * The init call of a coupon server session: the client's public key out, the server's back (pkXML).
 */
public class BraneliaInitModelDAO extends BraneliaServiceDAO {

	private String pkXML;

	public String getPkXML() {
		return pkXML;
	}

	public void setPkXML(String pkXML) {
		this.pkXML = pkXML;
	}
}
