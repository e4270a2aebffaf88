/*
 * Downloads the JS core resource through the shared ResourceCallback loader. download records the
 * context and asks the loader to load this resource. When fetchResource is called with a
 * ResourceCallback, it invokes the GetResource service with a JsCoreCallback, which passes the
 * decoded result back to that callback.
 */
package app.auth2

import android.content.Context
import app.resource.JsCoreResource
import app.resource.ResourceCallback
import app.service.ServiceInvoker
import com.baiduri.tap2pay.R
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO

class JsCoreManager : ServiceErrorHandler(), JsCoreResource {

    companion object {
        private var sharedInstance: JsCoreManager? = null

        val instance: JsCoreManager
            get() {
                synchronized(JsCoreManager::class.java) {
                    if (sharedInstance == null) {
                        sharedInstance = JsCoreManager()
                    }
                    return sharedInstance!!
                }
            }
    }

    fun download(context: Context) {
        this.context = context
        ResourceCallback.instance.loadResource(context, this)
    }

    override fun getResourceId(): Int {
        return R.raw.jscorenative
    }

    override fun fetchResource(resourceCallback: ResourceCallback?) {
        ServiceInvoker.invoke(
            context!!,
            ServiceType.ServiceTypeGetResource,
            ServiceDAO(),
            JsCoreCallback(resourceCallback, this)
        )
    }
}
