/*
 * Provides static conversions between byte arrays, hex strings, text and integers, plus an XOR
 * checksum over a byte array. Hex output is lowercase, except byteToHex, which is uppercase. Null
 * and empty input are handled differently by each method.
 */
package app.util.hex;

import java.nio.charset.StandardCharsets;

public final class HexUtils {

    /**
     * XORs every byte and formats the result as two lowercase hex digits, negative results
     * included. For example, {0x01, 0x02, 0x04} gives "07" and an empty array gives "00".
     */
    public static final String checksumHex(byte[] msg) {
        byte b = 0x00;
        for (int i = 0; i < msg.length; i++) {
            b ^= msg[i];
        }

        return String.format("%02x", b);
    }

    /**
     * Same fold as checksumHex, returned as the raw byte.
     */
    public static final byte checksum(byte[] msg) {
        byte b = 0x00;
        for (int i = 0; i < msg.length; i++) {
            b ^= msg[i];
        }

        return b;
    }



    /**
     * Strips spaces first, and an odd digit count gains a leading zero: "a bc" becomes "0abc" and
     * then {0x0a, (byte) 0xbc}. Null or empty input returns null, a string of only spaces returns
     * an empty array, and a non-hex pair makes parseInt throw NumberFormatException.
     */
    public static byte[] hexToBytes(String hs) {
        byte[] re = null;

        if (hs != null && hs.length() > 0) {
            String tmp = hs.replace(" ", "");

            if ((tmp.length() % 2) != 0) {
                // If the bs is not 0-Filled, we will generate bytes
                // representing odd-number string.
                tmp = "0" + tmp;
            }
            re = new byte[tmp.length() / 2];
            for (int i = 0; i < re.length; i++) {
                int beg = i * 2;
                String bs = tmp.substring(beg, beg + 2);
                int v = Integer.parseInt(bs, 16);
                re[i] = (byte) v;
            }
        }
        return re;
    }

    /**
     * Lowercase hex without separators: {0x0a, (byte) 0xff} gives "0aff". A null array gives null.
     */
    public static String bytesToHex(byte[] bs) {
        return (bs == null) ? null : (bs.length == 0) ? "" : new String(toHex(bs, 0, bs.length, false), StandardCharsets.US_ASCII);
    }



    /**
     * Writes count bytes from beg as lowercase hex pairs. With inSep each pair is followed by a
     * space, including the last, so {0x0a, (byte) 0xff} gives "0a ff ". Null or empty input
     * returns null, and a range past the end throws IndexOutOfBoundsException before any output.
     */
    public static byte[] toHex(byte[] bs, int beg, int count, boolean inSep) {
        StringBuilder sb = null;
        byte[] re = null;

        if (bs != null && bs.length > 0) {
            if (beg + count > bs.length) {
                throw new IndexOutOfBoundsException();
            }
            sb = new StringBuilder();

            for (int n = 0; n < count; n++) {
                int i = beg + n;

                sb.append(String.format("%02x", (bs[i])));
                if (inSep) {
                    sb.append(" ");
                }
            }
        }
        if (sb != null) {
            re = sb.toString().getBytes();
        }
        return re;
    }

    /**
     * bs must be non-null, since its length is read before toHex checks for null.
     */
    public static byte[] bytesToSpacedHex(byte[] bs, boolean inSep) {
        return toHex(bs, 0, bs.length, inSep);
    }

    /**
     * Null and empty input are answered here, so toHex's null result for an empty array never
     * reaches the String constructor.
     */
    public static String bytesToAscii(byte[] bs, boolean inSep) {
        return (bs == null)
                ? null
                : (bs.length == 0)
                ? ""
                : new String(bytesToSpacedHex(bs, inSep), StandardCharsets.US_ASCII);
    }

    public final static String hexToText(String hex) {
        // Find the internal stringbuilder size to avoid
        // repeated allocations.
        int size = 0;
        if (hex != null) {
            size = hex.length();
        }
        StringBuilder sb = new StringBuilder(size);

        // Process 2 hex digits (i.e. 1 character) at a time
        int i = 0;
        if (hex != null) {
            // Each pair of digits becomes one char from 0 to 255. A trailing odd digit is skipped
            // because the loop needs two characters, so "414" yields "A".
            while (i < hex.length() - 1) {
                String tmp = hex.substring(i, i + 2);
                int n = Integer.parseInt(tmp, 16);
                sb.append((char) n);
                i += 2;
            }
        }
        return sb.toString();
    }

    public final static String byteToHex(int k) {
        if (k < 0 || k > 0xFF) {
            throw new IllegalArgumentException();
        }

        // OR-ing with 0x100 forces three hex digits, so substring(1) keeps any leading zero: 10
        // gives "10a", which becomes "0A".
        String str = Integer.toHexString(0x100 | k)
                .substring(1)
                .toUpperCase();
        return str;
    }

    public final static String stringToHex(String a) {
        StringBuffer srtBuffer = new StringBuffer();
        if (a != null) {
            char[] ach = a.toCharArray();
            for (int i = 0; i < ach.length; i++) {
                // Digits are not padded, so a char below 0x10 adds a single digit: 'A' followed by
                // char 10 gives "41a".
                srtBuffer.append(Integer.toHexString(ach[i]));
            }
        }
        return srtBuffer.toString();
    }

    public static final int combineBytes(byte hi, byte lo) {
        // %02x writes each byte as two unsigned digits, so hi 0x01 and lo (byte) 0xff give "01ff",
        // which is 511. Results range from 0 to 65535.
        return Integer.parseInt(String.format("%02x%02x", hi, lo), 16);
    }

    public static final int hexByteToInt(String str) {
        if (str == null) {
            return 0;
        }

        if (str.length() > 2) {
            throw new NumberFormatException();
        }

        // The "00" prefix lets an empty string parse as 0. For example, "f" gives 15.
        return Integer.parseInt("00" + str, 16);
    }
}
