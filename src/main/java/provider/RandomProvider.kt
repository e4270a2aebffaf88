package provider

import app.compat.ApiAwareFactory
import random.source.RandomSource

class RandomProvider {
    /**
     * Holds the strategy chosen for this platform; [provider] asks it for the default [RandomSource].
     */
    object RandomProviderHolder {
        private val strategy = ApiAwareFactory()

        fun provider(): RandomSource = strategy.getRandomSource()
    }
}
