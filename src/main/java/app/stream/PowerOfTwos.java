/*
 * Rounds a positive int up to a power of two: 17 gives 32.
 */
package app.stream;

public final class PowerOfTwos {


    public static int roundUpPowerOfTwo(int number) {
        return 1 << 32 - Integer.numberOfLeadingZeros(number - 1);
    }
}
