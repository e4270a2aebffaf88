/*
 * Collects display and PIN-entry state for one verification: amounts and card labels as strings, a
 * raw byte token, and flags and counters for the PIN outcome. Nothing links the flags, so
 * isWrongPIN, pinVerificationHadError and the try counter can disagree unless the caller keeps
 * them aligned.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment.emv;

import annotation.ResponseField;

/**
 * Every field is tagged as a response, and none is marked as a request.
 */
public class PinVerificationDAO {
	
		/**
		 * Amounts are Strings, so no arithmetic or rounding happens here; their format is whatever
		 * the caller supplied.
		 */
		@ResponseField
		private String		amountAuthorized;
		
		@ResponseField
		private String		amountTip;
		
		@ResponseField
		private String		applicationLabel;
		
		@ResponseField
		private String		cardHolderName;
		
		@ResponseField
		private boolean		isBypassPinEnabled;
		
		@ResponseField
		private String		pan;
		
		/**
		 * setPanToken and getPanToken pass the same array reference through, so changing that
		 * array after either call changes what this object holds.
		 */
		@ResponseField
		private byte[]		panToken;
		
		@ResponseField
		private	String		pinVerificationData; 
		
		@ResponseField
		private boolean		pinVerificationHadError;
		
		/**
		 * The timeout, try counter and type are ints and read 0 until set; no method counts tries
		 * down or checks them against a limit.
		 */
		@ResponseField
		private int			pinVerificationTimeout;
		
		@ResponseField
		private	int			pinVerificationTryCounter;
		
		@ResponseField
		private	int			pinVerificationType;
			
		@ResponseField
		private boolean		isWrongPIN;
		
		public PinVerificationDAO() {
			super();
		}
		
		public String getAmountAuthorized() {
			return amountAuthorized;
		}

		public String getAmountTip() {
			return amountTip;
		}

		public String getApplicationLabel() {
			return applicationLabel;
		}

		public String getCardHolderName() {
			return cardHolderName;
		}

		public String getPan() {
			return pan;
		}

		public byte[] getPanToken() {
			return panToken;
		}

		public String getPinVerificationData() {
			return pinVerificationData;
		}

		public int getPinVerificationTimeout() {
			return pinVerificationTimeout;
		}

		public int getPinVerificationTryCounter() {
			return pinVerificationTryCounter;
		}

		public int getPinVerificationType() {
			return pinVerificationType;
		}

		public boolean isBypassPinEnabled() {
			return isBypassPinEnabled;
		}

		public boolean isPinVerificationHadError() {
			return pinVerificationHadError;
		}
		
		public boolean isWrongPIN() {
			return isWrongPIN;
		}

		public void setAmountAuthorized(String amountAuthorized) {
			this.amountAuthorized = amountAuthorized;
		}

		public void setAmountTip(String amountTip) {
			this.amountTip = amountTip;
		}

		public void setApplicationLabel(String applicationLabel) {
			this.applicationLabel = applicationLabel;
		}

		/**
		 * With isBypassPinEnabled() as the getter, JavaBeans introspection names this property
		 * bypassPinEnabled, not the field name.
		 */
		public void setBypassPinEnabled(boolean isBypassPinEnabled) {
			this.isBypassPinEnabled = isBypassPinEnabled;
		}

		public void setCardHolderName(String cardHolderName) {
			this.cardHolderName = cardHolderName;
		}

		public void setPan(String pan) {
			this.pan = pan;
		}

		public void setPanToken(byte[] panToken) { 
			this.panToken = panToken;
		}

		public void setPinVerificationData(String pinVerificationData) {
			this.pinVerificationData = pinVerificationData;
		}

		/**
		 * Setting the error flag does not touch isWrongPIN or the try counter; each must be set on
		 * its own.
		 */
		public void setPinVerificationHadError(boolean pinVerificationHadError) {
			this.pinVerificationHadError = pinVerificationHadError;
		}

		public void setPinVerificationTimeout(int pinVerificationTimeout) {
			this.pinVerificationTimeout = pinVerificationTimeout;
		}

		public void setPinVerificationTryCounter(int pinVerificationTryCounter) {
			this.pinVerificationTryCounter = pinVerificationTryCounter;
		}

		public void setPinVerificationType(int pinVerificationType) {
			this.pinVerificationType = pinVerificationType;
		}

		/**
		 * setWrongPIN and isWrongPIN() make up a bean property named wrongPIN, which backs the
		 * isWrongPIN field.
		 */
		public void setWrongPIN(boolean wrongPIN) {
			this.isWrongPIN = wrongPIN;
		}

}
