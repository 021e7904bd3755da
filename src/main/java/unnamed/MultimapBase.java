/*
 * A multimap reduced to what its value views use: the map from each key to its collection.
 */
package unnamed;

public class MultimapBase {
    public final CollectionMap backingMap = new CollectionMap();
}
