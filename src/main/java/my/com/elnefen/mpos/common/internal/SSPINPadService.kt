/*
 * Bound service whose onBind hands every client the same empty LocalBinder instance, which exposes
 * no methods; onCreate adds nothing.
 */
package my.com.elnefen.mpos.common.internal

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class SSPINPadService : Service() {

    companion object {
    }

    private val binder = LocalBinder()
    inner class LocalBinder: Binder() { }

    override fun onCreate() {
        super.onCreate()

    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

}
