/*
 * Registration call model whose one added value is the response-tagged isNewUser flag.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;

public class RegistrationDAO extends ServiceDAO {

    @ResponseField
    private boolean isNewUser;


    /**
     * Runs ServiceDAO.initSessionData during construction, so it has been applied before any
     * setter runs.
     */
    public RegistrationDAO() {
        super.initSessionData();
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    public void setNewUser(boolean newUser) {
        isNewUser = newUser;
    }
}
