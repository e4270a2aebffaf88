/*
 * Carries the same command header fields as APDUDAO, but all eight fields, data included, carry
 * the ResponseField tag, and there is no aid or status word. The class is storage only; no field
 * is validated or derived from another.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment.apdu;

import annotation.ResponseField;

public class APDURequestDAO {
	
		/**
		 * Every Number field starts as null, so a reader must handle a header value that was never
		 * set before unboxing it.
		 */
		@ResponseField
		private Number	CLA;

		@ResponseField
		private Number 	INS;
		
		@ResponseField
		private Number 	Nc;
		
		@ResponseField
		private Number 	P1;
		
		@ResponseField
		private Number 	P2;
		
		@ResponseField
		private Number 	CAS;
		
		@ResponseField
		private Number 	Ne;
	
		/**
		 * data is a String, so any conversion of the command body to or from bytes is left to
		 * whoever fills or reads it.
		 */
		@ResponseField
		private String	data; 
		
		public APDURequestDAO() {
			super();
		}

		public Number getCAS() {
			return CAS;
		}

		public Number getCLA() {
			return CLA;
		}
		
		public String getData() {
			return data;
		}
		
		public Number getINS() {
			return INS;
		}

		
		public Number getNc() {
			return Nc;
		}

		public Number getNe() {
			return Ne;
		}


		public Number getP1() {
			return P1;
		}

		public Number getP2() {
			return P2;
		}

		public void setCAS(Number value) {
			CAS = value;
		}

		public void setCLA(Number value) {
			CLA = value;
		}
		
		public void setData(String value) {
			data = value;
		}

		public void setINS(Number value) {
			INS = value;
		}
		
		public void setNc(Number value) {
			Nc = value;
		}

		public void setNe(Number value) {
			Ne = value;
		}


		public void setP1(Number value) {
			P1 = value;
		}

		public void setP2(Number value) {
			P2 = value;
		}


}
