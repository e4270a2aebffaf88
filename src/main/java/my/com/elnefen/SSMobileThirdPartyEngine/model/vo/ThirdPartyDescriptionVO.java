package my.com.elnefen.SSMobileThirdPartyEngine.model.vo;

/**
 * One item description line that a calling app sends with its payment request: a title and its
 * text.
 */
public class ThirdPartyDescriptionVO
{
    private String title = null;
    private String description = null;

    public String getDescription()
    {
        return description;
    }

    public String getTitle()
    {
        return title;
    }
}
