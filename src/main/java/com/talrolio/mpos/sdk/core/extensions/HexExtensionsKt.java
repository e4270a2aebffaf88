/*
 * Static conversions between hex text, bytes, bit arrays and numbers. Parsing looks characters up
 * in the uppercase HEX_CHARS table case-sensitively, so lowercase digits are not recognised.
 * Numbers are packed two ways: toNumByteArray stores decimal digits as BCD, two per byte, while
 * the toHexByteArray overloads store binary big-endian bytes, one of them with a length prefix.
 * The double and BigDecimal toByteArray overloads scale by a power of ten and hand the result to
 * the BCD packer, and toByteInfo parses through hexToByteArray.
 */
package com.talrolio.mpos.sdk.core.extensions;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import com.talrolio.mpos.sdk.core.data.ByteInfo;


import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class HexExtensionsKt {
    private static final int BYTE_BITS_LENGTH = 8;
    private static final int HEX_BYTE_LENGTH = 2;
    private static final String HEX_CHARS = "0123456789ABCDEF";
    private static final int HEX_DIGIT = 15;
    private static final int HEX_DIGIT_BIT_SIZE = 4;
    private static final int HEX_MAX = 255;
    private static final int HEX_MAX_DIV_2 = 128;
    private static final int NUM_RADIX = 10;
    private static final double NUM_RADIX_D = 10.0d;
    private static final int ONE_BIT = 1;
    private static final int ONE_DIGIT = 1;
    private static final char ZERO_CHAR = '0';

    @NotNull
    public static final byte[] hexToByteArray(@NotNull String str) {
        // Trimming happens first, so surrounding whitespace is accepted, and a blank string
        // returns an empty array.
        str = StringsKt.trim((CharSequence) str).toString();
        int i = 0;
        if (StringsKt.isBlank(str)) {
            return new byte[0];
        }
        // Two characters make one byte; an odd length drops the last character, so "ABC" parses
        // only "AB".
        byte[] bytes = new byte[(str.length() >>> 1)];
        int i2 = 0;
        int i3 = 0;
        while (i < bytes.length) {
            int high = StringsKt.indexOf(HEX_CHARS, str.charAt(i2), 0, false);
            int low = StringsKt.indexOf(HEX_CHARS, str.charAt(i2 + 1), 0, false);
            // The lookup is case-sensitive against uppercase digits, so lowercase or non-hex
            // characters throw IllegalArgumentException.
            if (high < 0 || low < 0) {
                StringBuilder stringBuilder = new StringBuilder("String is not a hexadecimal: \"");
                stringBuilder.append(str);
                stringBuilder.append("\"}");
                throw new IllegalArgumentException(stringBuilder.toString());
            }
            // For "1F" the high nibble is 1 and the low nibble is 15, giving 0x1F.
            bytes[i3] = (byte) ((high << 4) | low);
            i2 += 2;
            i3++;
            i++;
        }
        return bytes;
    }

    // Least significant bit first
    @NotNull
    public static final boolean[] toBooleanArray(byte b) {
        int i = b;
        boolean[] bits = new boolean[8];
        for (int i2 = 0; i2 < 8; i2++) {
            // Only the low 8 bits are read, so sign extension of negative bytes does not matter;
            // 0x05 gives true, false, true, then false.
            bits[i2] = (i & 1) != 0;
            i >>>= 1;
        }
        return bits;
    }

    @NotNull
    public static final byte[] toByteArray(double d, int i, int i2) {
        // Scales by 10^i2, floors, and packs as BCD into i bytes: 12.34 with i=6 and i2=2 gives
        // 1234, which becomes 00 00 00 00 12 34.
        return toNumByteArray((long) Math.floor(BigDecimal.valueOf(d).multiply(BigDecimal.valueOf(Math.pow(NUM_RADIX_D, (double) i2))).doubleValue()), i);
    }

    @NotNull
    public static final List<ByteInfo> toByteInfo(@NotNull String str) {
        byte[] hexToByteArray = hexToByteArray(str);
        List arrayList = new ArrayList(hexToByteArray.length);
        for (byte b : hexToByteArray) {
            arrayList.add(new ByteInfo(b));
        }
        return (List) arrayList;
    }

    // Big-endian bytes of the value, right-aligned in an array of the given length
    @NotNull
    public static final byte[] toHexByteArray(int i, int i2) {
        int i3 = i2;
        byte[] bytes = new byte[i3];
        while (true) {
            i2--;
            if (i <= 0 || i2 < 0) {
                return bytes;
            }
            // 0x1234 in length 3 gives 00 12 34; bytes above the length are dropped, and zero or
            // negative values leave all zeros.
            bytes[i2] = (byte) (i & 255);
            i >>>= 8;
        }
    }

    @NotNull
    public static final CharSequence toHexChars(byte b) {
        int unsignedInt = toUnsignedInt(b);
        // Masking to unsigned keeps negative bytes correct: -1 becomes 255 and prints "FF".
        return new StringBuilder(2).append(HEX_CHARS.charAt(unsignedInt >>> 4)).append(HEX_CHARS.charAt(unsignedInt & 15));
    }

    @NotNull
    public static final String toHexString(byte b) {
        return toHexChars(b).toString();
    }

    public static final int toInt(@NotNull boolean[] bits) {
        int i = 0;
        for (int x = ArraysKt.getLastIndex(bits); x >= 0; x--) {
            // The last element is the most significant bit, reversing toBooleanArray: true, false,
            // true gives 5.
            i = (i << 1) | (bits[x] ? 1 : 0);
        }
        return i;
    }

    @NotNull
    public static final byte[] toNumByteArray(int i, int i2) {
        return toNumByteArray((long) i, i2);
    }

    public static final int toUnsignedInt(byte b) {
        return b & 255;
    }

    @NotNull
    public static final byte[] toByteArray(@NotNull BigDecimal bigDecimal, int i, int i2) {
        // Works like the double overload, but longValue drops the fraction instead of flooring
        // through a double.
        return toNumByteArray(bigDecimal.multiply(BigDecimal.valueOf(Math.pow(NUM_RADIX_D, (double) i2))).longValue(), i);
    }

    @NotNull
    public static final String toHexString(int i) {
        StringBuilder stringBuilder = new StringBuilder();
        do {
            stringBuilder.append(HEX_CHARS.charAt(i & 15));
            // The unsigned shift lets negative values end too: -1 yields "FFFFFFFF".
            i >>>= 4;
        } while (i > 0);
        // Pad to a whole number of bytes
        if (stringBuilder.length() % 2 != 0) {
            // Digits are collected low first, so the padding '0' becomes a leading zero after
            // reversing: 0xABC gives "0ABC", and 0 gives "00".
            stringBuilder.append('0');
        }
        stringBuilder.reverse();
        String hex = stringBuilder.toString();
        return hex;
    }

    // Packs the decimal digits as BCD, two digits per byte, right-aligned
    @NotNull
    public static final byte[] toNumByteArray(long j, int i) {
        int i2 = i;
        byte[] bytes = new byte[i2];
        while (true) {
            i--;
            if (j <= 0 || i < 0) {
                return bytes;
            }
            long j2 = 10;
            long j3 = j % j2;
            j /= j2;
            long j4 = j % j2;
            j /= j2;
            // Each pass takes two decimal digits, with the lower one in the low nibble: 1234 in 3
            // bytes gives 00 12 34. Extra high digits are dropped, and zero or negative values
            // leave all zeros.
            bytes[i] = (byte) ((int) ((j4 << 4) | j3));
        }
    }

    // Single byte below 128, otherwise a 0x80-flagged count byte followed by the big-endian value bytes
    @NotNull
    public static final byte[] toHexByteArray(int i) {
        if (i < HEX_MAX_DIV_2) {
            byte[] bytes = new byte[1];
            for (int i2 = 0; i2 <= 0; i2++) {
                bytes[0] = (byte) i;
            }
            return bytes;
        }
        byte[] buffer = new byte[4];
        int i3 = 0;
        // Collects the value's bytes least significant first into buffer, counting them in i3.
        while (i > 0) {
            buffer[i3] = (byte) (i & 255);
            i >>>= 8;
            i3++;
        }
        byte[] result = new byte[(i3 + 1)];
        int length = result.length;
        for (int i4 = 0; i4 < length; i4++) {
            // Reverses the collected bytes into positions 1..i3; position 0 is overwritten on the
            // next line.
            result[i4] = buffer[i3 - i4];
        }
        // The prefix byte is 0x80 plus the byte count: 300 (0x012C) gives 82 01 2C.
        result[0] = (byte) (i3 | HEX_MAX_DIV_2);
        return result;
    }

    @NotNull
    public static final byte[] toNumByteArray(@NotNull String str) {
        char[] chars = str.toCharArray();
        Collection arrayList = new ArrayList(chars.length);
        for (char c : chars) {
            // Stores one unpacked value per character; a character outside the uppercase table
            // gives -1, stored as 0xFF. "12A" gives 01 02 0A.
            arrayList.add(Byte.valueOf((byte) StringsKt.indexOf(HEX_CHARS, c, 0, false)));
        }
        return CollectionsKt.toByteArray(arrayList);
    }
}
