/*
 * Pairs an int card type code with a string total amount, both response fields; an unset cardType
 * reads 0.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory;

import annotation.ResponseField;

public class CardInfoDAO{

	@ResponseField
	private int cardType;
	@ResponseField
	private String totalAmount;


	public int getCardType(){
		return cardType;
	}

	public String getTotalAmount(){
		return totalAmount;
	}


	public void setCardType(int value){
		this.cardType = value;
	}

	public void setTotalAmount(String value){
		this.totalAmount = value;
	}


}
