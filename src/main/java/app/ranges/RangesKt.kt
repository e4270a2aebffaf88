/*
 * Helpers for clamping, minimum and maximum, and building Int progressions; downTo and step both
 * delegate to IntProgression.fromClosedRange.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ranges

fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    return when {
        // Inverted bounds throw before the value is looked at, e.g. 5.coerceIn(3, 1).
        minimumValue > maximumValue -> throw IllegalArgumentException(
            "Cannot coerce value to an empty range: " +
                    "maximum $maximumValue is less than minimum $minimumValue.")
        this < minimumValue -> minimumValue
        this > maximumValue -> maximumValue
        else -> this
    }
}

fun maxOf(a: Long, b: Long) = if (a >= b) a else b
fun minOf(a: Long, b: Long) = if (a <= b) a else b
fun maxOf(a: Int,  b: Int):  Int  = if (a >= b) a else b
fun minOf(a: Int,  b: Int):  Int  = if (a <= b) a else b

fun Int.downTo(to: Int): IntProgression = IntProgression.fromClosedRange(this, to, -1)

fun IntProgression.step(step: Int): IntProgression {
    checkStepIsPositive(step > 0, step)
    // The new step keeps the receiver's direction: (10 downTo 1).step(3) builds a progression with
    // step -3.
    return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}

/**
 * The upper bound is excluded, so 1 until 4 gives 1..3.
 */
infix fun Int.until(to: Int): IntRange {
    // No value lies below Int.MIN_VALUE, so the range is empty
    return if (to <= Int.MIN_VALUE) IntRange.EMPTY else IntRange(this, to - 1)
}
