package app.service;

import android.content.Context;

import app.payment2.ServiceLauncher;
import mpos.model.CoreImageType;
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType;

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
}
