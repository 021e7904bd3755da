/*
 * Collects a Component's parts: the type it provides, its dependencies, whether it joins the set
 * of its type's variants, and its Instantiator. build refuses to run without an Instantiator.
 */
package unnamed;

import java.util.HashSet;

public final class ComponentBuilder {
    public final HashSet interfaces = new HashSet();
    public final HashSet dependencies = new HashSet();
    public int variant;
    public Instantiator instantiator;

    public ComponentBuilder(Class type) {
        this.interfaces.add(type);
    }

    public ComponentBuilder dependsOn(Class type) {
        this.dependencies.add(type);
        return this;
    }

    /** Marks the component as one of a set: ServiceLocator.getAll finds it, getService does not. */
    public ComponentBuilder intoSet() {
        this.variant = 1;
        return this;
    }

    public ComponentBuilder factory(Instantiator instantiator) {
        this.instantiator = instantiator;
        return this;
    }

    public Component build() {
        if (this.instantiator == null) {
            throw new IllegalStateException("Missing required property: instantiator.");
        }
        return new Component(new HashSet(this.interfaces), new HashSet(this.dependencies), this.variant, this.instantiator, new HashSet());
    }
}
