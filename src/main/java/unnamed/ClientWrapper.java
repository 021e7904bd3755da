/*
 * A built client: the shared state, the backend ClientFactory chose and the options it was built
 * from. ready is a process-wide flag that ClientFactory reads.
 */
package unnamed;

public final class ClientWrapper {
    public static boolean ready;
    public final SharedState state;
    public final Object backend;
    public final ClientOptions options;

    public ClientWrapper(SharedState state, Object backend, ClientOptions options) {
        this.state = state;
        this.backend = backend;
        this.options = options;
    }
}
