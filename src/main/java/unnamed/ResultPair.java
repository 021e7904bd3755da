/*
 * An immutable holder that lets one method return a ClientFactory and a Supplier together.
 */
package unnamed;

public final class ResultPair {

    public final ClientFactory first;
    public final Supplier second;

    public ResultPair(ClientFactory first, Supplier second) {
        this.first = first;
        this.second = second;
    }
}
