/*
 * TextPredicate that accepts a sequence only if it is a PrecomputedText; the byte goes to the
 * parent unchanged.
 */
package unnamed;

import android.text.PrecomputedText;

public final class PrecomputedTextPredicate extends TextPredicate {
    @Override
    public final boolean accepts(CharSequence charSequence) {
        return charSequence instanceof PrecomputedText;
    }

    public PrecomputedTextPredicate(byte kind) {
        super(kind);
    }
}
