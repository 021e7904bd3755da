/*
 * Single-method callback receiving a text value and a boolean state.
 */
package unnamed;

public interface ChangeListener {
    void onChanged(String text, boolean state);
}
