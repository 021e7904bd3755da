/*
 * The view of a ComponentFactory that one component's Instantiator gets: it reaches only the
 * types the component declared as dependencies and throws IllegalArgumentException for others.
 */
package unnamed;

public final class ComponentContainer extends ServiceLocator {
    public final Component component;
    public final ComponentFactory factory;

    public ComponentContainer(Component component, ComponentFactory factory) {
        this.component = component;
        this.factory = factory;
    }

    @Override
    public LazyValue findRef(Class cls) {
        return this.factory.findRef(check(cls));
    }

    @Override
    public LazyValue findRefForSet(Class cls) {
        return this.factory.findRefForSet(check(cls));
    }

    private Class check(Class cls) {
        if (!this.component.dependencies.contains(cls)) {
            throw new IllegalArgumentException("Attempting to request an undeclared dependency " + cls + ".");
        }
        return cls;
    }
}
