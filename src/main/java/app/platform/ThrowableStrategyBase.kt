package app.platform

import random.source.RandomSource
import random.source.ThreadLocalRandomSource

/**
 * What the platform offers where no newer level is known: no native suppressed exceptions, and a
 * [RandomSource] with one Random per thread. Subclasses take the native paths by API level.
 */
open class ThrowableStrategyBase {
    open fun suppress(cause: Throwable, exception: Throwable) {
    }

    open fun getRandomSource(): RandomSource = ThreadLocalRandomSource()
}
