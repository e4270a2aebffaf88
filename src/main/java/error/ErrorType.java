/*
 * Lists the five error categories; one of them is the required errorType of every ReaderException.
 */
package error;

public enum ErrorType {
    /**
     * Unknown Error
     */
    SSErrorTypeUnknown,
    /**
     * Input Validation Alert
     */
    SSErrorTypeInputValidationAlert,
    /**
     * Input Validation Custom
     */
    SSErrorTypeInputValidationCustom,
    /**
     * Application Layer Validation
     */
    SSErrorTypeApplication,
    /**
     * Business Logic Related
     */
    SSErrorTypeBusiness;

    /**
     * Builds a new array in declaration order on every call, so callers may change it. Its size
     * and entries must be updated whenever a constant is added.
     */
    public static ErrorType[] getAllTypes() {
        ErrorType[] collection = new ErrorType[5];
        collection[0] = SSErrorTypeUnknown;
        collection[1] = SSErrorTypeInputValidationAlert;
        collection[2] = SSErrorTypeInputValidationCustom;
        collection[3] = SSErrorTypeApplication;
        collection[4] = SSErrorTypeBusiness;

        return collection;
    }
}
