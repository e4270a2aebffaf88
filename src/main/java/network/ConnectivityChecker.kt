package network

import android.content.Context
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import error.ReaderException

/**
 * Whether the device can reach the backend now: a connected active network.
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
        if (util.ConnectivityChecker.checkConnectivity(context) == null) {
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
     * Null while the device is connected; otherwise the error a service call would end with
     * (-1009, offline).
     * Before the first isReachable there is no context to ask, and no error is known.
     */
    fun getConnectionError(): ReaderException? {
        val context = appContext ?: return null
        return util.ConnectivityChecker.checkConnectivity(context)
    }
}
