/*
 * Runs device attestation and permission checks in POG mode and turns each failing status into a
 * blocking AlertDialog. The dialog's buttons retry, reset provisioning, rerun the permission step,
 * launch a suggested recovery intent or report the outcome. The entry points attest2,
 * attestWithPermissions, checkPermissions and its variants clear dialogMessage and report RST_OK
 * at once when POG mode is off. Otherwise they close the current dialog and post the real work to
 * the main looper. Results reach a ResultCallback either straight from the attest or login
 * callback or from a dialog button. showErrorDialog returns a flag, and callers skip their own
 * onResult when it is true.
 */
package app.attestation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType;
import my.com.elnefen.SSMobileMPOSCore.service.dao.ErrorDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.ErrorLogDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.EventDAO;

import elnozo.ELNOZOError;
import elnozo.ELNOZOService;
import elnozo.ELNOZOSuggestedAction;

import app.config2.UserSession;

import error.ReaderException;

import mpos.model.AppConfig;
import mpos.model.MPOSIdentifier;

import app.service.ServiceCallback;
import app.service.ServiceInvoker;

import strings.AttestationStrings;

import util.DisplayUtils;

public class AttestationDialogs {

    /**
     * Holds the dialog currently on screen, or null. replaceDialog swaps in a new one and
     * dismisses the one it replaces, so this holder keeps at most one attestation dialog visible.
     */
    public static final AtomicReference<AlertDialog> dialogHolder = new AtomicReference<>(null);
    /**
     * Static text of the last dialog built by showErrorDialog; entry points reset it to "", and
     * most onResult calls pass its current value rather than a fresh string.
     */
    public static String dialogMessage;

    /**
     * Receives the success flag, a status code, a message and a suggested-actions list; the list
     * is non-null only from onListFailure and reportFailureWithList.
     */
    public interface ResultCallback {
        void onResult(Boolean result, int state, String msg, List<ELNOZOSuggestedAction> actions);
    }

    /**
     * Selects which positive button and click handlers showErrorDialog attaches. None adds no
     * positive button and lands in the switch's default case, which can add only an OK negative
     * button.
     */
    public enum PositiveButtonType {
        PositiveButtonTypeNone,
        PositiveButtonTypeConfirm,
        PositiveButtonTypeRetry,
        PositiveButtonTypeSettingsPermission,
        PositiveButtonTypeRecoverableAction
    }

