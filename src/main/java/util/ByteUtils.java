/*
 * Overwrites a byte array with zeros in place. A null array is ignored.
 */
package util;

import java.util.Arrays;

public class ByteUtils {
    public static void wipe(byte[] bytes){
        if(bytes != null) {
            Arrays.fill(bytes, (byte) 0x00);
        }
    }
}
