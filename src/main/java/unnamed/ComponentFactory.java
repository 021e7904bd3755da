/*
 * A ServiceLocator over a list of Components, each built lazily once through a LazyProvider.
 * A plain component answers getService for every type it provides; a variant component joins the
 * set that getAll returns for each of its types.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class ComponentFactory extends ServiceLocator {
    private final Map<Class, LazyValue> single = new HashMap<>();
    private final Map<Class, List<LazyValue>> variants = new HashMap<>();

    public ComponentFactory(List<Component> components) {
        for (Component component : components) {
            LazyValue value = new LazyValue(new LazyProvider(this, component));
            for (Object type : component.providedInterfaces) {
                if (component.isVariant) {
                    this.variants.computeIfAbsent((Class) type, k -> new ArrayList<>()).add(value);
                } else {
                    this.single.put((Class) type, value);
                }
            }
        }
    }

    @Override
    public LazyValue findRef(Class type) {
        return this.single.get(type);
    }

    @Override
    public LazyValue findRefForSet(Class type) {
        List<LazyValue> values = this.variants.getOrDefault(type, Collections.emptyList());
        return new LazyValue(() -> {
            HashSet set = new HashSet();
            for (LazyValue value : values) {
                set.add(value.get());
            }
            return Collections.unmodifiableSet(set);
        });
    }
}
