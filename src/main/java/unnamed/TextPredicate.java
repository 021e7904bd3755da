/*
 * A test on a text, with a kind byte given by the subclass.
 */
package unnamed;

public abstract class TextPredicate {
    public final byte kind;

    public TextPredicate(byte kind) {
        this.kind = kind;
    }

    public abstract boolean accepts(CharSequence text);
}
