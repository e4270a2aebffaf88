/*
 * Request payload for a heartbeat call. It adds device model, serial number, reader version and
 * battery level to what ServiceDAO already carries, and every field here is request-tagged with a
 * plain getter and setter.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import annotation.RequestField;

public class TMSHeartbeatDAO extends ServiceDAO {

    @RequestField
    private String deviceModel;
    @RequestField
    private String serialNo;
    @RequestField
    private String readerVersion;
    /**
     * A primitive int, so a heartbeat built without setBatteryLevel holds 0.
     */
    @RequestField
    private int batteryLevel;

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getReaderVersion() {
        return readerVersion;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setReaderVersion(String readerVersion) {
        this.readerVersion = readerVersion;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
