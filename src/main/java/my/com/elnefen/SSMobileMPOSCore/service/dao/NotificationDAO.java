/*
 * Holds one received notification: title, message, a time value kept as text, a string-to-string
 * data map and an integer type ID. Unlike the classes here that extend ServiceDAO, building one
 * gathers no session data.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import java.util.Map;

import annotation.RequiredField;

public class NotificationDAO {

    /**
     * The setter assigns the reference without copying, so later changes to the caller's map show
     * through getData.
     */
    @RequiredField
    private Map<String, String> data;

    @RequiredField
    private String notificationDateTimeMilis;

    @RequiredField
    private String notificationMessage;

    @RequiredField
    private String notificationTitle;

    @RequiredField
    private int notificationTypeId;

    /**
     * A fresh object reports type ID -1 until setNotificationTypeId is called; every other field
     * starts null.
     */
    public NotificationDAO() {
        this.resetNotificationTypeId();
    }

    /* getter */
    public Map<String, String> getData() {
        return data;
    }

    public String getNotificationDateTimeMilis() {
        return  this.notificationDateTimeMilis;
    }

    public String getNotificationMessage() {
        return this.notificationMessage;
    }

    public String getNotificationTitle() {
        return this.notificationTitle;
    }

    public int getNotificationTypeId() {
        return this.notificationTypeId;
    }

    /* setter */
    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public void setNotificationDateTimeMilis(String notificationDateTimeMilis) {
        this.notificationDateTimeMilis = notificationDateTimeMilis;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public void setNotificationTypeId(int notificationTypeId) {
        this.notificationTypeId = notificationTypeId;
    }

    /**
     * Declared final, so the constructor's call here cannot be routed to a subclass override that
     * would run before the subclass is initialised.
     */
    public final void resetNotificationTypeId() {
        this.notificationTypeId = -1;
    }
}
