/*
 * Builds a component's instance; the argument is the container the instance may look its
 * dependencies up in.
 */
package unnamed;

public interface Instantiator {
    Object create(Object container);
}
