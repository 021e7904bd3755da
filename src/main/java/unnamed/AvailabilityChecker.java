/*
 * The one checker of Play services availability; ClientFactory touches INSTANCE.
 */
package unnamed;

public final class AvailabilityChecker {
    public static final AvailabilityChecker INSTANCE = new AvailabilityChecker();

    private AvailabilityChecker() {}
}
