/*
 * Downloads an image through ServiceInvoker and keeps it as the shop logo in UserSession. A shared
 * instance from getInstance() starts the request. ImageFetchCallback compares the response's hash
 * with a known blank image, then either stores the decoded bitmap or clears the logo, and passes
 * the raw response on to the listener. Errors are first mapped by the inherited handleError into
 * lastError.
 */
package app.auth2

import android.content.Context
import app.config2.UserSession
import util.DisplayUtils
import crypto.CipherUtil
import error.ErrorType
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import mpos.model.CoreImageType
import app.service.ServiceCallback
import app.service.ServiceInvoker
import java.io.UnsupportedEncodingException

class ImageDownloader private constructor() : ServiceErrorHandler() {

    companion object {
        private var singleton: ImageDownloader? = null

        fun getInstance(): ImageDownloader = synchronized(ImageDownloader::class.java) {
                if (singleton == null) {
                    singleton = ImageDownloader()
                }
                singleton!!
            }
    }

    /**
     * Context and inProgress are kept on the shared instance, so a second fetch replaces the
     * first one's context.
     */
    fun fetchImage(context: Context, imageType: CoreImageType, listener: ServiceErrorHandler.ServiceListener) {
        this.context = context
        inProgress = true
        ServiceInvoker.invoke(this.context!!, imageType, ServiceType.ServiceTypeGetImage, true, ImageFetchCallback(listener, this))
    }

    private class ImageFetchCallback(private val delegate: ServiceErrorHandler.ServiceListener, private val handler: ImageDownloader) : ServiceCallback {

        override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
            // Results for any other service type are dropped, and the listener is not told.
            if (serviceType == ServiceType.ServiceTypeGetImage) {
                try {
                    val hash = CipherUtil.hash(responseObject as? String)
                    // Hash of the image the server sends when no logo is set
                    val blankImageHash = "cd85831c4279dc3720ab1f0d025c6724f2c2e76b27f8690be4d314fabce2383c"
                    // A match clears the logo, so the server's placeholder image is never shown as
                    // a shop logo.
                    if (blankImageHash != hash) {
                        UserSession.instance.shopLogo = DisplayUtils.decodeBitmap(responseObject as? String)
                    } else
                        UserSession.instance.shopLogo = null

                } catch (e: UnsupportedEncodingException) {
                }

                // Runs even when hashing or decoding threw UnsupportedEncodingException, because
                // that catch is empty; the listener then gets the response with the logo left
                // unchanged.
                delegate.onServiceResult(serviceType, responseObject)
            }

        }

        override fun onError(serviceType: ServiceType, error: ReaderException) {
            // lastError is stored on the shared instance, so a later error overwrites it.
            handler.lastError = handler.handleError(serviceType, error)
            if (handler.lastError?.errorType == ErrorType.SSErrorTypeUnknown) {
            }

            // The !! throws if handleError returned null.
            delegate.onServiceError(serviceType, handler.lastError!!)
        }

    }
}
