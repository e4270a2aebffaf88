package app.compat

import app.exception.SuppressingThrowableStrategy
import random.platform.CurrentThreadRandomSource
import random.source.RandomSource

/**
 * Chooses the default [RandomSource] by the Android API level. The level is read
 * reflectively, so the class also loads where `android.os.Build` is not available.
 */
open class ApiAwareFactory : SuppressingThrowableStrategy() {

    /**
     * Read once, on first access. Any reflection failure becomes null rather than an exception.
     */
    object SdkVersion {
        /**
         * [android.os.Build.VERSION.SDK_INT] read via reflection; null when it cannot
         * be read or is not positive.
         */
        @JvmField
        val SDK_INT: Int? = runCatching {
            // Nested classes are named with '$' in reflection, hence the escaped dollar sign.
            val cls = Class.forName("android.os.Build\$VERSION")
            val field = cls.getField("SDK_INT")
            val value = field.get(null)
            (value as? Int).takeIf { (it ?: 0) > 0 }
        }.getOrNull()
    }

    /**
     * True when the SDK level is unknown or at least [version].
     */
    private fun isSdkAtLeast(version: Int): Boolean {
        val sdkInt = SdkVersion.SDK_INT
        // An unknown level counts as new enough, so runtimes without android.os.Build get the
        // newer source.
        return sdkInt == null || sdkInt >= version
    }

    /**
     * From API 34 (or an unknown level) returns a [CurrentThreadRandomSource],
     * below that the superclass default.
     */
    override fun getRandomSource(): RandomSource = if (isSdkAtLeast(34)) { // Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        CurrentThreadRandomSource()
    } else {
        super.getRandomSource()
    }
}
