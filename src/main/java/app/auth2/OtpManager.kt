/*
 * Requests and validates one-time passwords through the service layer. requestOtp sends an empty
 * OTPDAO, and validateOtp sends the code taken from the given OTPVO. Both methods store the
 * context first. On failure, they convert the error with the inherited handleError, keep it in
 * lastError and pass it to dispatchError. On success, they dispatch a new empty OTPVO and use
 * nothing from the response.
 */
package app.auth2

import android.content.Context
import app.service.ServiceCallback
import app.service.ServiceInvoker
import error.ErrorType
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileMPOSCore.service.dao.OTPDAO
import my.com.elnefen.mpos.model.vo.OTPVO
import org.junit.Assert

class OtpManager : ServiceErrorHandler() {

    init {
        // A direct construction after the singleton exists fails this assertion.
        Assert.assertTrue("Duplication of singleton instance", sharedInstance == null)
    }

    companion object {
        private var sharedInstance: OtpManager? = null

        val instance: OtpManager
            get() {
                if (sharedInstance == null) {
                    sharedInstance = OtpManager()
                }
                return sharedInstance!!
            }
    }

    fun requestOtp(context: Context, listener: ServiceListener) {
        this.context = context
        ServiceInvoker.invoke(
            context,
            ServiceType.ServiceTypeRequestOTP,
            OTPDAO(),
            object : ServiceCallback {
                override fun onError(type: ServiceType?, error: ReaderException?) {
                    // Both arguments are forced non-null here, so a null type or error throws
                    // before anything is dispatched.
                    this@OtpManager.lastError = this@OtpManager.handleError(type!!, error!!)
                    if (lastError?.errorType === ErrorType.SSErrorTypeUnknown) {
                    }
                    this@OtpManager.dispatchError(type, lastError!!, listener)
                }

                override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                    // The response object is ignored, so listeners learn only that the request
                    // succeeded.
                    this@OtpManager.dispatchResult(serviceType, OTPVO(), listener)
                }
            },
        )

    }

    fun validateOtp(
        context: Context,
        otpVO: OTPVO,
        listener: ServiceListener,
    ) {
        this.context = context
        var otpDAO = OTPDAO()
        // otp is the only value copied from the VO into the request.
        otpDAO.otp = otpVO.otp
        ServiceInvoker.invoke(
            context,
            ServiceType.ServiceTypeValidateOTP,
            otpDAO,
            object : ServiceCallback {
                override fun onError(type: ServiceType?, error: ReaderException?) {
                    this@OtpManager.lastError = this@OtpManager.handleError(type!!, error!!)
                    if (lastError?.errorType === ErrorType.SSErrorTypeUnknown) {
                    }
                    this@OtpManager.dispatchError(type, lastError!!, listener)
                }

                override fun onSuccess(serviceType: ServiceType, responseObject: Any) {
                    // As in requestOtp, nothing from the validation reply is passed on.
                    this@OtpManager.dispatchResult(serviceType, OTPVO(), listener)
                }
            },
        )
    }
}
