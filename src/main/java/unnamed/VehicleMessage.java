/*
 * A message from the vehicle with its log priority.
 */
package unnamed;

public final class VehicleMessage {
    public final int priority;
    public final String text;

    public VehicleMessage(int priority, String text) {
        this.priority = priority;
        this.text = text;
    }
}
