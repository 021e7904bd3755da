/*
 * Receives vehicle messages.
 */
package unnamed;

public interface MessageListener {
    void dispatch(VehicleMessage message);
}
