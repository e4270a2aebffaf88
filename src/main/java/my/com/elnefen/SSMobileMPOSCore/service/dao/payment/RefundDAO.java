/*
 * Adds the source transaction reference and approval code to the magstripe payment fields for a
 * refund. The empty constructor still runs the PaymentMagStripeDAO constructor and therefore the
 * PaymentDAO one, so reader and payment-mode data are seeded here too.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

import annotation.RequestField;

/**
 * @class RefundDAO
 * 
 */

public class RefundDAO extends PaymentMagStripeDAO {
	@RequestField
	private String refundSourceTxId;  // original pay txn ref

	@RequestField
	private String refundApprovalCode; // original payment auth code
	
	public RefundDAO() {
	}
	
	public String getRefundApprovalCode() {
		return refundApprovalCode;
	}

	public String getRefundSourceTxId() {
		return refundSourceTxId;
	}

	public void setRefundApprovalCode(String refundApprovalCode) {
		this.refundApprovalCode = refundApprovalCode;
	}

	public void setRefundSourceTxId(String refundSourceTxId) {
		this.refundSourceTxId = refundSourceTxId;
	}

}
