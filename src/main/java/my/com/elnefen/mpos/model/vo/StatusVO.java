package my.com.elnefen.mpos.model.vo;

/**
 * Status of an application result: the server's code as a number, and its message. Written with
 * accessor methods because its callers use both the accessors and the property form.
 */
public class StatusVO
{
    private int code;
    private String message;

    public int getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
