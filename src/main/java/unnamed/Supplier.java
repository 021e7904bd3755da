/*
 * Supplies a value when asked; ResultPair carries one next to a ClientFactory.
 */
package unnamed;

public interface Supplier {
    Object get();
}
