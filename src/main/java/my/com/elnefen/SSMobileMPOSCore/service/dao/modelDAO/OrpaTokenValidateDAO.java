package my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

/**
 * The check of a session token for another app's request: the token goes in the request's
 * authToken; the server's answer carries only its error, if any.
 */
public class OrpaTokenValidateDAO extends ServiceDAO {
}
