/*
 * The query sent to a font provider. id joins authority, package and query with hyphens and keys
 * the shared typeface cache.
 */
package unnamed;

import android.provider.FontRequest;

import java.util.List;

public final class FontQuery {
    public final String authority;
    public final String packageName;
    public final String query;
    public final List<List<byte[]>> certificates;
    public final String id;

    public FontQuery(String authority, String packageName, String query, List<List<byte[]>> certificates) {
        this.authority = authority;
        this.packageName = packageName;
        this.query = query;
        this.certificates = certificates;
        this.id = authority + "-" + packageName + "-" + query;
    }

    public FontRequest toPlatform() {
        return new FontRequest(authority, packageName, query, certificates);
    }
}
