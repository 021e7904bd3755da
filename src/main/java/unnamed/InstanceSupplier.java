/*
 * Supplies an instance when asked.
 */
package unnamed;

public interface InstanceSupplier {
    Object get();
}
