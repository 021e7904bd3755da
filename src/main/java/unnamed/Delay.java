/*
 * One backend's retry delays: base is the first wait and max the longest. Equal by value.
 */
package unnamed;

public final class Delay {
    public final long base;
    public final long max;

    public Delay(long base, long max) {
        this.base = base;
        this.max = max;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Delay && ((Delay) obj).base == this.base && ((Delay) obj).max == this.max;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.base) * 31 + Long.hashCode(this.max);
    }
}
