/*
 * Reader status that HeartbeatJobService fills and then turns into a JSON string with Gson. Each
 * field is written under its upper-case SerializedName key, so readerAppVersion goes out as
 * APPLICATION_VERSION, and every field is also marked ReportedField.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.tms;

import com.google.gson.annotations.SerializedName;

import annotation.ReportedField;

public class ReaderInfo
{
    /**
     * Kept as text; the shown callers format the numeric level with %d before storing it.
     */
    @SerializedName("BATTERY_LEVEL")
    @ReportedField
    private String batteryLevel;

    @SerializedName("FIRMWARE_VERSION")
    @ReportedField
    private String firmwareVersion;

    @SerializedName("LAST_ASSOCIATED_DEVICE")
    @ReportedField
    private String lastAssociatedDevice;

    @SerializedName("APPLICATION_VERSION")
    @ReportedField
    private String readerAppVersion;

    /**
     * A boxed Boolean, so null means the tamper state was never set, and Gson then leaves the key
     * out.
     */
    @SerializedName("TAMPER_STATUS")
    @ReportedField
    private Boolean tamper;

    public String getBatteryLevel () { return batteryLevel; }

    public String getFirmwareVersion () { return firmwareVersion; }

    public String getLastAssociatedDevice () { return lastAssociatedDevice; }

    public String getReaderAppVersion () { return readerAppVersion; }

    public Boolean getTamper () { return tamper; }

    public void setBatteryLevel (String batteryLevel) { this.batteryLevel = batteryLevel; }

    public void setFirmwareVersion (String firmwareVersion) { this.firmwareVersion = firmwareVersion; }

    public void setLastAssociatedDevice (String lastAssociatedDevice) { this.lastAssociatedDevice = lastAssociatedDevice; }

    public void setReaderAppVersion (String readerAppVersion) { this.readerAppVersion = readerAppVersion; }

    public void setTamper (Boolean tamper) { this.tamper = tamper; }
}
