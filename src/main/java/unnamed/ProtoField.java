/*
 * The tag type of the serializers' descriptions.
 */
package unnamed;

public interface ProtoField extends FieldTag {
}
