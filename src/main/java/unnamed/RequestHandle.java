/*
 * Identifies one request; TaggedRef pairs it with an index.
 */
package unnamed;

public final class RequestHandle {
}
