/*
 * Holds a color state list, a configuration and a theme hash together as one value.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;

public final class ResourceCacheKey {
  public final ColorStateList colorStateList;
  public final Configuration configuration;
  public final int themeHash;

  public ResourceCacheKey(ColorStateList csl, Configuration config, Resources.Theme theme) {
    colorStateList = csl;
    configuration = config;
    // A null theme is stored as hash 0; only the hash is kept, not the theme.
    themeHash = theme == null ? 0 : theme.hashCode();
  }

}
