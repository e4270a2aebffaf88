/*
 * Groups the recurring schedule for a payment: frequency, duration, a recurring MID and a
 * reference id, each a @RequestField string stored as given. PaymentDAO carries one instance as a
 * request field, which is null unless the caller sets it. No method validates these values or
 * relates them to one another.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

import annotation.RequestField;

/**
 * @class RecurringPaymentDAO
 *
 * 	Recurring information packaged.  
 *  
 */

public class RecurringPaymentDAO {

	@RequestField
	private String frequency;
	@RequestField
	private String duration;
	@RequestField
	private String recurringMid;
	@RequestField
	private String referenceId;
	
	public RecurringPaymentDAO() {}
	
	public String getDuration() {
		return duration;
	}
	
	public String getFrequency() {
		return frequency;
	}
	
	public String getRecurringMid() {
		return recurringMid;
	}
	
	public String getReferenceId() {
		return referenceId;
	}
	
	public void setDuration(String duration) {
		this.duration = duration;
	}
	
	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}
	
	public void setRecurringMid(String recurringMid) {
		this.recurringMid = recurringMid;
	}
	
	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}
	
}
