// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.utility;

import com.mastercard.terminalsdk.emv.Tag;

import java.nio.charset.StandardCharsets;

/** Byte, hex, BCD and ASCII conversions. */
public final class ByteUtility {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteUtility() {
    }

    public static String byteArrayToHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data) {
            text.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return text.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String text = hex.replace(" ", "");
        if (text.length() % 2 != 0) {
            text = "0" + text;
        }
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }

    /** Packs the decimal digits of value two to a byte, e.g. 1250 gives 12 50. */
    public static byte[] longToBcd(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("negative amount");
        }
        String digits = Long.toString(value);
        if (digits.length() % 2 != 0) {
            digits = "0" + digits;
        }
        return hexStringToByteArray(digits);
    }

    /**
     * Pads data to length bytes as its format pads: numeric (n) on the left with zeros, the others
     * on the right (cn with F, the rest with zeros). Longer data keeps its last (n) or first bytes.
     */
    public static byte[] padData(byte[] data, int length, Tag.Format format) {
        byte[] out = new byte[length];
        if (format == Tag.Format.n) {
            int copy = Math.min(length, data.length);
            System.arraycopy(data, data.length - copy, out, length - copy, copy);
        } else {
            if (format == Tag.Format.cn) {
                java.util.Arrays.fill(out, (byte) 0xFF);
            }
            System.arraycopy(data, 0, out, 0, Math.min(length, data.length));
        }
        return out;
    }

    public static String byteArrayToAsciiString(byte[] data) {
        return new String(data, StandardCharsets.US_ASCII);
    }

    public static byte[] asciiStringToByteArray(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
