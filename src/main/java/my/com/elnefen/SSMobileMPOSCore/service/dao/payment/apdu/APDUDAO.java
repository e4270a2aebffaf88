/*
 * Bundles the parts of one card command: header bytes and length counts held as Number, an
 * untagged aid and data string, and an int status word. Each setter just stores its argument.
 * Nothing checks ranges, or whether Nc and Ne fit the data string, so callers must keep them in
 * step.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment.apdu;

import annotation.RequestField;
import annotation.ResponseField;

public class APDUDAO {

		/**
		 * Number lets callers pass an Integer, a Byte or any other subclass, and each getter
		 * returns exactly what was stored, without conversion; every Number field is null until
		 * set.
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
		
		private String  aid;
		
		/**
		 * data is untagged here, while APDURequestDAO tags its data field as a response.
		 */
		private String	data;
		
		/**
		 * sw1sw2 is a primitive int, so an unset instance reads 0, while the Number header fields
		 * read null.
		 */
		@RequestField
		private int		sw1sw2; 
		
		public APDUDAO() {
			super();
		}

		public String getAid() {
			return aid;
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
		
		public int getSw1sw2() {
			return sw1sw2;
		}

		/**
		 * Like every other setter here, this only replaces the field; no other field is updated.
		 */
		public void setAid(String value) {
			aid = value;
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

		public void setSw1sw2(int value) {
			sw1sw2 = value;
		}

}
