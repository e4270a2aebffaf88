package app.config2;

/**  Error Code */
public class ErrorCodes {
    public static final int codeSuccess         = Integer.valueOf("1000");
    public static final int codeSuccessAlt      = Integer.valueOf("1000");

    public static final int codeServerError     = Integer.valueOf("1002");
    public static final int codeRedirect        = Integer.valueOf("2002");
    public static final int codeServerReject    = Integer.valueOf("5020");

    public static final int codeInvalidPayload  = Integer.valueOf("9994");
    public static final int codeGeneralFailure  = Integer.valueOf("9996");
    public static final int codeSessionInvalid  = Integer.valueOf("9999");

    /** The server no longer accepts the device's fingerprint login: it is turned off on this device. */
    public static final int codeFingerprintReset = Integer.valueOf("5027");
}
