/*
 * The first part of a CompositeKey; equal only to itself.
 */
package unnamed;

public class KeyComponent {
}
