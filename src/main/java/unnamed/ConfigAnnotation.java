/*
 * Annotation kept at runtime and carrying one ConfigKind, so reflection can read it.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigAnnotation {
    ConfigKind value();
}