    /**
     * Returns null only so it can serve as a Function in Optional.map. Any exception thrown by
     * isShowing or dismiss is swallowed.
     */
    public static Object dismissDialog(AlertDialog alert) {
        try {
            if (alert.isShowing()) {
                alert.dismiss();
            }
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Atomically stores the new dialog, or null, and dismisses whatever was stored before. map is
     * used only for its side effect and its result is discarded, so passing null just closes the
     * current dialog.
     */
    public static void replaceDialog(AlertDialog newDialog) {
        Optional.ofNullable(dialogHolder.getAndSet(newDialog))
                .map(AttestationDialogs::dismissDialog);
    }

    /**
     * Skips the permission step because it passes showErrorDialog as false. By position, this
     * method's showErrorDialog reaches attest as autoRecovery, and its autoRecovery becomes
     * retryWithPermission, where true skips attest and reports RST_OK.
     */
    public static void attest2(Context activity, ResultCallback listener, boolean showErrorDialog,
                               boolean autoRecovery) {
        dialogMessage = "";
        attestWithPermissions(activity, listener, false, null, showErrorDialog, autoRecovery);
    }

    /**
     * Handles the attest result after the reset-confirm button. On RST_OK it sets the shared flag
     * and reports success. Otherwise it builds a new dialog with pogMode false, so a repeated
     * mismatch status falls to the generic failure message instead of another reset offer. The
     * incoming showErrorDialog flag is passed as sessionFilter and then overwritten by the
     * dialog's return, which decides whether onResult is called here.
     */
    public static Void onAttestResult(AtomicBoolean attestationSuccess, ResultCallback listener,
                                      Context activity, String scrpId, List<ELNOZOSuggestedAction> elnozoSuggestedActions,
                                      boolean showErrorDialog, Integer result, List<ELNOZOSuggestedAction> actions) {
        if (result == ELNOZOError.RST_OK.getCode()) {
            attestationSuccess.set(true);
            listener.onResult(true, ELNOZOError.RST_OK.getCode(), dialogMessage, null);
        } else {
            showErrorDialog = showErrorDialog(result, false, activity, scrpId, false, listener, elnozoSuggestedActions, false, showErrorDialog);
            if (!showErrorDialog) {
                listener.onResult(false, result, dialogMessage, null);
            }
        }
        return null;
    }

    public static void onConfirmReset(Context activity, String scrpId,
                                      AtomicBoolean attestationSuccess,
                                      ResultCallback listener,
                                      List<ELNOZOSuggestedAction> elnozoSuggestedActions,
                                      boolean showErrorDialog, AtomicBoolean attestSuccess,
                                      DialogInterface dialog, int which) {
        // The reset is confirmed before the new attest call starts; attest's last argument is the
        // addAttempt value captured when the dialog was built.
        ELNOZOService.getInstance().confirmResetProvision(activity, scrpId);
        ELNOZOService.getInstance().attest(activity, (result, actions) -> onAttestResult(
                attestationSuccess,
                listener,
                activity, scrpId, elnozoSuggestedActions,
                showErrorDialog,
                result,
                actions), attestSuccess.get());
    }

    /**
     * Only the network and certificate statuses get a Retry button. For certificate-not-found the
     * attestation cache is cleared first. Both then restart the flow with the permission step on,
     * autoRecovery true and retryWithPermission false, so attest runs again.
     */
    public static void onRetryClick(int result, Context activity,
                                    ResultCallback listener, DialogInterface dialog, int which) {
        if (result == ELNOZOError.RST_POG_CERTIFICATE_NOT_FOUND.getCode()) {
            ELNOZOService.getInstance().resetAttestationCache();
        }
        attestWithPermissions(activity, listener, true, null, true, false);
    }

    /**
     * Cancel handler of the permission dialog: reports failure together with the actions given to
     * showErrorDialog, which are null when the dialog came from a permission check.
     */
    public static void onListFailure(ResultCallback listener,
                                     int result,
                                     List<ELNOZOSuggestedAction> elnozoSuggestedActions,
                                     DialogInterface dialog, int which) {
        listener.onResult(false, result, dialogMessage, elnozoSuggestedActions);

    }

    /**
     * The success flag is computed from status rather than fixed at false, so a dialog built for
     * RST_OK reports true.
     */
    public static void reportFailureWithList(ResultCallback listener, int result, List<ELNOZOSuggestedAction> elnozoSuggestedActions, DialogInterface dialog, int which) {
        listener.onResult(result == ELNOZOError.RST_OK.getCode(), result, dialogMessage, elnozoSuggestedActions);
    }

    /**
     * Restarts the flow with the permission step on and autoRecovery false, so
     * requestPermissionIfRequired runs again before attest.
     */
    public static void openSettings(Context activity, ResultCallback listener,
                                    DialogInterface dialog, int which) {
        attestWithPermissions(activity, listener, true, null, false, false);
    }

    /**
     * Cancel handler of the recoverable-action dialog; an exception thrown by the listener is
     * swallowed so it does not escape the click handler.
     */
    public static void cancelWithFailure(ResultCallback listener, int result, DialogInterface dialog, int which) {
        try {
            listener.onResult(false, result, dialogMessage, null);

        } catch (Exception ignored) {
        }
    }

    /**
     * Uses only the first suggested action. Any exception, including one from an empty list, is
     * swallowed, and this button never calls the listener.
     */
    public static void launchSuggestedIntent(Context activity, List<ELNOZOSuggestedAction> elnozoSuggestedActions, DialogInterface dialog, int which) {
        try {
            DisplayUtils.launchIntent(activity,
                    elnozoSuggestedActions.get(0).getIntent(),
                    elnozoSuggestedActions.get(0).isIncludePackage());
        } catch (Exception ignored) {
        }
    }

    /**
     * Outside POG mode, success is reported synchronously on the caller's thread. In POG mode it
     * closes the current dialog and posts attestAfterPermissions to the main looper, so dialogs
     * and the Activity cast run on the UI thread and the result arrives later.
     */
    public static void attestOnMainThread(Context activity, ResultCallback listener, boolean showErrorDialog,
                                          int[] requiredPermissionCodes, boolean requestPermission, boolean autoRecovery,
                                          boolean retryWithPermission, boolean attestSuccess) {
        dialogMessage = "";
        boolean isPOGMode = AppConfig.getConfig().isPOGEnabled();
        if (isPOGMode) {
            replaceDialog(null);
            new Handler(Looper.getMainLooper()).post(() -> attestAfterPermissions(showErrorDialog, requiredPermissionCodes, activity, listener, requestPermission, retryWithPermission, attestSuccess, autoRecovery));
        } else {
            listener.onResult(true, ELNOZOError.RST_OK.getCode(), dialogMessage, null);
        }
    }

    public static void attestAfterPermissions(boolean showErrorDialog, int[] requiredPermissionCodes, Context activity, ResultCallback listener, boolean requestPermission, boolean retryWithPermission, boolean attestSuccess, boolean autoRecovery) {
        // An absent user id becomes an empty scrpId rather than null.
        String scrpId = "";
        if (UserSession.getInstance().getUserId() != null) {
            scrpId = UserSession.getInstance().getUserId();
        }
        if (showErrorDialog) {
            boolean permissionGranted = true;
            // Null codes skip the check and count as granted.
            if (requiredPermissionCodes != null) {
                permissionGranted = ELNOZOService.hasGrantPermission(requiredPermissionCodes);
            }
            if (!permissionGranted) {
                // From here only the dialog's buttons move the flow on; this method returns
                // without calling the listener.
                showErrorDialog(ELNOZOError.RST_NO_PERMISSION.getCode(),
                        true,
                        activity,
                        scrpId,
                        true,
                        listener,
                        null,
                        requestPermission,
                        true);
                return;
            }

            // Requires activity to be an Activity; when this returns false the method ends without
            // a listener call.
            if (!ELNOZOService.requestPermissionIfRequired((Activity) activity, 10000)) return;
        }

        // retryWithPermission true skips attest and reports success with an empty message.
        if (!retryWithPermission) {
            // Copied to a separate local because scrpId is reassigned above, and a lambda can only
            // capture effectively final variables.
            String _scrpId = scrpId;
            // attestSuccess and requestPermission arrive in onAttestOutcome as recoveryEnabled and
            // sessionFilter.
            ELNOZOService.getInstance().attest(activity, (attestResult, elnozoSuggestedActions) -> onAttestOutcome(
                    activity, _scrpId, listener, attestSuccess, requestPermission, attestResult, elnozoSuggestedActions), autoRecovery);
        } else {
            listener.onResult(true, ELNOZOError.RST_OK.getCode(), "", null);
        }
    }

    /**
     * Arguments are forwarded by position. This method's autoRecovery stays autoRecovery, its
     * attestSuccess becomes retryWithPermission, and attestOnMainThread's own attestSuccess is
     * always false on this path.
     */
    public static void attestWithPermissions(Context activity, ResultCallback listener,
                                             boolean showErrorDialog, int[] requiredPermissionCodes,
                                             boolean autoRecovery, boolean attestSuccess) {
        dialogMessage = "";
        attestOnMainThread(activity, listener, showErrorDialog, requiredPermissionCodes, true, autoRecovery,
                attestSuccess, false);
    }

    /**
     * A non-null actions list marks failure even when status is RST_OK. Network and certificate
     * errors pass forceRetry false, so their Retry dialog has no negative button. Other statuses
     * pass sessionFilter as forceRetry. recoveryEnabled is inverted into showErrorDialog's
     * sessionFilter, so when it is true the dialog is built but never displayed.
     */
    public static Void onAttestOutcome(Context activity, String scrpId, ResultCallback listener,
                                       boolean recoveryEnabled, boolean sessionFilter, Integer status,
                                       List<ELNOZOSuggestedAction> actions) {
        boolean dialogShown = false;
        boolean outcomeSuccess = true;
        if (actions != null || status != ELNOZOError.RST_OK.getCode()) {
            outcomeSuccess = false;
            if (status == ELNOZOError.RST_POG_NETWORK_ERROR.getCode() || status == ELNOZOError.RST_POG_CERTIFICATE_NOT_FOUND.getCode()) {
                dialogShown = showErrorDialog(status, false, activity, scrpId, true, listener, actions, false, !recoveryEnabled);
            } else {
                dialogShown = showErrorDialog(status, false, activity, scrpId, true, listener, actions, sessionFilter, !recoveryEnabled);
            }
        }
        if (!dialogShown) {
            listener.onResult(outcomeSuccess, status, dialogMessage, null);
        }
        return null;
    }

    /**
     * With no codes, it asks for missing permissions and stops silently if that returns false. It
     * then logs in and attests, or reports RST_OK without logging in when attestSuccess is true.
     * With codes, a missing grant shows the settings dialog with forceRetry and sessionFilter on;
     * otherwise login and attest run regardless of attestSuccess.
     */
    public static void loginIfPermitted(int[] requiredPermissionCodes, Context activity, boolean attestSuccess,
                                        ResultCallback listener, boolean autoRecovery) {
        String scrpId = "";
        if (UserSession.getInstance().getUserId() != null) {
            scrpId = UserSession.getInstance().getUserId();
        }
        if (requiredPermissionCodes == null) {
            if (!ELNOZOService.requestPermissionIfRequired((Activity) activity, 10000)) return;
            if (!attestSuccess) {
                loginAndAttest(activity, listener, scrpId);
            } else {
                listener.onResult(true, ELNOZOError.RST_OK.getCode(), "", null);
            }
        } else if (!ELNOZOService.hasGrantPermission(requiredPermissionCodes)) {
            showErrorDialog(ELNOZOError.RST_NO_PERMISSION.getCode(), true, activity, scrpId, true,
                    listener, null, true, true);
        } else {
            loginAndAttest(activity, listener, scrpId);
        }
    }

    /**
     * Passes autoRecovery false, which reaches loginIfPermitted as attestSuccess, so a null-code
     * check goes on to login and attest once permissions are in place.
     */
    public static void checkPermissions(Context activity, ResultCallback listener, int[] requiredPermissionCodes) {
        checkPermissionsQuietly(activity, listener, requiredPermissionCodes, false);
    }

    /**
     * Its autoRecovery becomes loginIfPermitted's attestSuccess, where true skips login when no
     * codes are given.
     */
    public static void checkPermissionsQuietly(Context activity, ResultCallback listener,
                                               int[] requiredPermissionCodes, boolean autoRecovery) {
        checkPermissionsOnMainThread(activity, listener, requiredPermissionCodes, autoRecovery, true);
    }

    /**
     * Uses the same POG gate and main-looper posting as attestOnMainThread. autoRecovery is handed
     * over as loginIfPermitted's attestSuccess, and recoveryEnabled as its autoRecovery.
     */
    public static void checkPermissionsOnMainThread(Context activity, ResultCallback listener,
                                                    int[] requiredPermissionCodes, boolean autoRecovery,
                                                    boolean recoveryEnabled) {
        dialogMessage = "";
        boolean isPOGMode = AppConfig.getConfig().isPOGEnabled();
        if (isPOGMode) {
            replaceDialog(null);
            new Handler(Looper.getMainLooper()).post(() -> loginIfPermitted(requiredPermissionCodes, activity, autoRecovery, listener, recoveryEnabled));
        } else {
            listener.onResult(true, ELNOZOError.RST_OK.getCode(), "", null);
        }
    }

    /**
     * Logs out of the attestation service only in POG mode; otherwise it does nothing.
     */
    public static void logout2(Context activity) {
        boolean isPOGMode = AppConfig.getConfig().isPOGEnabled();
        if (isPOGMode) {
            ELNOZOService.getInstance().logout(activity);
        }
    }

    /**
     * login runs synchronously, and its status decides whether attest follows. Outside POG mode
     * nothing happens and the listener is not called. Every failure dialog here passes addAttempt,
     * pogMode, forceRetry and sessionFilter as true, so mismatch statuses get the reset-confirm
     * dialog.
     */
    public static void loginAndAttest(Context activity, ResultCallback listener, String scrpId) {
        boolean isPOGMode = AppConfig.getConfig().isPOGEnabled();
        if (isPOGMode) {
            replaceDialog(null);
            int status = ELNOZOService.getInstance().login(activity, scrpId);
            if (status == ELNOZOError.RST_OK.getCode()) {
                // This path asks attest for auto-recovery by passing true.
                ELNOZOService.getInstance().attest(activity, (attestResult, elnozoSuggestedActions) -> {
                    boolean attest_result = false;
                    boolean errorShown = false;

                    if (attestResult == ELNOZOError.RST_OK.getCode()) {
                        attest_result = true;
                    } else {
                        errorShown = showErrorDialog(attestResult, true, activity, scrpId, true, listener, elnozoSuggestedActions, true, true);
                    }

                    if (!errorShown) {
                        listener.onResult(attest_result, attestResult, dialogMessage, null);
                    }
                    return null;
                }, true);
            } else {
                boolean errorShown = showErrorDialog(status, true, activity, scrpId, true, listener, null, true, true);
                if (!errorShown) {
                    listener.onResult(false, status, dialogMessage, null);
                }
            }
        }
    }

    /**
     * Uploads the session's collected errors only when there is at least one. The list is cleared
     * only after a successful upload; on error it is kept, so the next call sends it again.
     */
    public static void reportErrorLog(Context activity) {
        if (UserSession.getInstance().getErrors() != null && UserSession.getInstance().getErrors().size() > 0) {
            ErrorLogDAO errorLogDAO = new ErrorLogDAO();
            errorLogDAO.setErrors(UserSession.getInstance().getErrors());
            ServiceInvoker.invoke(activity, SSMobileCoreEnumType.ServiceType.ServiceTypeErrorLog, errorLogDAO, true, new ServiceCallback() {
                @Override
                public void onError(SSMobileCoreEnumType.ServiceType serviceType, ReaderException exception) {

                }

                @Override
                public void onSuccess(SSMobileCoreEnumType.ServiceType serviceType, Object result) {

                    try {
                        UserSession.getInstance().setErrors(new ArrayList<>());
                    } catch (ReaderException ignored) {
                    }
                }
            });
        }
    }

    /**
     * Picks title, message and button type from status, attaches the buttons, records an event
     * (and, for one app identifier, an error), and may show the dialog. pogMode gates the reset,
     * permission and play-service branches, and forceRetry decides whether a negative button
     * exists. The dialog is non-cancelable, so a back press does not dismiss it. The return value
     * is true when a reporting negative button is attached, in the recoverable case when
     * sessionFilter holds and no third-party request is active, and whenever the dialog is shown
     * during a third-party request.
     */
    public static boolean showErrorDialog(int status, boolean addAttempt, Context activity,
                                          String scrpId, boolean pogMode, ResultCallback listener,
                                          List<ELNOZOSuggestedAction> elnozoSuggestedActions, boolean forceRetry,
                                          boolean sessionFilter) {
        String dialogTitle;
        PositiveButtonType positiveButtonType = PositiveButtonType.PositiveButtonTypeNone;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        // Captured by the button lambdas; its value when this method ends is returned, and
        // onConfirmReset may set it later without affecting that return.
        AtomicBoolean attestationSuccess = new AtomicBoolean(false);
        // Holds addAttempt for the reset-confirm button, whose attest call uses it as the
        // auto-recovery flag.
        AtomicBoolean attestSuccess = new AtomicBoolean(addAttempt);

        if (status == ELNOZOError.RST_POG_NETWORK_ERROR.getCode()) {
            positiveButtonType = PositiveButtonType.PositiveButtonTypeRetry;
            dialogTitle = activity.getResources().getString(AttestationStrings.networkErrorTitle);
            dialogMessage = activity.getResources().getString(AttestationStrings.retryMessage);
        } else if (status == ELNOZOError.RST_POG_CERTIFICATE_NOT_FOUND.getCode()) {
            positiveButtonType = PositiveButtonType.PositiveButtonTypeRetry;
            dialogTitle = activity.getResources().getString(AttestationStrings.certificateNotFoundTitle);
            dialogMessage = activity.getResources().getString(AttestationStrings.retryMessage);
        } else if (status == ELNOZOError.RST_POG_DIFF_USER_ID.getCode() && pogMode) {
            positiveButtonType = PositiveButtonType.PositiveButtonTypeConfirm;
            dialogTitle = activity.getResources().getString(AttestationStrings.resetProvisionTitle);
            dialogMessage = activity.getResources().getString(AttestationStrings.diffUserIdMessage);
            // Reset dialogs end with no negative button, so the user can only confirm.
            forceRetry = false;
        } else if (status == ELNOZOError.RST_POG_DIFF_SCRP_ID.getCode() && pogMode) {
            positiveButtonType = PositiveButtonType.PositiveButtonTypeConfirm;
            dialogTitle = activity.getResources().getString(AttestationStrings.resetProvisionTitle);
            dialogMessage = activity.getResources().getString(AttestationStrings.diffScrpIdMessage);
            forceRetry = false;
        } else if (status == ELNOZOError.RST_NO_PERMISSION.getCode() && pogMode) {
            positiveButtonType = PositiveButtonType.PositiveButtonTypeSettingsPermission;
            dialogTitle = activity.getResources().getString(AttestationStrings.errorTitle);
            dialogMessage = activity.getResources().getString(AttestationStrings.permissionMessage, activity.getResources().getString(AttestationStrings.permissionName));
        } else if (status == ELNOZOError.RST_GOOGLE_PLAY_SERVICE_ERROR.getCode() && pogMode) {
            dialogTitle = activity.getResources().getString(AttestationStrings.errorTitle);
            dialogMessage = activity.getResources().getString(AttestationStrings.playServiceErrorMessage);
        } else if (status != ELNOZOError.RST_OK.getCode()
                && (status != ELNOZOError.RST_POG_ATTEST_COTS_FAIL.getCode() && !String.valueOf(status).startsWith(String.valueOf(ELNOZOError.RST_POG_ATTEST_COTS_FAIL.getCode()))
                || !pogMode || elnozoSuggestedActions == null)) {
            AppConfig.getLogger().error("attestation fail, status: %s", status);
            // no negative button while a third-party integration request is active
            if (forceRetry && PaymentState.getInstance().getThirdPartyRequest() == null) {
                forceRetry = true;
            } else {
                forceRetry = false;
            }
            // The status code is formatted into the generic failure message, here and in the two
            // fallbacks below.
            dialogMessage = activity.getResources().getString(AttestationStrings.attestationFailMessage, status);
            dialogTitle = activity.getResources().getString(AttestationStrings.errorTitle);
        } else if (elnozoSuggestedActions != null && !elnozoSuggestedActions.isEmpty()) {
            if (!TextUtils.isEmpty(elnozoSuggestedActions.get(0).getIntent())) {
                positiveButtonType = PositiveButtonType.PositiveButtonTypeRecoverableAction;
            }
            dialogMessage = elnozoSuggestedActions.get(0).getMessage();
            dialogTitle = activity.getResources().getString(AttestationStrings.errorTitle);
            if (TextUtils.isEmpty(dialogMessage)) {
                dialogMessage = activity.getResources().getString(AttestationStrings.attestationFailMessage, status);
            }
        } else {
            AppConfig.getLogger().error("attestation fail, status: %s", status);
            dialogMessage = activity.getResources().getString(AttestationStrings.attestationFailMessage, status);
            dialogTitle = activity.getResources().getString(AttestationStrings.errorTitle);
        }

        alertDialog.setTitle(dialogTitle);
        alertDialog.setMessage(dialogMessage);
        alertDialog.setCancelable(false);

        // This OK has no handler, so it only dismisses and never reports. Any negative button set
        // in the switch replaces it, since the builder keeps a single negative button.
        if (forceRetry) {
            alertDialog.setNegativeButton(activity.getResources().getString(AttestationStrings.okLabel), null);
        }

        // Arrow cases do not fall through, so exactly one branch configures the buttons.
        switch (positiveButtonType) {
            // Confirm resets provisioning and attests again; sessionFilter is passed on as
            // onAttestResult's showErrorDialog flag.
            case PositiveButtonTypeConfirm -> alertDialog.setPositiveButton(activity.getResources().getString(AttestationStrings.okLabel),
                    (dialogInterface, i) -> onConfirmReset(activity, scrpId, attestationSuccess, listener, elnozoSuggestedActions, sessionFilter, attestSuccess, dialogInterface, i));
            // Retry restarts the flow; with forceRetry, a Cancel that only dismisses replaces the
            // OK set above.
            case PositiveButtonTypeRetry -> {
                alertDialog.setPositiveButton(activity.getResources().getString(AttestationStrings.retryLabel),
                        (dialogInterface, i) -> onRetryClick(status, activity, listener, dialogInterface, i));
                if (forceRetry) {
                    alertDialog.setNegativeButton(activity.getResources().getString(AttestationStrings.cancelLabel), null);
                }
            }
            // With forceRetry, Cancel reports failure and the return is forced true so the caller
            // does not report as well; OK reruns the permission flow.
            case PositiveButtonTypeSettingsPermission -> {
                if (forceRetry) {
                    attestationSuccess.set(true);
                    alertDialog.setNegativeButton(activity.getResources().getString(AttestationStrings.cancelLabel),
                            (dialogInterface, i) -> onListFailure(listener, status, elnozoSuggestedActions, dialogInterface, i));
                }
                alertDialog.setPositiveButton(activity.getResources().getString(AttestationStrings.okLabel),
                        (dialogInterface, i) -> openSettings(activity, listener, dialogInterface, i));
            }
            // Recover launches the first action's intent and reports nothing; the return is true
            // only with sessionFilter on and no third-party request.
            case PositiveButtonTypeRecoverableAction -> {
                if (!elnozoSuggestedActions.isEmpty()) {
                    if (forceRetry) {
                        // The Cancel button reports only when the dialog is shown, and this one is
                        // not shown during a third-party request.
                        attestationSuccess.set(sessionFilter && PaymentState.getInstance().getThirdPartyRequest() == null);
                        alertDialog.setNegativeButton(activity.getResources().getString(AttestationStrings.cancelLabel),
                                (dialogInterface, i) -> cancelWithFailure(listener, status, dialogInterface, i));
                    }
                    alertDialog.setPositiveButton(activity.getResources().getString(AttestationStrings.recoverActionLabel),
                            (dialogInterface, i) -> launchSuggestedIntent(activity, elnozoSuggestedActions, dialogInterface, i));
                }
            }
            // Only None lands here. With forceRetry, an OK that reports through
            // reportFailureWithList replaces the handler-less one, and the return becomes true.
            default -> {
                if (forceRetry) {
                    attestationSuccess.set(true);
                    alertDialog.setNegativeButton(activity.getResources().getString(AttestationStrings.okLabel),
                            (dialogInterface, i) -> reportFailureWithList(listener, status, elnozoSuggestedActions, dialogInterface, i));
                }
            }
        }

        // Errors are queued and uploaded only for one application identifier and when error
        // logging is not disabled; a ReaderException from either step is ignored.
        if (AppConfig.getConfig().getApplicationIdentifier() == MPOSIdentifier.MPOSIdentifierFasspay.getCode() && !AppConfig.getConfig().isErrorLogDisabled()) {
            ErrorDAO errorDAO = new ErrorDAO();
            errorDAO.setCode(String.valueOf(status));
            errorDAO.setMessage(dialogMessage);
            try {
                CoreUtil.getInstance().addError(errorDAO);
                reportErrorLog(activity);
            } catch (ReaderException ignored) {
            }
        }


        try {

            // An event with the same code and message is recorded on each call, whether or not the
            // dialog is then shown.
            EventDAO eventDAO = new EventDAO();
            eventDAO.setCode(String.valueOf(status));
            eventDAO.setMessage(dialogMessage);
            CoreUtil.getInstance().addEvent(eventDAO);

        } catch (ReaderException ignored) {

        }

        // The dialog is shown only when sessionFilter is true, and during a third-party request
        // only for Confirm, Retry or Settings dialogs. In that case the return is forced true so
        // callers skip their own report.
        if (sessionFilter && (PaymentState.getInstance().getThirdPartyRequest() == null || (PaymentState.getInstance().getThirdPartyRequest() != null && (positiveButtonType == PositiveButtonType.PositiveButtonTypeConfirm || positiveButtonType == PositiveButtonType.PositiveButtonTypeRetry || positiveButtonType == PositiveButtonType.PositiveButtonTypeSettingsPermission)))) {
            if (PaymentState.getInstance().getThirdPartyRequest() != null) {
                attestationSuccess.set(true);
            }
            // show needs a live Activity window, so a non-Activity context or a finishing Activity
            // skips it; replaceDialog dismisses any earlier dialog.
            if (activity instanceof Activity && !((Activity) activity).isFinishing()) {
                replaceDialog(alertDialog.show());
            }
        }
        return attestationSuccess.get();
    }

}
