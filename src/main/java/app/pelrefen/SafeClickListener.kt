package app.pelrefen

import android.os.SystemClock
import android.view.View

/**
 * A {@link android.view.View.OnClickListener} that calls another delegate click
 * listener a maximum of once per given interval.
 *
 * @param onSafeClick  Your delegate click listener.
 */
class SafeClickListener(
    var intervalMillis: Int = 1000,
    private val onSafeClick:(View) -> Unit
) : View.OnClickListener {
    private var lastClickTime: Long = 0
    override fun onClick(view: View) {
        // Clicks within the interval since the last accepted click are dropped. elapsedRealtime is
        // monotonic, so changes to the wall clock have no effect.
        if (SystemClock.elapsedRealtime() - lastClickTime < intervalMillis) return
        lastClickTime = SystemClock.elapsedRealtime()
        onSafeClick(view)
    }
}
