/*
 * Names the field a FieldWriter writes.
 */
package unnamed;

public final class FieldDescriptor {
}
