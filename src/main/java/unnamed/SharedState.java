/*
 * State shared by every client built for one options key; SharedStates keeps one per key.
 */
package unnamed;

public final class SharedState {
}
