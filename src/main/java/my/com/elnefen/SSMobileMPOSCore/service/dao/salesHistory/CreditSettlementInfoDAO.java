package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import java.util.List;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;

public class CreditSettlementInfoDAO extends ServiceDAO
{

    @ResponseField
    private String batchNo;

    /**
     * Stays null until setSettlementDetailList is called, because no empty list is created here.
     */
    @ResponseField
    private List<SettlementReceiptDetailDAO> settlementDetailList;

    @ResponseField
    private String totalAmount;

    @ResponseField
    private String totalRefundedAmount;

    /**
     * Counts are primitive ints, so an absent count reads 0 and cannot be told apart from a real
     * zero. Amounts are Strings and stay null instead.
     */
    @ResponseField
    private int totalRefundedCount;

    @ResponseField
    private int totalTransactionCount;
    
    
	/**
	 * @return the batchNo
	 */
	public String getBatchNo() {
		return batchNo;
	}

	/**
	 * @return the settlementDetailList
	 */
	public List<SettlementReceiptDetailDAO> getSettlementDetailList() {
		// Returns the stored list itself, so changes made by the caller show up in this object.
		return settlementDetailList;
	}

	/**
	 * @return the totalAmount
	 */
	public String getTotalAmount() {
		return totalAmount;
	}

	/**
	 * @return the totalRefundedAmount
	 */
	public String getTotalRefundedAmount() {
		return totalRefundedAmount;
	}

	/**
	 * @return the totalRefundedCount
	 */
	public int getTotalRefundedCount() {
		return totalRefundedCount;
	}

	/**
	 * @return the totalTransactionCount
	 */
	public int getTotalTransactionCount() {
		return totalTransactionCount;
	}

	/**
	 * @param batchNo the batchNo to set
	 */
	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	/**
	 * @param settlementDetailList the settlementDetailList to set
	 */
	public void setSettlementDetailList(
			List<SettlementReceiptDetailDAO> settlementDetailList) {
		this.settlementDetailList = settlementDetailList;
	}

	/**
	 * @param totalAmount the totalAmount to set
	 */
	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	/**
	 * @param totalRefundedAmount the totalRefundedAmount to set
	 */
	public void setTotalRefundedAmount(String totalRefundedAmount) {
		this.totalRefundedAmount = totalRefundedAmount;
	}

	/**
	 * @param totalRefundedCount the totalRefundedCount to set
	 */
	public void setTotalRefundedCount(int totalRefundedCount) {
		this.totalRefundedCount = totalRefundedCount;
	}

	/**
	 * @param totalTransactionCount the totalTransactionCount to set
	 */
	public void setTotalTransactionCount(int totalTransactionCount) {
		this.totalTransactionCount = totalTransactionCount;
	}

}
