/*
 * Looks up services by class through LazyValue references supplied by subclasses; a single lookup
 * returns null when no reference exists, otherwise the reference's value.
 */
package unnamed;

import java.util.Set;

public abstract class ServiceLocator {

    public Object getService(Class type) {
        LazyValue ref = findRef(type);
        if (ref == null) {
            return null;
        }
        return ref.get();
    }

    public Set getAll(Class type) {
        return (Set) findRefForSet(type).get();
    }

    public abstract LazyValue findRef(Class type);

    public abstract LazyValue findRefForSet(Class type);
}
