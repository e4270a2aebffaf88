package my.com.elnefen.SSMobileMPOSCore.service.dao;

import java.util.List;

import annotation.ResponseField;

/**
 * This class is for extracting group application terminal data from response data returned by the target service.
 */
public class GroupAppTerminalDAO {

	@ResponseField
	private String groupID;

	@ResponseField
	private String groupName;

	/**
	 * Each entry is an AppTerminalDAO. The list is null until it is set or filled from a response,
	 * and it is stored and returned by reference.
	 */
	@ResponseField
	private List<AppTerminalDAO> applicationList;

	/**
	 * Get application list
	 * 
	 * @return
	 */
	public List<AppTerminalDAO> getApplicationList() {
		return applicationList;
	}

	/**
	 * Get group ID
	 * 
	 * @return
	 */
	public String getGroupID() {
		return groupID;
	}

	/**
	 * Get group name
	 * 
	 * @return
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * Set application list
	 * 
	 * @param applicationList
	 */
	public void setApplicationList(List<AppTerminalDAO> applicationList) {
		this.applicationList = applicationList;
	}

	/**
	 * Set group ID
	 * 
	 * @param groupID
	 */
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	/**
	 * Set group name
	 * 
	 * @param groupName
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
