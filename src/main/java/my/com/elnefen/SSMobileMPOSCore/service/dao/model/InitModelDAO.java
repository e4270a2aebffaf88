package my.com.elnefen.SSMobileMPOSCore.service.dao.model;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;


/**
 * The init call of a session: the client's public key out, the server's public key back (pkXML).
 */
public class InitModelDAO extends ServiceDAO {

	private String pkXML;

	public String getPkXML() {
		return pkXML;
	}

	public void setPkXML(String pkXML) {
		this.pkXML = pkXML;
	}
}
