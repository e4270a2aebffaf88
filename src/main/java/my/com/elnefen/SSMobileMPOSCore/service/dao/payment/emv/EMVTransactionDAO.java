/*
 * Extends PaymentDAO with chip-transaction reply data: a hash string, a nested APDUResponseDAO, a
 * crypto string, a config string and two Number fields, all tagged ResponseField. Every accessor
 * is a direct read or write of one field, with no checks.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment.emv;

import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.PaymentDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.apdu.APDUResponseDAO;

import annotation.ResponseField;

public class EMVTransactionDAO extends PaymentDAO {
	
		@ResponseField
		private String 				MD5Hash;

		/**
		 * setAPDURS stores the caller's reference, not a copy, so later changes to that
		 * APDUResponseDAO also show through getAPDURS.
		 */
		@ResponseField
		private APDUResponseDAO     APDURS;
		
		@ResponseField
		private String				APDURSCryptoString;
		
		@ResponseField
		private String				config; 
		
		/**
		 * trxType and amountOther are Number and start null, so a reader must null-check before
		 * unboxing or doing arithmetic.
		 */
		@ResponseField
		private Number				trxType;
		
		@ResponseField
		private Number				amountOther;

		public EMVTransactionDAO() {
			super();
		}

		public APDUResponseDAO getAPDURS() {
			return APDURS;
		}

		public String getAPDURSCryptoString() {
			return APDURSCryptoString;
		}

		public Number getAmountOther() {
			return amountOther;
		}

		public String getConfig() {
			return config;
		}

		public String getMD5Hash() {
			return MD5Hash;
		}

		public Number getTrxType() {
			return trxType;
		}

		public void setAPDURS(APDUResponseDAO apdURS) {
			APDURS = apdURS;
		}

		public void setAPDURSCryptoString(String apdURSCryptoString) {
			APDURSCryptoString = apdURSCryptoString;
		}

		public void setAmountOther(Number amountOther) {
			this.amountOther = amountOther;
		}

		public void setConfig(String config) {
			this.config = config;
		}

		public void setMD5Hash(String mD5Hash) {
			MD5Hash = mD5Hash;
		}

		public void setTrxType(Number trxType) {
			this.trxType = trxType;
		}

}
