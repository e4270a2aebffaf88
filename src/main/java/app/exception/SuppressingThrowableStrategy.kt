package app.exception

import app.platform.ThrowableStrategyBase

/**
 * Adds suppressed exceptions natively when the Android SDK level is at least 19, or when not running on Android.
 */
open class SuppressingThrowableStrategy : ThrowableStrategyBase() {
    override fun suppress(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.suppress(cause, exception)
        }
    }

    private fun isSdkAtLeast(sdk: Int): Boolean {
        val v = BuildVersion.SDK_INT
        // A null level means the Android build class could not be read, so it is treated as "not
        // on Android" and the native path is used.
        return v == null || v >= sdk
    }

    private object BuildVersion {
        // Read reflectively so the check also works outside Android; null when unavailable or not positive.
        val SDK_INT: Int? = run {
            val raw = try {
                Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null)
            } catch (e: Throwable) {
                // Any failure, including the class being absent off Android, yields null.
                null
            }
            val v = raw as? Int
            v?.takeIf { it > 0 }
        }
    }
}
