package my.com.elnefen.SSMobileMPOSCore.service.dao;

import java.util.List;

import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.EppTierDAO;

import annotation.RequestField;
import annotation.ResponseField;

/**
 * This class is for extracting AppTerminal data from response data returned by the target service.
 */
public class AppTerminalDAO extends ServiceDAO {
	private String MID;
	private String TID;

	@ResponseField
	private List<EppTierDAO> eppTierList;
	
	@ResponseField
	private String applicationName;

	@ResponseField
	private String applicationDescription;
	
	@ResponseField
	private String cipheredPINKey;

	@RequestField
	private String kcv;
	
	/**
	 * Copy the AppTerminalDAO object; the EPP tier list is shared, not copied
	 * 
	 * @return AppTerminalDAO
	 */
	public AppTerminalDAO copy() {
		// copy() carries over all seven fields by hand. A field added to the class must also be
		// added here, or copies will silently lose it.
		AppTerminalDAO copy = new AppTerminalDAO();
		copy.TID = this.TID;
		copy.MID = this.MID;
		copy.eppTierList = this.eppTierList;
		copy.applicationName = this.applicationName;
		copy.applicationDescription = this.applicationDescription;
		copy.cipheredPINKey = this.cipheredPINKey;
		copy.kcv = this.kcv;
		
		return copy;
	}
	
	/**
	 * Get application description
	 * 
	 * @return
	 */
	public String getApplicationDescription() {
		return applicationDescription;
	}

	/**
	 * Get application name
	 * 
	 * @return
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * Get ciphered PIN key
	 * 
	 * @return
	 */	
	public String getCipheredPINKey() {
		return cipheredPINKey;
	}

	/**
	 * Get EPP tier list
	 * 
	 * @return
	 */
	public List<EppTierDAO> getEppTierList() {
		// Returns the stored list itself. Changes made through it also show in any copy made by
		// copy(), because those copies share the list.
		return eppTierList;
	}

	/**
	 * Get key check value
	 * 
	 * @return
	 */
	public String getKeyCheckValue() {
		return kcv;
	}

	/**
	 * Get merchant ID
	 * 
	 * @return
	 */
	public String getMerchantID() {
		return MID;
	}

	/**
	 * Get terminal ID
	 * 
	 * @return
	 */
	public String getTerminalID() {
		return TID;
	}

	/**
	 * Set application description
	 * 
	 * @param applicationDescription
	 */
	public void setApplicationDescription(String applicationDescription) {
		this.applicationDescription = applicationDescription;
	}

	/**
	 * Set application name
	 * 
	 * @param applicationName
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * Set ciphered PIN key
	 * 
	 * @param cipheredPINKey
	 */
	public void setCipheredPINKey(String cipheredPINKey) {
		this.cipheredPINKey = cipheredPINKey;
	}

	/**
	 * Set EPP tier list
	 * 
	 * @param eppTierList
	 */
	public void setEppTierList(List<EppTierDAO> eppTierList) {
		this.eppTierList = eppTierList;
	}

	/**
	 * Set key check value
	 * 
	 * @param kcv
	 */
	public void setKeyCheckValue(String kcv) {
		this.kcv = kcv;
	}

	/**
	 * Set merchant ID
	 * 
	 * @param merchantId
	 */
	public void setMerchantID(String merchantId) {
		MID = merchantId;
	}

	/**
	 * Set terminal ID
	 * 
	 * @param terminalId
	 */
	public void setTerminalID(String terminalId) {
		TID = terminalId;
	}
}
