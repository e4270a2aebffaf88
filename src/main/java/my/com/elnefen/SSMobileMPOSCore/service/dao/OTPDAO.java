/*
 * Carries a one-time-password exchange: an optional OTP value and an unannotated destination, plus
 * the session fields that the implicit ServiceDAO constructor fills in on creation.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import annotation.OptionalField;

public class OTPDAO extends ServiceDAO {

    @OptionalField
    private String otp;

    private String sendTo;

    /* getter */
    public String getOtp() {
        return otp;
    }

    public String getSendTo() {
        return sendTo;
    }

    /* setter */
    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setSendTo(String sendTo) {
        this.sendTo = sendTo;
    }
}
