/*
 * Looks up services by class through LazyValue references supplied by subclasses; a single lookup
 * returns null when no reference exists, otherwise the reference's value.
 */
package unnamed;

import java.util.Set;

public abstract class ServiceLocator {

    public Object getService(Class cls) {
        LazyValue ref = findRef(cls);
        if (ref == null) {
            return null;
        }
        return ref.get();
    }

    public Set getAll(Class cls) {
        return (Set) findRefForSet(cls).get();
    }

    public abstract LazyValue findRef(Class cls);

    public abstract LazyValue findRefForSet(Class cls);
}
