/*
 * What a client is built for: the key its shared state is kept under, and whether it prefers the
 * new client whatever the installed Play services version.
 */
package unnamed;

public final class ClientOptions {
    public final Object key;
    public final boolean preferNewClient;

    public ClientOptions(Object key, boolean preferNewClient) {
        this.key = key;
        this.preferNewClient = preferNewClient;
    }

    public Object getKey() {
        return this.key;
    }

    public boolean prefersNewClient() {
        return this.preferNewClient;
    }
}
