/*
 * Wraps a list of description items behind one setter and one getter. The list is stored and
 * returned as the same reference, and it stays null until it is set.
 */
package my.com.elnefen.SSMobileThirdPartyEngine.model.vo;

import java.util.List;

public class ThirdPartyDescriptionListVO
{
    private List<ThirdPartyDescriptionVO> arrThirdPartyDescriptionList;

    public void setArrThirdPartyDescriptionList(List<ThirdPartyDescriptionVO> arrThirdPartyDescriptionList)
    {
        this.arrThirdPartyDescriptionList = arrThirdPartyDescriptionList;
    }

    public List<ThirdPartyDescriptionVO> getArrThirdPartyDescriptionList()
    {
        return arrThirdPartyDescriptionList;
    }
}
