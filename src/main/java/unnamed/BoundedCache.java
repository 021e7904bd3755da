/*
 * A synchronized least-recently-used cache holding at most maxSize entries.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BoundedCache {
    public final int maxSize;
    private final LinkedHashMap<Object, Object> map;

    public BoundedCache(int maxSize) {
        this.maxSize = maxSize;
        // The true flag orders entries by access, so a get moves an entry to the end and the
        // eldest is the least recently used.
        this.map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                // Checked after each insert: with maxSize 2, a third distinct key evicts whichever
                // entry was touched least recently.
                return size() > BoundedCache.this.maxSize;
            }
        };
    }

    /**
     * Synchronized even for reads, because an access-ordered get reorders the map.
     */
    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized Object put(Object key, Object value) {
        return map.put(key, value);
    }
}
