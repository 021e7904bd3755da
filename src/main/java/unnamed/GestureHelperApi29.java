/*
 * Gesture helper chosen by ExclusionRectHelper on API 29 and up.
 */
package unnamed;

public final class GestureHelperApi29 {
}
