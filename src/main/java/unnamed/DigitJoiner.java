/*
 * Small string joins shared by the address parser, the GATT callback and the voice code.
 */
package unnamed;

public final class DigitJoiner {

    private DigitJoiner() {}

    public static String join(String a, String b, String c) {
        return a + b + c;
    }

    /** prefix first, then the number, as in "write_133". */
    public static String join(int n, String prefix) {
        return prefix + n;
    }
}
