/*
 * Defers building an instance until get, which asks the component's instantiator using a fresh
 * ComponentContainer over the component and factory. Nothing is cached here, so every call asks
 * again.
 */
package unnamed;

public final class LazyProvider implements InstanceSupplier {
    public final ComponentFactory factory;
    public final Component container;

    public LazyProvider(ComponentFactory factory, Component component) {
        this.factory = factory;
        this.container = component;
    }

    @Override // unnamed.InstanceSupplier
    public final Object get() {
        Component component = this.container;
        return component.instantiator.create(new ComponentContainer(component, this.factory));
    }
}
