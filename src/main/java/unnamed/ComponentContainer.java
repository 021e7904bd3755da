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
    public LazyValue findRef(Class type) {
        return this.factory.findRef(check(type));
    }

    @Override
    public LazyValue findRefForSet(Class type) {
        return this.factory.findRefForSet(check(type));
    }

    private Class check(Class type) {
        if (!this.component.dependencies.contains(type)) {
            throw new IllegalArgumentException("Attempting to request an undeclared dependency " + type + ".");
        }
        return type;
    }
}
