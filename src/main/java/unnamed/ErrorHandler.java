/*
 * Handles a failed value; the handlers here all throw.
 */
package unnamed;

public interface ErrorHandler {
    void handle(Object value, Object extra);
}
