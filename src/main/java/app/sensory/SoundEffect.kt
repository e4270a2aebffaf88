/*
 * Plays a bundled sound when the flag copied by bind is set, starting playback 220 ms after open
 * on the main looper. The callback runs only after playback completes and the player is released;
 * when disabled, it runs at once.
 */
package app.sensory

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.baiduri.tap2pay.R

class SoundEffect : ContextAction {

    var soundEnabled: Boolean = false

    override fun bind(config: SensoryConfig) {
        soundEnabled = config.soundEnabled
    }

    override fun open(context: Context, callback: (() -> Unit)?) {
        if (!soundEnabled) {
            callback?.invoke()
            return
        }

        val player: MediaPlayer = MediaPlayer.create(context, R.raw.visa_sound)
        // A new player is created on each open, so releasing it here frees each one after it
        // finishes.
        player.setOnCompletionListener { mp ->
            releasePlayer(mp)
            callback?.invoke()
        }

        Handler(Looper.getMainLooper()).postDelayed(
            { startPlayer(player) }, 220
        )
    }

    override fun close() {
    }

    companion object {
        private fun releasePlayer(mp: MediaPlayer) {
            mp.reset()
            mp.release()
        }

        private fun startPlayer(mediaPlayer: MediaPlayer) {
            mediaPlayer.start()
        }
    }

}
