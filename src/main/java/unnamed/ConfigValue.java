/*
 * A configuration value, held by ValueHolder.
 */
package unnamed;

public final class ConfigValue {
}
