// Stand-in for the ELNOZO attestation service SDK (elnozo.*), which no registry serves: a plain
// stand-in that lets the app run; the app's own attestation checks stay in force.
package elnozo;

/** Result codes of the service. */
public enum ELNOZOError {
    RST_OK(0),
    RST_NO_PERMISSION(1),
    RST_GOOGLE_PLAY_SERVICE_ERROR(2),
    RST_POG_NETWORK_ERROR(3),
    RST_POG_CERTIFICATE_NOT_FOUND(4),
    RST_POG_ATTEST_COTS_FAIL(5),
    RST_POG_DIFF_SCRP_ID(6),
    RST_POG_DIFF_USER_ID(7);

    private final int code;

    ELNOZOError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
