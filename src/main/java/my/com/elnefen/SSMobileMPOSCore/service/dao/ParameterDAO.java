package my.com.elnefen.SSMobileMPOSCore.service.dao;

import annotation.ResponseField;

/**
 * One parameter the server sends at login or session creation: a numeric code kept as a String
 * (for example "120" for the shop name) and its value.
 */
public class ParameterDAO {

    @ResponseField
    private String paramCode;

    @ResponseField
    private String paramValue;

    public String getParamCode() {
        return paramCode;
    }

    public String getParamValue() {
        return paramValue;
    }
}
