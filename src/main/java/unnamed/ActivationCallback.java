/*
 * Result of a licence request: ok, and the message to show.
 */
package unnamed;

public interface ActivationCallback {
    void onLicenseResult(boolean ok, String msg);
}
