/*
 * Maps an app-level service type to a CoreServiceType and starts it in the background through the
 * online CoreServiceTask, passing either the operation name from a CoreImageType or caller data.
 * The single instance is created lazily with double-checked locking.
 */
package app.payment2;

import android.content.Context;

import mpos.model.CoreImageType;
import mpos.model.CoreServiceType;

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType;

import org.junit.Assert;

import app.service.ServiceCallback;

/**
 * Singleton that starts core services in the background
 */
public class ServiceLauncher {
    public static volatile ServiceLauncher instance;

    public ServiceLauncher() {
        // assertTrue throws AssertionError if an instance already exists, so a second direct
        // construction fails; getInstance's locked recheck avoids that.
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }

    public static ServiceLauncher getInstance() {
        if (instance == null){
            synchronized(ServiceLauncher.class){
                if (instance == null) {
                    instance = new ServiceLauncher();
                }
            }
        }
        return instance;
    }

    public void startService(Context context, CoreImageType operationType, SSMobileCoreEnumType.ServiceType serviceType, ServiceCallback serviceCallback, boolean isLegacyFlow) {
        String operation = operationType.getValue();
        CoreServiceType coreService = CoreServiceType.fromServiceType(serviceType);
        CoreServiceTask.getOnlineInstance().startServiceInBackground(context, coreService, operation, isLegacyFlow, serviceCallback);
    }

    public void startServiceWithData(Context context, SSMobileCoreEnumType.ServiceType serviceType, Object data, ServiceCallback serviceCallback, boolean isLegacyFlow) {
        CoreServiceType coreService = CoreServiceType.fromServiceType(serviceType);
        CoreServiceTask.getOnlineInstance().startServiceInBackground(context, coreService, data, isLegacyFlow, serviceCallback);
    }
}
