package util

/**
 * String comparison that accepts null on either side: two nulls are equal, a null and a text are not.
 */
object StringUtils {

    @JvmStatic
    fun isEqual(first: String?, second: String?, ignoreCase: Boolean): Boolean {
        return first.equals(second, ignoreCase)
    }
}
