/*
 * Owner of a dialog, as seen by its DismissListener.
 */
package unnamed;

public class DialogController {
}
