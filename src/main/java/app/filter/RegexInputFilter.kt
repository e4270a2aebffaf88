/*
 * Android input filters that drop an edit unless the inserted text fully matches a regex.
 * Subclasses fix the pattern, and two nested filters cover ASCII printable and alphanumeric input.
 */
package app.filter

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Pattern

abstract class RegexInputFilter : InputFilter {
    private val pattern: Pattern?

    constructor(pattern: String) : this(Pattern.compile(pattern))

    constructor(regex: Pattern?) {
        pattern = regex
        if (pattern == null) {
            throw IllegalArgumentException("$TAG regex pattern is null")
        }
    }

    /**
     * The whole source is tested, not only start..end. With AlphanumericFilter, "a1" gives null
     * and is kept, while "a-" becomes "". A deletion's empty source fails "+" but yields ""
     * anyway.
     */
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        return if (!pattern!!.matcher(source).matches()) {
            ""
        } else null
    }

    companion object {
        val TAG: String = RegexInputFilter::class.java.simpleName
    }

    class AsciiPrintableFilter : RegexInputFilter("^[A-Za-z0-9 \\!\\\"\\#\\$\\%\\&\\'\\(\\)\\*\\+\\,\\-\\.\\/\\:\\;\\<\\>\\=\\?\\@\\[\\]\\{\\}\\\\\\^\\_\\`\\~\\|]+$") {
        companion object
    }

    class AlphanumericFilter : RegexInputFilter("^[A-Za-z0-9]+$") {
        companion object
    }
}
