/*
 * A downloadable font request: the provider query, the fetch strategy (0 blocking, 1 async), the
 * timeout in ms (-1 fetches on the calling thread with no limit) and a system family to try first.
 */
package unnamed;

public final class ProviderFontRequest implements FontRequest2 {
    public final FontQuery request;
    public final int fetchStrategy;
    public final int timeout;
    public final String systemFontFamilyName;

    public ProviderFontRequest(FontQuery request, int fetchStrategy, int timeout, String systemFontFamilyName) {
        this.request = request;
        this.fetchStrategy = fetchStrategy;
        this.timeout = timeout;
        this.systemFontFamilyName = systemFontFamilyName;
    }
}
