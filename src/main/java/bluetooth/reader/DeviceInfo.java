/*
 * Decodes a device information record from raw bytes into strings, in one of two fixed-offset
 * layouts. parseFull reads the longer layout; parseCompact reads a shorter one and also sets the
 * flag o. bytesToHex decodes the 16-byte identifier, readAsciiString the zero-terminated text
 * fields, and readVersion the four-byte versions, printed as dotted decimals from the last byte to
 * the first. Fields that the chosen layout does not fill stay null in the getters and toString.
 */
package bluetooth.reader;

public class DeviceInfo {

    /**
     * Set only by parseCompact; isTampered returns it.
     */
    public boolean o;

    public String a;

    public String b;

    public String c;

    public String d;

    public String e;

    public String f;

    public String g;

    public String h;

    public String i;

    public String j;

    public String k;

    public String l;

    public String m;

    public String n;

    /**
     * Writes each byte as two uppercase hex digits, high nibble first. The 0x0F masks drop the
     * sign bits of negative bytes, so the byte -1 becomes FF.
     */
    public static final String bytesToHex(byte[] byteArray, int vals, int length) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

        char[] hexChars = new char[length * 2];
        int j = 0;

        for (int i = 0; i < length; i++) {
            int v = byteArray[vals + i];
            hexChars[j++] = hexArray[(v >> 4) & 0x0F];
            hexChars[j++] = hexArray[(v >> 0) & 0x0F];
        }

        return new String(hexChars, 0, j);
    }

    /**
     * Maps each byte to the char with the same value from 0 to 255 and stops at the first zero
     * byte, so a 16-byte field holding A, B and then zeros yields AB.
     */
    public static final String readAsciiString(byte[] byteArray, int vals, int length) {
        StringBuffer returnString = new StringBuffer(length);

        for (int i = 0; i < length; i++) {
            int j = ((int) byteArray[vals + i]) & 0xFF;
            char k = (char) j;
            if (k == 0) {
                break;
            }
            returnString.append(k);
        }

        return returnString.toString();
    }

    /**
     * Prints bytes vals to vals + 3 as unsigned decimals from the highest index down. Example:
     * bytes 01 02 03 04 give 4.3.2.1.
     */
    public static final String readVersion(byte[] byteArray, int vals) {
        String returnString = "";

        returnString += (((int) byteArray[vals + 3]) & 0xFF) + ".";
        returnString += (((int) byteArray[vals + 2]) & 0xFF) + ".";
        returnString += (((int) byteArray[vals + 1]) & 0xFF) + ".";
        returnString += (((int) byteArray[vals]) & 0xFF);

        return returnString;
    }

    /**
     * Returns null for null input. Otherwise data must hold at least 132 bytes, since the last
     * version is read from indexes 128 to 131; bytes 68 to 71, 76 to 79 and 96 to 115 are not
     * read.
     */
    public static DeviceInfo parseFull(byte[] data) {
        if (data == null) {
            return null;
        }

        DeviceInfo result = new DeviceInfo();
        result.a = bytesToHex(data, 0, 16);
        result.b = readAsciiString(data, 16, 16);
        result.c = readAsciiString(data, 32, 16);
        result.d = readAsciiString(data, 48, 16);
        result.e = readVersion(data, 64);
        result.f = readVersion(data, 72);
        result.g = readVersion(data, 80);
        result.h = readVersion(data, 84);
        result.i = readVersion(data, 88);
        // The four bytes from index 92 form an unsigned little-endian 32-bit value. They are
        // summed as a long so a set top bit cannot turn the value negative: bytes 01 00 00 80 give
        // 2147483649.
        result.j = String.valueOf((((long) data[92]) & 0xFF) +
                ((((long) data[93]) & 0xFF) << 8) +
                ((((long) data[94]) & 0xFF) << 16) +
                ((((long) data[95]) & 0xFF) << 24));
        result.k = readVersion(data, 116);
        result.l = readVersion(data, 120);
        result.m = readVersion(data, 124);
        result.n = readVersion(data, 128);

        return result;
    }

    /**
     * Returns null for null input. Otherwise data must hold at least 37 bytes, since the last
     * version ends at index 36; byte 0 is not read.
     */
    public static DeviceInfo parseCompact(byte[] data) {
        if (data == null) {
            return null;
        }

        DeviceInfo result = new DeviceInfo();
        result.o = true;
        result.h = readVersion(data, 1);
        result.a = bytesToHex(data, 5, 16);
        // Same unsigned little-endian decoding as in parseFull, here starting at index 21.
        result.j = String.valueOf((((long) data[21]) & 0xFF) +
                ((((long) data[22]) & 0xFF) << 8) +
                ((((long) data[23]) & 0xFF) << 16) +
                ((((long) data[24]) & 0xFF) << 24));
        result.l = readVersion(data, 25);
        result.m = readVersion(data, 29);
        result.n = readVersion(data, 33);

        return result;
    }

    public String getCpuSerialNumber() {
        return a;
    }

    public String getLoaderName() {
        return b;
    }

    public String getFirmwareName() {
        return c;
    }

    public String getAppName() {
        return d;
    }

    public String getHardwareVersion() {
        return e;
    }

    public String getLoaderVersion() {
        return g;
    }

    public String getFirmwareVersion() {
        return h;
    }

    public String getAppVersion() {
        return i;
    }

    public String getSerialNumber() {
        return j;
    }

    public String getPromptVersion() {
        return k;
    }

    public String getPkfaVersion() {
        return l;
    }

    public String getPkaaVersion() {
        return m;
    }

    public String getPkkaVersion() {
        return n;
    }


    public boolean isTampered() {
        return o;
    }

    @Override
    public String toString() {
        // Lists every field, including f, which has no getter.
        return "DeviceInfo{" +
                "tamper=" + o +
                ", mCPUSerialNumber='" + a + '\'' +
                ", mLoaderName='" + b + '\'' +
                ", mFirmwareName='" + c + '\'' +
                ", mApplicationName='" + d + '\'' +
                ", mHardwareVersion='" + e + '\'' +
                ", mCPULoaderVersion='" + f + '\'' +
                ", mLoaderVersion='" + g + '\'' +
                ", mFirmwareVersion='" + h + '\'' +
                ", mApplicationVersion='" + i + '\'' +
                ", mDeviceSerialNumber='" + j + '\'' +
                ", mPromptVersion='" + k + '\'' +
                ", mPKFAVersion='" + l + '\'' +
                ", mPKAAVersion='" + m + '\'' +
                ", mPKKAVersion='" + n + '\'' +
                '}';
    }
}
