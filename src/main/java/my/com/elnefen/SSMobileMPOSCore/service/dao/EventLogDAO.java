package my.com.elnefen.SSMobileMPOSCore.service.dao;

import java.util.List;

/**
 * This class is for storing list of EventDAO.
 */
public class EventLogDAO extends ServiceDAO {

	/**
	 * None of this class's own fields carry a field annotation.
	 */
	private String shopName;

	private String walkInMid; // MID and TID for Walk-In Customer
	private String walkInTid;

	// service data
	private List<EventDAO> events;
	/**
	 * datetime is a free string. Nothing here enforces a format.
	 */
	private String datetime;

	/**
	 * Default constructor
	 */
	public EventLogDAO() {
		// Runs the inherited setInitData on construction, as ErrorLogDAO does.
		super.setInitData();
	}

	/**
	 * Get datetime
	 * 
	 * @return
	 */
	public String getDatetime() {
		return datetime;
	}

	/**
	 * Get list of event DAOs
	 * 
	 * @return
	 */
	public List<EventDAO> getEvents() {
		return events;
	}

	/**
	 * Get current shop name
	 * 
	 * @return
	 */
	public String getShopName() {
		return shopName;
	}

	/**
	 * Get MID for Walk-in customer Transaction
	 * 
	 * @return
	 */
	public String getWalkInMid() {
		return walkInMid;
	}

	/**
	 * Get TID for Walk-in customer Transaction
	 * 
	 * @return
	 */
	public String getWalkInTid() {
		return walkInTid;
	}

	/**
	 * Set datetime
	 * 
	 * @param datetime
	 */
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	/**
	 * Set list of EventDAOs
	 * 
	 * @param events
	 */
	public void setEvents(List<EventDAO> events) {
		this.events = events;
	}

	/**
	 * Set shop name
	 * 
	 * @param shopName
	 */
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	/**
	 * Set MID for Walk-In customer Transaction
	 * 
	 * @param walkInMid
	 */
	public void setWalkInMid(String walkInMid) {
		this.walkInMid = walkInMid;
	}

	/**
	 * Set TID for Walk-In customer Transaction
	 * 
	 * @param walkInTid
	 */
	public void setWalkInTid(String walkInTid) {
		this.walkInTid = walkInTid;
	}

}
