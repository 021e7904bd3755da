/*
 * Fetches a font through TypefaceCache.getFontSync. Kind 0 lets errors out; kind 1 turns any error
 * into FontResult(-3).
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.Callable;

public final class FontFetchTask implements Callable<FontResult> {
    public final String key;
    public final Context context;
    public final FontQuery query;
    public final int style;
    public final byte kind;

    public FontFetchTask(String key, Context context, FontQuery query, int style, byte kind) {
        this.key = key;
        this.context = context;
        this.query = query;
        this.style = style;
        this.kind = kind;
    }

    @Override
    public FontResult call() {
        // With kind 0, any exception from the fetch reaches whoever runs this callable.
        if (kind == 0) {
            return TypefaceCache.getFontSync(key, context, query, style);
        }
        try {
            return TypefaceCache.getFontSync(key, context, query, style);
        } catch (Throwable t) {
            return new FontResult(-3);
        }
    }
}
