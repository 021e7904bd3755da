/*
 * A multimap's backing map from key to the collection of its values, in insertion order.
 */
package unnamed;

import java.util.LinkedHashMap;

public class CollectionMap extends LinkedHashMap {
}
