/*
 * Gathers the R.string ids of the attestation dialogs' titles, messages and button labels as
 * constants, so callers name them through one class. Each field holds only an id, which becomes
 * text when passed to something like Context.getString.
 */
package strings;

import com.baiduri.tap2pay.R;

/** The texts of the device attestation dialogs (string resources). */
public final class AttestationStrings {

    public static final int attestationFailMessage = R.string.attestation_fail_message;
    public static final int cancelLabel = R.string.attestation_cancel;
    public static final int certificateNotFoundTitle = R.string.attestation_certificate_not_found_title;
    public static final int diffScrpIdMessage = R.string.attestation_diff_scrp_id_message;
    public static final int diffUserIdMessage = R.string.attestation_diff_user_id_message;
    public static final int errorTitle = R.string.attestation_error_title;
    public static final int networkErrorTitle = R.string.attestation_network_error_title;
    public static final int okLabel = R.string.attestation_ok;
    public static final int permissionMessage = R.string.attestation_permission_message;
    public static final int permissionName = R.string.attestation_permission_name;
    public static final int playServiceErrorMessage = R.string.attestation_play_service_error_message;
    public static final int recoverActionLabel = R.string.attestation_recover;
    public static final int resetProvisionTitle = R.string.attestation_reset_provision_title;
    public static final int retryLabel = R.string.attestation_retry;
    public static final int retryMessage = R.string.attestation_retry_message;

    /**
     * The private constructor keeps the class from being instantiated, since it holds only
     * constants.
     */
    private AttestationStrings() {
    }
}
