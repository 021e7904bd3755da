/*
 * Defers building an instance until get, which asks the component's instantiator using a fresh
 * ComponentContainer over the component and factory. Nothing is cached here, so every call asks
 * again.
 */
package unnamed;

public final class LazyProvider implements InstanceSupplier {
    public final ComponentFactory factory;
    public final Component component;

    public LazyProvider(ComponentFactory factory, Component component) {
        this.factory = factory;
        this.component = component;
    }

    @Override // unnamed.InstanceSupplier
    public final Object get() {
        return this.component.instantiator.create(new ComponentContainer(this.component, this.factory));
    }
}
