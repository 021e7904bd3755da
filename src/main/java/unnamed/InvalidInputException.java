/*
 * A checked exception carrying a byte error code. Both constructors require a non-empty message
 * through Assert.notEmpty.
 */
package unnamed;

public final class InvalidInputException extends Exception {
    public final byte errorCode;

    public InvalidInputException(String message, Exception cause) {
        super(message, cause);
        Assert.notEmpty(message, "Provided message must not be empty.");
        // Wrapping another exception always records code 13.
        this.errorCode = 13;
    }

    public InvalidInputException(String message, int code) {
        super(message);
        Assert.notEmpty(message, "Provided message must not be empty.");
        // The int is narrowed to a byte, so values outside −128..127 wrap, for example 300 becomes
        // 44.
        this.errorCode = (byte) code;
    }
}
