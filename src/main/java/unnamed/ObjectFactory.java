/*
 * An Instantiator that hands back the instance it was given, whatever the container. Subclasses
 * such as ClientFactory override create to build their own.
 */
package unnamed;

public class ObjectFactory implements Instantiator {
    public final Object instance;

    public ObjectFactory() {
        this(null);
    }

    public ObjectFactory(Object instance) {
        this.instance = instance;
    }

    @Override
    public Object create(Object container) {
        return this.instance;
    }
}
