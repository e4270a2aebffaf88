package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import error.ErrorType
import error.ReaderException

/**
 * Whether the device can reach the backend now: an active network that offers the internet.
 * The launcher goes no further while there is none, and a third-party request is answered with
 * the connection error instead of being attested.
 */
object ConnectivityChecker {

    /** The application context, kept from the launcher's first check. */
    private var appContext: Context? = null

    /**
     * With no network the merchant is told so on the given screen.
     */
    fun isReachable(context: Context): Boolean {
        appContext = context.applicationContext
        if (isConnected(context)) {
            return true
        }
        AlertDialogManager.show3(
            context, null, AlertDialogType.AlertDialogTypeNoAction, 0,
            context.getString(R.string.app_name),
            context.getString(R.string.SERVICE_ERROR_NETWORK_NOT_AVAILABLE_MSG),
            context.getString(R.string.ALERT_BTN_OK), null
        )
        return false
    }

    /**
     * Null while the device is connected; otherwise the error a service call would end with.
     * Before the first isReachable there is no context to ask, and no error is known.
     */
    fun getConnectionError(): ReaderException? {
        val context = appContext ?: return null
        if (isConnected(context)) {
            return null
        }
        return ReaderException(
            "SSMobileServiceEngine", ErrorType.SSErrorTypeApplication, "9996", null,
            context.getString(R.string.SERVICE_ERROR_NETWORK_NOT_AVAILABLE_MSG), null, null
        )
    }

    private fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
