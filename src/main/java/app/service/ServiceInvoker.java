package app.service;

import android.content.Context;

import java.util.function.Consumer;

import app.payment2.CoreServiceTask;
import app.payment2.EmvPaymentFlow;
import app.payment2.ServiceLauncher;
import mpos.model.CoreImageType;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType;
import my.com.elnefen.SSMobileMPOSCore.service.dao.AppTerminalDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.EppTierDAO;
import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.MCCSAccountDAO;

/**
 * Starts a service call with its request DAO on the core service task; the callback gets the
 * response DAO or the error. A background call does not wait for a running background call.
 */
public final class ServiceInvoker {
    private ServiceInvoker() {
    }

    public static void invoke(Context context, SSMobileCoreEnumType.ServiceType serviceType, Object request,
                              ServiceCallback callback) {
        invoke(context, serviceType, request, false, callback);
    }

    public static void invoke(Context context, SSMobileCoreEnumType.ServiceType serviceType, Object request,
                              boolean isBackground, ServiceCallback callback) {
        ServiceLauncher.getInstance().startServiceWithData(context, serviceType, request, callback, isBackground);
    }

    /** Fetches an image of the merchant's (its operation named by the image type). */
    public static void invoke(Context context, CoreImageType imageType, SSMobileCoreEnumType.ServiceType serviceType,
                              boolean isBackground, ServiceCallback callback) {
        ServiceLauncher.getInstance().startService(context, imageType, serviceType, callback, isBackground);
    }

    /**
     * Stops the card payment in progress, if any: its payment flow is reset (reader, timers and
     * transaction state), so its late callbacks are ignored.
     */
    public static void reset() {
        EmvPaymentFlow flow = CoreServiceTask.getOnlineInstance().getSessionListener();
        if (flow != null && EmvPaymentFlow.isInProgress(flow)) {
            flow.reset();
        }
    }

    /** The cardholder's choice of card application (its AID) for the payment in progress. */
    public static void selectAid(String selectedAid) {
        answer(flow -> flow.onStringResponse(selectedAid));
    }

    /** The cardholder verification method chosen for the payment in progress. */
    public static void selectCvmType(String selectedCvmType) {
        answer(flow -> flow.onCvmTypeSelected(selectedCvmType));
    }

    /** The account chosen for the payment in progress. */
    public static void selectAccount(MCCSAccountDAO selectedAccount) {
        answer(flow -> flow.onMccsAccount(selectedAccount));
    }

    /** The merchant application (terminal) chosen for the payment in progress. */
    public static void selectApplication(AppTerminalDAO selectedApplication) {
        answer(flow -> flow.onTerminalConfig(selectedApplication));
    }

    /** The merchant application with the instalment tier chosen for the payment in progress. */
    public static void selectApplicationAndTier(AppTerminalDAO selectedApplication, EppTierDAO selectedEppTier) {
        answer(flow -> flow.onTierConfig(selectedApplication, selectedEppTier));
    }

    /** The cardholder's yes/no answer (with its value) to the question of the payment in progress. */
    public static void submitVerification(Boolean flag, String value) {
        answer(flow -> flow.onBooleanMessage(flag, value));
    }

    /**
     * The answer goes to the running payment flow off the main thread (the flow sends it on to
     * the server), one answer at a time.
     */
    private static void answer(Consumer<EmvPaymentFlow> flowAnswer) {
        CoreServiceTask task = CoreServiceTask.getOnlineInstance();
        task.executor.execute(() -> {
            EmvPaymentFlow flow = task.getSessionListener();
            if (flow != null) {
                flowAnswer.accept(flow);
            }
        });
    }
}
