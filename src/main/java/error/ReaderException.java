/*
 * Carries a reader error as a checked exception with a required ErrorType plus free-text fields:
 * description, message, and primary, secondary, action and extra information. errorCode is not a
 * constructor argument and stays null until setErrorCode is called. getMessage returns this
 * class's message field, and report writes the type, primary info, secondary info and message to
 * the core logger.
 */
package error;

public final class ReaderException extends Exception {

    public String description;
    public ErrorType errorType;
    public String errorCode;
    public String primaryInfo;
    public String actionInfo;
    /**
     * The constructor passes no message to Exception; the overridden getMessage returns this field
     * instead.
     */
    public String message;
    public String secondaryInfo;
    public String extraInfo;

    public ReaderException(
            String description,
            ErrorType errorType,
            String primaryInfo,
            String actionInfo,
            String message,
            String secondaryInfo,
            String extraInfo) {
        // errorType is the only argument checked, and a null value throws
        // IllegalArgumentException. The other fields may be null.
        if (errorType == null) {
            throw new IllegalArgumentException();
        }
        this.description = description;
        this.errorType = errorType;
        this.primaryInfo = primaryInfo;
        this.actionInfo = actionInfo;
        this.message = message;
        this.secondaryInfo = secondaryInfo;
        this.extraInfo = extraInfo;
    }


    /**
     * @return additional information
     */
    public String getPrimaryInfo() {
        return primaryInfo;
    }

    /**
     * @return secondary info
     */
    public String getSecondaryInfo() {
        return secondaryInfo;
    }

    /**
     * @return extra information
     */
    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * @return Description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return Error Type
     */
    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * @return errorCode
     */
    public String getErrorCode() {
        return errorCode;
    }

    public void setPrimaryInfo(String primaryInfo) {
        this.primaryInfo = primaryInfo;
    }

    /**
     * @return the message
     */
    @Override
    public String getMessage() {
        return message;
    }

    public void setSecondaryInfo(String secondaryInfo) {
        this.secondaryInfo = secondaryInfo;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Writes this error (its type, codes and message) to the core's error log.
     */
    public void report() {
        // The placeholders are filled in order, so the value logged under the label code is
        // primaryInfo; errorCode is not logged.
        mpos.model.ServiceFactory.getLogger().error("ReaderException type=%s code=%s secondary=%s message=%s",
                errorType, primaryInfo, secondaryInfo, message);
    }
}
