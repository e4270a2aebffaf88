/*
 * Describes one logged event on top of TransactionEventDAO: a code, message, service name, type,
 * user and two timestamps, all request-marked, plus an optional JSON data string built from a
 * key-value map.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;

import annotation.RequestField;

public class EventDAO extends TransactionEventDAO {

    @RequestField
    private String code;

    @RequestField
    private String message;

    private String data;

    @RequestField
    private String serviceName;

    @RequestField
    private String type;

    @RequestField
    private Long serviceTimestamp;

    @RequestField
    private Long timestamp;

    @RequestField
    private String userID;

    /**
     * Stamps the creation time in milliseconds since the epoch, so every event has a timestamp
     * even if setTimestamp is never called.
     */
    public EventDAO() {
        timestamp = new Date().getTime();
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Long getServiceTimestamp() {
        return serviceTimestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getUserID() {
        return userID;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Serialises the map with Gson into a JSON object string, e.g. {"k":"v"}; an empty map leaves
     * any earlier data untouched, and a null map throws on isEmpty().
     */
    public void setData(HashMap<String, String> values) {
        if (!values.isEmpty())
            this.data = (new Gson()).toJson(values);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setServiceTimestamp(Long serviceTimestamp) {
        this.serviceTimestamp = serviceTimestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
