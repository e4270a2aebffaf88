/*
 * Carries a contact form: business name, email and phone, which have no field annotation, and an
 * optional message type, partner code and terminal account ID. It does not extend ServiceDAO, so
 * building one gathers no user, device or timestamp data and every field starts null. Values pass
 * through the setters unchanged, with no format check on email or phone.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import annotation.OptionalField;

public class SendFormDAO {

    private String businessName;

    private String email;

    @OptionalField
    private String messageType;

    @OptionalField
    private String partnerCode;

    private String phone;

    @OptionalField
    private String terminalAccountId;

    /* getter */
    public String getBusinessName() {
        return businessName;
    }

    public String getEmail() {
        return email;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getPartnerCode() {
        return  partnerCode;
    }

    public String getPhone() {
        return phone;
    }

    public String getTerminalAccountId() {
        return terminalAccountId;
    }

    /* setter */
    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setTerminalAccountId(String terminalAccountId) {
        this.terminalAccountId = terminalAccountId;
    }
}
