/*
 * Lists three number modes: DEFAULT, SIGNED and FIXED, in that order.
 */
package unnamed;

public enum NumberMode {
    DEFAULT,
    SIGNED,
    FIXED
}
