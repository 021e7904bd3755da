/*
 * The tag type of the error handlers' descriptions.
 */
package unnamed;

public interface ErrorResponse extends FieldTag {
}
