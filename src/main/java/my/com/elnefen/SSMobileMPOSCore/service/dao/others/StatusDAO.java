package my.com.elnefen.SSMobileMPOSCore.service.dao.others;

import annotation.ResponseField;

/**
 * The status the server gives an application result: a numeric code kept as a String, and its
 * message.
 */
public class StatusDAO
{
    @ResponseField
    private String code;
    @ResponseField
    private String message;

    public String getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }
}
