/*
 * Describes a registrable component: the types it provides, its dependencies, a variant flag, how
 * it is instantiated and extra types. create wraps an existing instance in an ObjectFactory with
 * no dependencies. builder hands off to ComponentBuilder for fuller setups.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Component {
    public final Set dependencies;
    public final boolean isVariant;
    public final Set providedInterfaces;
    public final Instantiator instantiator;
    public final Set extraTypes;

    /**
     * The sets are wrapped as unmodifiable views, not copied, so callers must not change them
     * afterwards. Any non-zero variant means true.
     */
    public Component(HashSet interfaces, HashSet deps, int variant, Instantiator instantiator, HashSet extras) {
        this.providedInterfaces = Collections.unmodifiableSet(interfaces);
        this.dependencies = Collections.unmodifiableSet(deps);
        this.isVariant = variant != 0;
        this.instantiator = instantiator;
        this.extraTypes = Collections.unmodifiableSet(extras);
    }

    public static ComponentBuilder builder(Class type) {
        return new ComponentBuilder(type);
    }

    public static Component create(Object instance, Class type, Class... otherInterfaces) {
        HashSet interfaces = new HashSet();
        HashSet deps = new HashSet();
        HashSet extras = new HashSet();
        interfaces.add(type);
        for (Class iface : otherInterfaces) {
            // Every extra interface passes Preconditions.checkNotNull with "Null interface" before
            // any of them is added.
            Preconditions.checkNotNull("Null interface", iface);
        }
        Collections.addAll(interfaces, otherInterfaces);
        // Fresh copies are passed so the component does not share create's working sets.
        return new Component(new HashSet(interfaces), new HashSet(deps), 0, new ObjectFactory(instance), extras);
    }

    @Override
    public final String toString() {
        // isVariant prints as 1 or 0 in the type field.
        return "Component<" + Arrays.toString(this.providedInterfaces.toArray()) + ">{0, type=" + (this.isVariant ? 1 : 0) + ", deps=" + Arrays.toString(this.dependencies.toArray()) + "}";
    }
}
