/*
 * Stateless string helpers: email and digit checks, length and leading-zero rules, masking,
 * US-style number formatting, leading-zero adjustment and reading a stream into a string. The
 * string checks dereference their argument directly, so a null string throws NullPointerException.
 * Only isNullOrEmpty and formatNumberString test for null.
 */
package app.util;

import app.codec.ByteArrays;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class TextFormat {

    public static final boolean isValidEmail(String email) {
        int atIndex = 0;
        int lastDotIndex = 0;
        int countAt = 0;
        boolean lastDot = false;

        for (int i = 0; i < email.length(); i++) {
            char c = email.charAt(i);

            if (c == '.') {
                // A dot directly after the @ sets lastDot, which makes the address invalid.
                if (i > 0 && email.charAt(i - 1) == '@') {
                    lastDot = true;
                    lastDotIndex = i;
                } else {
                    lastDotIndex = i;
                }
            }

            if (c == '@') {
                countAt++;
                atIndex = i;
            }
        }

        // An empty string throws StringIndexOutOfBoundsException here, because charAt(-1) is
        // reached before any check.
        if (email.charAt(email.length() - 1) == '.') {
            lastDot = true;
        }

        boolean valid = true;

        // Both a missing @ and an @ at position 0 leave atIndex at 0, so both fail.
        valid &= atIndex > 0;
        valid &= lastDotIndex > 0;
        valid &= countAt <= 1;
        valid &= !lastDot;

        valid &= email.matches("^[_A-Za-z0-9-\\+']+(\\.[_A-Za-z0-9-\\+']+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*(\\.[A-Za-z]{2,})$");

        valid &= lastDotIndex > atIndex;

        return valid;
    }

    public static final boolean isAllDigits(String vals) {
        // Starts true, so an empty string counts as all digits. Character.isDigit also accepts
        // non-ASCII Unicode digits.
        boolean digits = true;

        for (int i = 0; i < vals.length(); i++) {
            if (!Character.isDigit(vals.charAt(i))) {
                digits = false;
                break;
            } else {
                digits = true;
            }
        }
        return digits;
    }

    public static final boolean isPhoneNumber(String phone) {
        // Accepts 10 or 11 characters beginning with 0. For example, "0123456789" passes and
        // "1234567890" fails. The characters themselves are not checked for digits.
        return matchesLengthAndLeadingZero(phone, 10, 11, true);
    }

    public static final boolean hasLengthBetween(String vals, int min, int max) {
        return vals.length() >= min && vals.length() <= max;
    }

    // Length must be within [min, max]; the value must start with "0" exactly when zeroIsTrue is set.
    public static final boolean matchesLengthAndLeadingZero(String vals, int min, int max, boolean zeroIsTrue) {
        return vals.length() >= min && vals.length() <= max &&
                (!zeroIsTrue || vals.startsWith("0")) &&
                (zeroIsTrue || !vals.startsWith("0"));
    }

    // Keeps the first startPos and last endPos characters and replaces the rest with maskCharacter.
    public static final String maskMiddle(String value, int startPos, int endPos, char maskCharacter) {
        if (value.length() > (startPos + endPos)) {
            StringBuilder stringBuilder = new StringBuilder(value.substring(0, startPos));

            // Pads until exactly endPos characters remain to be filled. For example, "12345678"
            // with 2, 2 and '*' gives "12****78".
            while ((stringBuilder.length() + endPos) < value.length()) {
                stringBuilder.append(maskCharacter);
            }

            stringBuilder.append(value.substring(value.length() - endPos));

            return stringBuilder.toString();
        }
        // A value no longer than startPos + endPos is returned unmasked.
        return value;
    }

    public static final String formatNumber(double value) {
        return formatNumber(value, true);
    }

    public static final String formatNumber(double value, boolean decimal) {
        String pattern = decimal ? "#,##0.00" : "#,##0";
        // Locale.US symbols fix the comma as the grouping separator and the period as the decimal
        // point, whatever the default locale. For example, 1234.5 gives "1,234.50", and 1234.56
        // without decimals gives "1,235".
        return new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US)).format(value);
    }

    public static final String formatNumberString(String value, boolean decimal) {
        // Commas are removed before parsing, so "1,234.5" is accepted. A null or empty value
        // becomes 0, and non-numeric text throws NumberFormatException.
        return formatNumber((value == null || value.length() == 0) ? Double.valueOf("0") : Double.valueOf(value.replace(",", "")), decimal);
    }

    public static final String adjustLeadingZero(String value, boolean strip, boolean add) {
        if (value.length() > 0) {
            // strip takes priority over add. Only one zero is removed or added, so "007" stripped
            // becomes "07". An empty string returns null.
            if (strip) {
                if (value.substring(0, 1).equalsIgnoreCase("0")) {
                    value = value.substring(1);
                }
            } else if (add) {
                if (!value.substring(0, 1).equalsIgnoreCase("0")) {
                    value = String.format("0%s", value);
                }
            }
        } else {
            value = null;
        }

        return value;
    }

    public static final String readStreamAsString(InputStream in) throws IOException {
        byte[] b = ByteArrays.readAll(in);
        // Decodes the bytes with the platform default charset.
        return new String(b);
    }

    public static final boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
