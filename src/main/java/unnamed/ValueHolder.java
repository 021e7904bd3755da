/*
 * Wraps a single ConfigValue in an immutable holder object.
 */
package unnamed;

public final class ValueHolder {
    public final ConfigValue value;

    public ValueHolder(ConfigValue value) {
        this.value = value;
    }
}
