/*
 * A font request TypefaceLoader can serve: a provider request or a family of font files.
 */
package unnamed;

public interface FontRequest2 {
}
