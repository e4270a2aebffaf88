/*
 * Extends the sales transaction object with card data, an invoice number, a payment due date and a
 * bizcard flag, all marked @RequestField. It has no constructor of its own, so creating one runs
 * the PaymentDAO constructor and seeds reader and payment-mode data the same way. The magstripe
 * string is stored exactly as given, with no parsing or check.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

import annotation.RequestField;

/**
 * @class PaymentMagStripeDAO
 * 
 * Sales Transaction related parameters (for Magstripe)
 * 
 */

public class PaymentMagStripeDAO extends PaymentDAO {

	@RequestField
	private String magstripeData;
	
	@RequestField
	private String invoiceNumber;
	
	@RequestField
	private String paymentDueDate;
	
	/**
	 * Defaults to false until setBizcardPayment is called.
	 */
	@RequestField
	private boolean isBizcardPayment;

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public String getMagstripeData() {
		return magstripeData;
	}
	
	public String getPaymentDueDate() { return paymentDueDate; }
	
	public boolean isBizcardPayment() {
		return isBizcardPayment;
	}
	
	public void setBizcardPayment(boolean isBizcardPayment) {
		this.isBizcardPayment = isBizcardPayment;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}
	
	public void setMagstripeData(String magStripeData) {
		this.magstripeData = magStripeData;
	}
	
	public void setPaymentDueDate(String paymentDueDate) { this.paymentDueDate = paymentDueDate; }
	
}
