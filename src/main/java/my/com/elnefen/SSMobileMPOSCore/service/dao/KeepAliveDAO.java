/*
 * Carries the periodic keep-alive request: a required diagnostic flag and reader status, optional
 * location and reader details, and the session fields inherited from ServiceDAO. Values come in
 * only through the setters, and nothing here checks or derives them.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import annotation.RequiredField;
import annotation.OptionalField;

public class KeepAliveDAO extends ServiceDAO {

    @RequiredField
    private boolean isDiagnosticNeeded;

    @OptionalField
    private String latitude;

    @OptionalField
    private String longitude;

    @OptionalField
    private String readerInfo;

    @RequiredField
    private String readerStatus;

    /**
     * The implicit ServiceDAO constructor has already run initSessionData, so this second call
     * reads the user ID, reader serial, device ID and timestamp again, leaving the timestamp at
     * the moment this constructor finishes.
     */
    public KeepAliveDAO(){
        super.initSessionData();
    }


    //getter
    public boolean getIsDiagnosticNeeded() {return isDiagnosticNeeded;}

    public String getLatitude() {return this.latitude;}
    public String getLongitude() {return this.longitude;}

    public String getReaderInfo() {return this.readerInfo;}

    public String getReaderStatus() {return this.readerStatus;}

    //setter
    public void setIsDiagnosticNeeded(boolean isDiagnosticNeeded) {this.isDiagnosticNeeded = isDiagnosticNeeded;}
    public void setLatitude(String latitude) {this.latitude = latitude;}

    public void setLongitude(String longitude) {this.longitude = longitude;}

    public void setReaderInfo(String readerInfo) {this.readerInfo = readerInfo;}

    public void setReaderStatus(String readerStatus) {this.readerStatus = readerStatus;}

}
