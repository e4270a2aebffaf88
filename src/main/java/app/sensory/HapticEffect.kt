/*
 * Vibrates with a fixed pattern when enabled, using the flag that bind copies from SensoryConfig;
 * bind must run before open, since the flag starts false and open otherwise only runs the
 * callback. The callback runs right after vibration is requested, not when it ends.
 */
package app.sensory

import android.content.Context
import android.os.Vibrator

class HapticEffect : ContextAction {

    var hapticEnabled: Boolean = false

    override fun bind(config: SensoryConfig) {
        hapticEnabled = config.hapticEnabled
    }

    override fun open(context: Context, callback: (() -> Unit)?) {
        if (!hapticEnabled) {
            callback?.invoke()
            return
        }

        // If no Vibrator is returned, vibration is skipped but the callback still runs.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        val timings = longArrayOf(0, 102, 48, 114, 179, 84, 60, 90)
        // Plays the pattern once (-1 = no repeat)
        vibrator?.vibrate(timings, -1)
        callback?.invoke()
    }

    override fun close() {
    }
}
