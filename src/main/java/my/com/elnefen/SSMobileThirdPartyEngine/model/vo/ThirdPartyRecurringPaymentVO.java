/*
 * Carries a recurring payment's duration, reference id and frequency; setFrequency is the only
 * writer of both frequency fields, so the enum and its int code stay in step.
 */
package my.com.elnefen.SSMobileThirdPartyEngine.model.vo;

import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum;

public class ThirdPartyRecurringPaymentVO {
    private String duration;
    private int frequency;
    /**
     * Java serialization skips this field, so a deserialized copy returns null from getFrequency
     * while getFrequencyValue keeps the int code.
     */
    private transient ThirdPartyEnum.RecurringPaymentFrequency frequencyEnum;
    private String referenceId;

    public String getDuration() {
        return duration;
    }

    public ThirdPartyEnum.RecurringPaymentFrequency getFrequency() {
        return frequencyEnum;
    }

    public int getFrequencyValue() {
        return frequency;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFrequency(ThirdPartyEnum.RecurringPaymentFrequency frequencyVal) {
        this.frequencyEnum = frequencyVal;
        // A null argument throws here, after the enum field has already been set to null.
        this.frequency = frequencyVal.getValue();
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }
}
