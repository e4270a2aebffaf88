/*
 * Closed Int range with step 1 in which every empty range equals every other; IntRange(5, 2)
 * equals EMPTY and hashes to -1.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ranges

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1),
    ClosedRange<Int> {
    override val start get() = first
    override val endInclusive get() = last
    override fun contains(value: Int) = first <= value && value <= last
    override fun isEmpty() = first > last
    override fun equals(other: Any?) =
        other is IntRange && (isEmpty() && other.isEmpty() ||
                start == other.start && endInclusive == other.endInclusive)

    /**
     * A non-empty range hashes from its bounds, e.g. 1..3 gives 31 * 1 + 3 = 34.
     */
    override fun hashCode() = if (isEmpty()) -1 else (31 * start + endInclusive)
    companion object { val EMPTY = IntRange(1, 0) }
    override fun toString() = "$first..$last"
}
