/*
 * Value key built from a Dispatcher's first and second slots, cast to KeyComponent and Integer, so
 * any other types throw ClassCastException.
 */
package unnamed;

import java.util.Arrays;

public final class CompositeKey {
    public final KeyComponent key;
    public final Integer index;

    public CompositeKey(Dispatcher dispatcher) {
        this.key = (KeyComponent) dispatcher.first;
        this.index = (Integer) dispatcher.second;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CompositeKey)) {
            return false;
        }
        CompositeKey compositeKey = (CompositeKey) obj;
        // Both fields are compared with null allowed; the two comparisons of null with null do not
        // depend on either key.
        return EqualityUtils.equal(this.key, compositeKey.key) && EqualityUtils.equal(this.index, compositeKey.index) && EqualityUtils.equal(null, null) && EqualityUtils.equal(null, null);
    }

    @Override
    public final int hashCode() {
        Object[] values = new Object[4];
        values[0] = this.key;
        values[1] = this.index;
        values[2] = null;
        values[3] = null;
        // Hashes the same four slots that equals looks at, two of them null, so equal keys hash
        // equally. The nulls add 0 but still multiply the running hash by 31.
        return Arrays.hashCode(values);
    }
}
