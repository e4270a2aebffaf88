/*
 * Forwards formatting of a long with a pattern string to DateFormatter.
 */
package app.codec;

import app.util.DateFormatter;

public final class LongStringUtil {
    public static final String formatDate(final long n, final String s) {
        return DateFormatter.formatDate(n, s);
    }
}
