package my.com.elnefen.SSMobileMPOSCore.service.dao;

import annotation.RequestField;

/**
 * One error the app reports in its error log: the error code, its message and when it happened
 * (epoch milliseconds).
 */
public class ErrorDAO {

    @RequestField
    private String code;

    @RequestField
    private String message;

    @RequestField
    private Long timestamp;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
