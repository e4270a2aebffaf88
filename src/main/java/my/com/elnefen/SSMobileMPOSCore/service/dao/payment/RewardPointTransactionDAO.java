/*
 * Holds reward-point figures: an original amount, an equivalent amount and a net amount, plus
 * available and redeemed points. All five are @ResponseField strings. PaymentDAO keeps one
 * instance as its rewardPointTransaction. The values are stored exactly as received; nothing here
 * computes netAmount from the other figures or checks that redeemed points fit within available
 * points.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

import annotation.ResponseField;

/**
 * @class RewardPointTransactionDAO
 * 
 */

public class RewardPointTransactionDAO {

	@ResponseField
	private String originalAmount;
	@ResponseField
	private String amountEquivalent;
	@ResponseField
	private String netAmount;
	@ResponseField
	private String availablePoints;
	@ResponseField
	private String redeemPoints;
	
    public RewardPointTransactionDAO() {
    }

	public String getAmountEquivalent() {
		return amountEquivalent;
	}

	public String getAvailablePoints() {
		return availablePoints;
	}
	
	public String getNetAmount() {
		return netAmount;
	}

	public String getOriginalAmount() {
		return originalAmount;
	}
	
	public String getRedeemPoints() {
		return redeemPoints;
	}

	public void setAmountEquivalent(String amountEquivalent) {
		this.amountEquivalent = amountEquivalent;
	}

	public void setAvailablePoints(String availablePoints) {
		this.availablePoints = availablePoints;
	}

	public void setNetAmount(String netAmount) {
		this.netAmount = netAmount;
	}

	public void setOriginalAmount(String originalAmount) {
		this.originalAmount = originalAmount;
	}

	public void setRedeemPoints(String redeemPoints) {
		this.redeemPoints = redeemPoints;
	}	
	
}
