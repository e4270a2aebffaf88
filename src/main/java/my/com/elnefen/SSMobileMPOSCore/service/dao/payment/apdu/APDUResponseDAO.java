/*
 * Holds a card reply: data and the combined status word, both tagged ResponseField, plus separate
 * sw1 and sw2 bytes. The setters are independent, so sw1sw2 is never recomputed from sw1 and sw2,
 * nor the other way round.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment.apdu;

import annotation.ResponseField;

public class APDUResponseDAO {
	
	@ResponseField
	private String data;

	/**
	 * transient keeps sw1 and sw2 out of Java serialization; both read 0 until set.
	 */
	private transient byte sw1;
	
	@ResponseField
	private int sw1sw2;
	
	private transient byte sw2;

	public APDUResponseDAO() {
		super();
	}

	public String getData() {
		return data;
	}

	public byte getSw1() {
		return sw1;
	}
	
	public int getSw1sw2() {
		return sw1sw2;
	}

	public byte getSw2() {
		return sw2;
	}

	public void setData(String value) {
		data = value;
	}
	
	public void setSw1(byte value) {
		sw1 = value;
	}

	
	public void setSw1sw2(int value) {
		sw1sw2 = value;
	}

	public void setSw2(byte value) {
		sw2 = value;
	}

}
