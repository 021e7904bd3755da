/*
 * Marks an object that hosts LifecycleCallbacks, as LifecycleCallbackFragment does.
 */
package unnamed;

public interface CallbackHost {
}
