/*
 * Gesture helper chosen by ExclusionRectHelper below API 29.
 */
package unnamed;

public final class GestureHelperLegacy {
}
