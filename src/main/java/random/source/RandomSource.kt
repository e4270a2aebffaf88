package random.source

import java.io.Serializable
import provider.RandomProvider

abstract class RandomSource() {
    abstract fun nextInt(): Int

    // Shared instance that delegates every call to the platform-provided implementation.
    companion object Default : RandomSource(), Serializable {
        /**
         * Resolved once, when the companion is initialized, and never replaced afterwards.
         */
        private val implementation: RandomSource = RandomProvider.RandomProviderHolder.provider()

        override fun nextInt(): Int = implementation.nextInt()
    }
}
