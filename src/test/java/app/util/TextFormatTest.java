/*
 * Checks TextFormat's number formatting, its adding and stripping of a leading zero, and its
 * e-mail, phone and length checks. It also checks middle masking, TextUtil.isNullOrEmpty and
 * DateFormatter in a fixed zone.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

import app.codec.TextUtil;

public class TextFormatTest {
    @Test
    public void amountsAreFormattedWithGroupingAndTwoDecimals() {
        assertEquals("1,234.50", TextFormat.formatNumber(1234.5));
        // With false the decimals go, and 1234.6 rounds up to 1,235.
        assertEquals("1,235", TextFormat.formatNumber(1234.6, false));
        // Grouped input is parsed back and padded to two decimals.
        assertEquals("1,234.50", TextFormat.formatNumberString("1,234.5", true));
        // Empty input reads as zero.
        assertEquals("0.00", TextFormat.formatNumberString("", true));
    }

    @Test
    public void leadingZeroIsStrippedOrAdded() {
        // With the second flag true a leading zero is stripped; with false, as on the next line,
        // one is added.
        assertEquals("123", TextFormat.adjustLeadingZero("0123", true, true));
        assertEquals("0123", TextFormat.adjustLeadingZero("123", false, true));
        assertNull(TextFormat.adjustLeadingZero("", true, false));
    }

    @Test
    public void textValidation() {
        assertTrue(TextFormat.isValidEmail("a.b@shop.com.my"));
        // A domain with no dot is refused.
        assertFalse(TextFormat.isValidEmail("a@b"));
        assertFalse(TextFormat.isValidEmail("a@@shop.com"));
        assertFalse(TextFormat.isValidEmail("a@.shop.com"));
        assertTrue(TextFormat.isPhoneNumber("0123456789"));
        // Twelve digits is too long for a phone number.
        assertFalse(TextFormat.isPhoneNumber("123456789012"));
        assertFalse(TextFormat.matchesLengthAndLeadingZero("0123", 1, 5, false));
        // Keeps the first 2 and last 2 of 10 characters and masks the 6 between.
        assertEquals("12******90", TextFormat.maskMiddle("1234567890", 2, 2, '*'));
        // isNullOrEmpty is true for null or empty text
        assertTrue(TextUtil.isNullOrEmpty(null));
        assertTrue(TextUtil.isNullOrEmpty(""));
        // Whitespace alone counts as not empty.
        assertFalse(TextUtil.isNullOrEmpty(" "));
    }

    @Test
    public void datesAreFormattedInTheGivenZone() {
        // Epoch 0 is midnight UTC, which reads as 08:00 eight hours ahead.
        assertEquals("1970-01-01 08:00",
                DateFormatter.formatDate(0L, "yyyy-MM-dd HH:mm", Locale.US, TimeZone.getTimeZone("GMT+8")));
    }
}
