/*
 * Encodes a value of some type into a context.
 */
package unnamed;

public interface TypeEncoder {
    void accept(Object value, Object context);
}
