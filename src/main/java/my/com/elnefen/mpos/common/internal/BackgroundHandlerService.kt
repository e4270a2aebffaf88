package my.com.elnefen.mpos.common.internal

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.setup.FocusChangedAction
import my.com.elnefen.mpos.SSMPOSApp

/**
 * Tells the screens when the app goes to the background and when it comes back. Every
 * AppBaseActivity binds to this service in onStart and unbinds in onStop; the next screen binds
 * before the previous one unbinds, so the service loses its last client only when no screen of
 * the app is visible any more. That is sent as a focus change (focus lost), and the next bind as
 * focus gained. The broadcast stays inside the app and its receivers are registered with
 * ACCESS_NETWORK_STATE as the sender's permission (AppBaseActivity.registerFocusReceiver).
 */
class BackgroundHandlerService : Service() {

    companion object {
        private const val activityHasFocus: String = "Background_Handler_Extra_Has_Focus_Intent"

        /**
         * Kept across instances: the service is destroyed when its last client unbinds and
         * created again by the next bind.
         */
        private var inBackground = false
    }

    private val binder = LocalBinder()
    inner class LocalBinder: Binder() { }

    override fun onBind(intent: Intent): IBinder {
        if (inBackground) {
            inBackground = false
            sendFocusChanged(true)
        }
        return binder
    }

    override fun onRebind(intent: Intent) {
        super.onRebind(intent)
        if (inBackground) {
            inBackground = false
            sendFocusChanged(true)
        }
    }

    /**
     * The last screen has unbound: the app is no longer in front. The notification receiver reads
     * the in-foreground flag, which each screen sets again in onResume.
     */
    override fun onUnbind(intent: Intent): Boolean {
        inBackground = true
        SSMPOSApp.updateInForeground(false)
        sendFocusChanged(false)
        return true
    }

    private fun sendFocusChanged(hasFocus: Boolean) {
        val intent = Intent(FocusChangedAction.focusChangedAction)
        intent.setPackage(packageName)
        intent.putExtra(activityHasFocus, hasFocus)
        sendBroadcast(intent, "android.permission.ACCESS_NETWORK_STATE")
    }
}
