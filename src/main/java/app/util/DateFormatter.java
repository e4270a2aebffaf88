/*
 * Formats an epoch-millisecond timestamp with a SimpleDateFormat pattern. The shorter overloads
 * supply the JVM default locale, then the default time zone, and delegate to the four-argument
 * version.
 */
package app.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatter {

    public static final String formatDate(long datePresentation, String formatPattern) {
        return formatDate(datePresentation, formatPattern, Locale.getDefault());
    }

    public static final String formatDate(long datePresentation, String formatPattern, Locale locale) {
        return formatDate(datePresentation, formatPattern, locale, TimeZone.getDefault());
    }

    public static final String formatDate(long datePresentation, String formatPattern, Locale locale, TimeZone timeZone) {
        // A new formatter is built on each call, so no formatter instance is shared between calls.
        DateFormat dateFormat = new SimpleDateFormat(formatPattern, locale);
        Date date = new Date(datePresentation);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }

}
