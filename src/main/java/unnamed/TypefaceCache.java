/*
 * Shared state of provider font fetches: typefaces by "id-style", a single daemon "fonts" thread,
 * and, under lock, the notifiers waiting on a running fetch by key. getFontSync fetches from the
 * provider on the calling thread.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.provider.FontsContract;
import android.provider.FontsContract.FontRequestCallback;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TypefaceCache {
    /**
     * Typefaces keyed by the string given to getFontSync, sized for 16 entries.
     */
    public static final BoundedCache cache = new BoundedCache(16);
    public static final Object lock = new Object();
    public static final ArrayBackedMap pendingRequests = new ArrayBackedMap(0);
    /**
     * Core size 0, at most 1 thread, and an unbounded queue: the pool never grows past one thread,
     * so tasks run one at a time in submission order.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(), runnable -> {
                Thread thread = new Thread(runnable, "fonts");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });

    static {
        // The daemon "fonts" thread exits after 10 s idle and does not keep the process alive.
        executor.allowCoreThreadTimeOut(true);
    }

    public static FontResult getFontSync(String key, Context context, FontQuery query, int style) {
        // A cache hit returns at once, with no provider round trip.
        Typeface cached = (Typeface) cache.get(key);
        if (cached != null) {
            return new FontResult(cached);
        }
        FontsContract.FontFamilyResult family;
        try {
            // fetchFonts blocks the calling thread; NameNotFoundException means the provider
            // package is absent.
            family = FontsContract.fetchFonts(context, null, query.toPlatform());
        } catch (PackageManager.NameNotFoundException e) {
            return new FontResult(FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
        }
        int status = family.getStatusCode();
        // Wrong certificates get their own reason; every other non-OK status becomes a load error.
        if (status != FontsContract.FontFamilyResult.STATUS_OK) {
            return new FontResult(status == FontsContract.FontFamilyResult.STATUS_WRONG_CERTIFICATES
                    ? FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES
                    : FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        }
        FontsContract.FontInfo[] fonts = family.getFonts();
        if (fonts == null || fonts.length == 0) {
            return new FontResult(FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND);
        }
        // One bad font fails the whole family; negative codes become a load error, and positive
        // codes are passed on as the fail reason.
        for (FontsContract.FontInfo font : fonts) {
            int code = font.getResultCode();
            if (code != FontsContract.Columns.RESULT_CODE_OK) {
                return new FontResult(code < 0 ? FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR : code);
            }
        }
        Typeface typeface = FontsContract.buildTypeface(context, null, fonts);
        if (typeface != null) {
            // create is given only a real typeface: for null it returns the default one
            typeface = Typeface.create(typeface, style);
        }
        // Reached when buildTypeface could not load the fonts.
        if (typeface == null) {
            return new FontResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        }
        // Only successes are cached, so a failed key is fetched again on the next call.
        cache.put(key, typeface);
        return new FontResult(typeface);
    }
}
