/*
 * Supplies the calling thread's ThreadLocalRandom as the Random behind
 * AbstractRandomSource.nextInt.
 */
package random.platform

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import random.source.AbstractRandomSource

internal class CurrentThreadRandomSource() : AbstractRandomSource() {
    override fun getRandom(): Random = ThreadLocalRandom.current()
}
