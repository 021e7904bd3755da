/*
 * A field's tag type: its tag is the field's number. ErrorResponse and ProtoField are tag types
 * of their own kind.
 */
package unnamed;

public interface FieldTag {
    int tag();
}
