/*
 * Static facade in which each method forwards its arguments unchanged to the matching TextFormat
 * method and returns its result. It adds no checks or state of its own, so null handling, ranges
 * and formats are all decided by TextFormat.
 */
package app.codec;

import app.util.TextFormat;

import java.io.IOException;
import java.io.InputStream;

public final class TextUtil {
    public static final boolean isValidEmail(final String s) {
        return TextFormat.isValidEmail(s);
    }

    public static final boolean isAllDigits(final String s) {
        return TextFormat.isAllDigits(s);
    }

    public static final boolean isPhoneNumber(final String s) {
        return TextFormat.isPhoneNumber(s);
    }

    public static final boolean hasLengthBetween(final String s, final int n, final int n2) {
        return TextFormat.hasLengthBetween(s, n, n2);
    }

    public static final boolean matchesLengthAndLeadingZero(final String s, final int n, final int n2, final boolean b) {
        return TextFormat.matchesLengthAndLeadingZero(s, n, n2, b);
    }

    public static final String maskMiddle(final String s, final int n, final int n2, final char c) {
        return TextFormat.maskMiddle(s, n, n2, c);
    }

    public static final String formatNumber(final double n) {
        return TextFormat.formatNumber(n);
    }

    /**
     * Calls the two-argument TextFormat.formatNumber overload, not a method named after this one.
     */
    public static final String formatDoubleWithFlag(final double n, final boolean b) {
        return TextFormat.formatNumber(n, b);
    }

    public static final String formatNumberString(final String s, final boolean b) {
        return TextFormat.formatNumberString(s, b);
    }

    public static final String adjustLeadingZero(final String s, final boolean b, final boolean b2) {
        return TextFormat.adjustLeadingZero(s, b, b2);
    }

    /**
     * Any IOException from TextFormat passes straight through to the caller.
     */
    public static final String readStreamAsString(final InputStream inputStream) throws IOException {
        return TextFormat.readStreamAsString(inputStream);
    }

    public static final boolean isNullOrEmpty(final String s) {
        return TextFormat.isNullOrEmpty(s);
    }
}
