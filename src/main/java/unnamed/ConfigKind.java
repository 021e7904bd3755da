/*
 * The kind a ConfigAnnotation carries.
 */
package unnamed;

public enum ConfigKind {
    DEFAULT
}
