/*
 * Base of the immutable maps, which hold no null values. get and size are left to subclasses so
 * that they never go through entrySet, whose views ask the map for them.
 */
package unnamed;

import java.io.Serializable;
import java.util.AbstractMap;

public abstract class MapBase extends AbstractMap implements Serializable {

    @Override
    public abstract Object get(Object key);

    @Override
    public abstract int size();
}
