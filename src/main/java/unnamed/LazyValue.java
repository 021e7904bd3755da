/*
 * Asks its supplier once, on the first get, and hands the same value to every later get.
 */
package unnamed;

public final class LazyValue {
    private static final Object UNSET = new Object();
    private InstanceSupplier supplier;
    private volatile Object value = UNSET;

    public LazyValue(InstanceSupplier supplier) {
        this.supplier = supplier;
    }

    public Object get() {
        Object result = this.value;
        if (result == UNSET) {
            synchronized (this) {
                result = this.value;
                if (result == UNSET) {
                    result = this.supplier.get();
                    this.value = result;
                    this.supplier = null;
                }
            }
        }
        return result;
    }
}
