/*
 * Adapts a Random supplied by a subclass into a RandomSource, fetching it again on every nextInt
 * call.
 */
package random.source

import java.util.Random

internal abstract class AbstractRandomSource() : RandomSource() {

    abstract fun getRandom(): Random

    override fun nextInt(): Int = getRandom().nextInt()
}
