/*
 * Decodes tag-length-value byte strings with two-byte tags, returning tags and values as hex text,
 * and offers small byte-array helpers. parseTlvMap reads every entry with a two-byte big-endian
 * length into an insertion-ordered map. findTlvValue scans for one tag and reads a three-byte
 * length for tags 00B0 and 00A0. Loading the class throws IllegalStateException unless
 * EngineHolder reports it is initialized, so the engine must be set up before any method here is
 * used.
 */
package bluetooth.reader;

import engine.EngineHolder;
import app.util.hex.HexUtils;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TlvUtil {

    static {
        if (!EngineHolder.isInitialized()) {
            throw new IllegalStateException("Invalid initialization of ssmobile-androidutil-engine");
        }
    }

    /**
     * Arrays shorter than two bytes throw ArrayIndexOutOfBoundsException.
     */
    public static final boolean isSuccessStatus(byte[] query) {
        if (query[query.length - 2] == (byte) 0x90 && query[query.length - 1] == (byte) 0x00) {
            return true;
        }

        return false;
    }

    /**
     * Returns bytes fromIndex to toIndex - 1, or an empty array when array is null or shorter than
     * toIndex, so a value that runs past the end decodes as empty. A negative fromIndex still
     * throws.
     */
    public static final byte[] copySlice(byte[] array, int fromIndex, int toIndex) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        if (array == null || !(array.length >= toIndex)) {
            return byteArrayOutputStream.toByteArray();
        }

        for (int i = fromIndex; i < toIndex; ++i) {
            byteArrayOutputStream.write(array[i]);
        }

        return byteArrayOutputStream.toByteArray();
    }

    public static void copyInto(byte[] srcArray, int fromIndex, int toIndex, byte[] destArray, int destinationOffset) {
        System.arraycopy(srcArray, fromIndex, destArray, destinationOffset, toIndex - fromIndex);
    }

    /**
     * Builds the bytes from the minimal hex text of left, so 255 gives ff, while 256 gives 100, an
     * odd digit count passed to HexUtils.hexToBytes as is. Negative values give 8 hex digits of
     * their two's complement.
     */
    public static final byte[] encodeInt(int left) {
        String temp = Integer.toHexString(left);
        return HexUtils.hexToBytes(temp);
    }

    /**
     * Alternates between reading a two-byte tag and reading a two-byte length followed by the
     * value. A repeated tag keeps its first position with the last value, and a leftover single
     * byte ends the scan. Example: 9F 01 00 02 AB CD yields one entry, the hex text of 9F 01
     * mapped to that of AB CD.
     */
    public static final Map<String, String> parseTlvMap(byte[] mapContent) {
        Map<String, String> resultTlv = new LinkedHashMap<>();

        // False while a tag is expected next; true while its length and value are expected.
        boolean booleanValueMode = false;
        int index = 0;
        String tag = null;

        byte[] tempTag = new byte[2];

        while (index < mapContent.length) {
            if (!booleanValueMode) {
                if (index + 2 > mapContent.length) {
                    break;
                }
                tag = HexUtils.bytesToHex(tempTag = new byte[]{mapContent[index], mapContent[index + 1]});

                index += 2;
                booleanValueMode = true;
            } else {
                if (index + 2 > mapContent.length) {
                    break;
                }
                // Both formats print the byte as two unsigned hex digits, and the first appends
                // 00, so this computes high * 256 + low. Example: 01 02 gives 0x0100 + 0x02 = 258.
                final int length = Integer.parseInt(String.format("%02x00", mapContent[index]), 16) +
                        Integer.parseInt(String.format("%02x", mapContent[index+1]), 16);

                index += 2;
                // Get data from it.

                final int indexLength = length + index;

                // When the value would run past the end, an empty value is stored and index moves
                // past the end, which stops the loop.
                final byte[] value = TlvUtil.copySlice(mapContent, index, indexLength);
                index = indexLength;

                // Put the result
                resultTlv.put(tag, HexUtils.bytesToHex(value));

                booleanValueMode = false;
            }
        }

        return resultTlv;
    }

    /**
     * Returns the value hex of the first entry whose tag matches givenTag ignoring case and whose
     * length is not zero, or null when none does. Zero-length entries are skipped, so a later one
     * with the same tag can still be returned.
     */
    public static final String findTlvValue(byte[] mapContent, String givenTag) {
        boolean booleanValueMode = false;
        int index = 0;
        String realTag = null;
        String result = null;

        byte[] tempTag = new byte[2];

        while (index < mapContent.length) {
            if (!booleanValueMode) {
                if (index + 2 > mapContent.length) {
                    break;
                }
                realTag = HexUtils.bytesToHex(tempTag = new byte[]{mapContent[index], mapContent[index + 1]});

                index += 2;
                booleanValueMode = true;
            } else {
                final int length;
                final int deduct;

                // Tags 00B0 and 00A0 carry a three-byte length, high byte first, and every other
                // tag a two-byte length. Example: 00 01 00 gives 256.
                if (realTag.equalsIgnoreCase("00B0".toLowerCase()) ||
                        realTag.equalsIgnoreCase("00A0".toLowerCase())) {
                    if (index + 3 > mapContent.length) {
                        break;
                    }
                    length = Integer.parseInt(String.format("%02x0000", mapContent[index]), 16) +
                            Integer.parseInt(String.format("%02x00", mapContent[index + 1]), 16) +
                            Integer.parseInt(String.format("%02x", mapContent[index + 2]), 16);

                    deduct = 3;
                } else {
                    if (index + 2 > mapContent.length) {
                        break;
                    }
                    length = Integer.parseInt(String.format("%02x00", mapContent[index]), 16) +
                            Integer.parseInt(String.format("%02x", mapContent[index + 1]), 16);

                    deduct = 2;
                }

                index += deduct;

                final int indexLength = length + index;

                final byte[] value = TlvUtil.copySlice(mapContent, index, indexLength);

                index = indexLength;

                if (realTag.equalsIgnoreCase(givenTag) &&
                        length != 0) {
                    result = HexUtils.bytesToHex(value);
                    break;
                }

                booleanValueMode = false;
            }
        }

        return result;
    }

    /**
     * Unlike copySlice, copyRange throws for a reversed or out-of-range span instead of returning
     * an empty array.
     */
    public static byte[] copyFrom(byte[] array, int fromIndex) {
        return copyRange(array, fromIndex, array.length);
    }

    public static byte[] copyRange(byte[] array, int fromIndex, int toIndex) {
        byte[] result = new byte[toIndex - fromIndex];
        copyInto(array, fromIndex, toIndex, result, 0);
        return result;
    }
}
