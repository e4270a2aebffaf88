/*
 * Iterates from first toward last by step and returns last itself as the final value; when step
 * points away from last, it is empty from the start.
 */
package app.ranges

internal class IntProgressionIterator(
    first: Int, val last: Int, val step: Int
) : IntIterator() {
    var remaining: Boolean = if (step > 0) first <= last else first >= last
    /**
     * On an empty progression, next starts at last, so the first nextInt call reaches the throw.
     */
    var next = if (remaining) first else last
    override fun hasNext() = remaining
    override fun nextInt(): Int {
        val next = next
        if (next == last) {
            if (!remaining) throw NoSuchElementException()
            remaining = false
        } else this.next = next + step
        return next
    }
}
