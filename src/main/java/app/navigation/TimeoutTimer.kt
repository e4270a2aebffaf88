package app.navigation

import android.os.CountDownTimer

/**
 * Counts down a third-party request's timeout, given in seconds. When it runs out the registered
 * ThirdPartyIntegrationManager.Listener is told, which reports the timeout to the caller; cancel()
 * (ThirdPartyIntegrationManager.cancelTimer) stops it first.
 */
class TimeoutTimer(timeoutSeconds: Long) : CountDownTimer(timeoutSeconds * 1000L, 1000L) {

    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        ThirdPartyIntegrationManager.listener?.onCompleted()
    }
}
