package my.com.elnefen.SSMobileServiceEngine.dao;

/**
 * The error block of a service reply: the server's error code and its message.
 */
public class BaseServiceErrorDAO
{
    private String code;
    private String message;

    public String getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

}
