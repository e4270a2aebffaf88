/*
 * Receives the resource-download reply for JsCoreManager. A GetResource success is decoded to text
 * and handed, with the manager, to the ResourceCallback. A GetResource failure during a
 * third-party request reports a status to the third-party integration.
 */
package app.auth2

import app.attestation.CoreUtil
import app.codec.CodecConstants
import app.navigation.ThirdPartyIntegrationManager
import app.resource.ResourceCallback
import app.service.ServiceCallback
import com.baiduri.tap2pay.R
import error.ReaderException
import java.io.UnsupportedEncodingException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.mpos.SSMPOSApp

class JsCoreCallback(
    private val callback: ResourceCallback?,
    private val manager: JsCoreManager
) : ServiceCallback {

    override fun onError(serviceType: ServiceType?, error: ReaderException?) {
        // Failures of other service types, and failures outside a third-party request, are
        // ignored.
        if (SessionState.getInstance().thirdPartyRequest != null && serviceType == ServiceType.ServiceTypeGetResource) {
            ThirdPartyIntegrationManager.sendStatus(
                "9988",
                SSMPOSApp.getActiveContext().getString(R.string.ALERT_THIRD_PARTY_UNABLE_DOWNLOADJS_MSG)
            )
        }
    }

    override fun onSuccess(serviceType: ServiceType?, responseObject: Any?) {
        if (serviceType == ServiceType.ServiceTypeGetResource) {
            var strAtt = ""
            try {
                // The safe cast passes null to decodeBytes when the response is not a String.
                val bytes = CoreUtil.decodeBytes(responseObject as? String)
                // If this throws UnsupportedEncodingException, strAtt keeps its initial value and
                // the callback is still called with it.
                strAtt = String(bytes, CodecConstants.DEFAULT_CHARSET)
            } catch (e: UnsupportedEncodingException) {
            }

            if (callback != null) {
                callback.onResourceLoaded(
                    SSMPOSApp.getActiveContext(),
                    manager,
                    strAtt
                )
            }
        }
    }
}
