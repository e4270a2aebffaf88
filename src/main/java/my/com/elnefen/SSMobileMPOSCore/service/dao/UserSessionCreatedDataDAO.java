/*
 * Response data from session creation, pairing the user's profile with a parameter list. Both
 * fields are null until set or filled from a response.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import java.util.List;

import annotation.ResponseField;

public class UserSessionCreatedDataDAO {

    @ResponseField
    private UserProfileDAO userProfile;
    @ResponseField
    private List<ParameterDAO> parameterList;

    public List<ParameterDAO> getParameterList() {
        return parameterList;
    }

    public UserProfileDAO getUserProfile() {
        return userProfile;
    }

    public void setParameterList(List<ParameterDAO> parameterList) {
        this.parameterList = parameterList;
    }

    public void setUserProfile(UserProfileDAO userProfile) {
        this.userProfile = userProfile;
    }

}
