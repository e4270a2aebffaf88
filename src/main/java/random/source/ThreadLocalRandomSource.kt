/*
 * Gives each thread its own java.util.Random, created on that thread's first getRandom call and
 * reused on later calls.
 */
package random.source

import java.util.Random

internal class ThreadLocalRandomSource() : AbstractRandomSource() {
    internal class RandomStorage() : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    private val implStorage: ThreadLocalRandomSource.RandomStorage = RandomStorage()
    override fun getRandom(): Random = this.implStorage.get()
}
