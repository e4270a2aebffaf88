/*
 * Adds seven tagged fields to PaymentDAO, each reached through its own getter and setter. No field
 * is derived from another, so setting one never changes the others. The caller must fill the
 * request fields before they are read.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment.emv;

import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.PaymentDAO;

import annotation.RequestField;
import annotation.ResponseField;

/**
 * Two response strings come back, and the PIN block, approval flag, CVM type, host data and TSI go
 * in as requests.
 */
public class PaymentReaderKernelDAO extends PaymentDAO {

		@ResponseField
		private String approvalCode;
		
		@ResponseField 
		private String encryptedAuthResponse;
		
		/**
		 * The PIN block is kept as an opaque String; nothing here decrypts it, checks its length
		 * or clears it after use.
		 */
		@RequestField
		private String encryptedPinBlock;
		
		/**
		 * The accessors are isTrxOnlineApproved() and setTrxOnlineApproved, so JavaBeans
		 * introspection names this property trxOnlineApproved, not the field name. The field
		 * starts false.
		 */
		@RequestField
		private boolean isTrxOnlineApproved;
		
		/**
		 * onBoardKernelCvmType is an int and reads 0 until set; this class gives 0 and every other
		 * value no special meaning.
		 */
		@RequestField
		private int	onBoardKernelCvmType;
		
		@RequestField
		private String trxOnlineHostData;
		
		@RequestField
		private String tsi;
		
		public PaymentReaderKernelDAO() {
			super();
		}
		
		public String getApprovalCode() {
			return approvalCode;
		}
		
		public String getEncryptedAuthResponse() {
			return encryptedAuthResponse;
		}
		
		public String getEncryptedPinBlock() {
			return encryptedPinBlock;
		}

		public int getOnBoardKernelCvmType() {
			return onBoardKernelCvmType;
		}
		
		public String getTrxOnlineHostData() {
			return trxOnlineHostData;
		}
		
		public String getTsi() {
			return tsi;
		}

		public boolean isTrxOnlineApproved() {
			return isTrxOnlineApproved;
		}

		public void setApprovalCode(String approvalCode) {
			this.approvalCode = approvalCode;
		}
		
		/**
		 * Replaces the stored string; approvalCode is not cleared or changed alongside it.
		 */
		public void setEncryptedAuthResponse(String encrypted) {
			this.encryptedAuthResponse = encrypted;
		}
		
		public void setEncryptedPinBlock(String value) {
			encryptedPinBlock = value;
		}

		public void setOnBoardKernelCvmType(int onBoardKernelCvmType) {
			this.onBoardKernelCvmType = onBoardKernelCvmType;
		}
		
		public void setTrxOnlineApproved(boolean isTrxOnlineApproved) {
			this.isTrxOnlineApproved = isTrxOnlineApproved;
		}
		
		public void setTrxOnlineHostData(String trxOnlineHostData) {
			this.trxOnlineHostData = trxOnlineHostData;
		}
		
		public void setTsi(String tsi) {
			this.tsi = tsi;
		}

}
