/*
 * Merchant user profile exchanged with the service. The contact fields (country code, email,
 * mobile number) are request-tagged, while merchant name, shop name, MID, TID and the void and
 * settlement permissions are response-tagged. It is nested inside UserSessionCreatedDataDAO, and
 * each field has a plain getter and setter with no checks.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import annotation.RequestField;
import annotation.ResponseField;

public class UserProfileDAO {

    /**
     * The one field with neither a RequestField nor a ResponseField tag; it is set through
     * setShopLogo.
     */
    private String shopLogo;

    @RequestField
    private String mobileNoCountryCode;
    @RequestField
    private String email;
    @RequestField
    private String mobileNo;
    @ResponseField
    private String merchantName;
    @ResponseField
    private String shopName;
    @ResponseField
    private String mid;
    @ResponseField
    private String tid;
    /**
     * Both permission flags are primitives, so they read false until set.
     */
    @ResponseField
    private boolean enableVoid;
    @ResponseField
    private boolean enableSettlement;

    public String getEmail() {
        return email;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getMid() {
        return mid;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getMobileNoCountryCode() {
        return mobileNoCountryCode;
    }

    public String getShopLogo() {
        return shopLogo;
    }

    public String getShopName() {
        return shopName;
    }

    public String getTid() {
        return tid;
    }

    public boolean isEnableSettlement() {
        return enableSettlement;
    }

    public boolean isEnableVoid() {
        return enableVoid;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEnableSettlement(boolean enableSettlement) {
        this.enableSettlement = enableSettlement;
    }

    public void setEnableVoid(boolean enableVoid) {
        this.enableVoid = enableVoid;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setMobileNoCountryCode(String mobileNoCountryCode) {
        this.mobileNoCountryCode = mobileNoCountryCode;
    }

    public void setShopLogo(String shopLogo) {
        this.shopLogo = shopLogo;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }
}
