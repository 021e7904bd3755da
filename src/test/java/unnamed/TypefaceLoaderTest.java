/*
 * Runs TypefaceLoader.loadTypeface under Robolectric with a system family name, a prefilled
 * TypefaceCache entry, an unknown provider authority and an empty FontInfo. got records each
 * callback, with failure reasons as ints, so the tests can check that results arrive only once the
 * main looper idles, and in call order. They also check static state: what lands in typefaceCache,
 * how pending asynchronous requests share one list, and how a busy TypefaceCache.executor turns a
 * timeout of 1 into reason -3.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TypefaceLoaderTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final Resources res = ctx.getResources();
    final List<Object> got = new ArrayList<>();
    final FontCallback callback = new FontCallback() {
        public void onFontRetrieved(Typeface t) { got.add(t); }
        public void onFontRetrievalFailed(int reason) { got.add(reason); }
    };

    Typeface load(FontRequest2 request, int style) {
        return TypefaceLoader.loadTypeface(ctx, request, res, android.R.string.ok, "p", 0, style, callback);
    }

    static ProviderFontRequest request(String authority, int strategy, int timeout, String family) {
        return new ProviderFontRequest(new FontQuery(authority, "pkg", "q", Collections.emptyList()), strategy, timeout, family);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object cached(int style) {
        // Reads typefaceCache under the key built from the resource id, the "p" and 0 arguments,
        // and the style that load passes.
        return TypefaceLoader.typefaceCache.get("android-p-0-" + android.R.string.ok + "-" + style);
    }

    @Test
    public void systemFamilyAndCachedRequests() {
        Typeface serif = load(request("a", 0, -1, "serif"), 0);
        assertNotNull(serif);
        // TypefaceCache.cache is keyed authority-pkg-query-style, so this entry answers both
        // style-2 requests below, whichever strategy they use.
        TypefaceCache.cache.put("a-pkg-q-2", Typeface.DEFAULT_BOLD);
        assertSame(Typeface.DEFAULT_BOLD, load(request("a", 0, -1, ""), 2));
        assertSame(Typeface.DEFAULT_BOLD, load(request("a", 1, -1, ""), 2));
        // Results go to the main looper, so no callback has run yet.
        assertTrue(got.isEmpty());
        idle();
        assertEquals(Arrays.asList(serif, Typeface.DEFAULT_BOLD, Typeface.DEFAULT_BOLD), got);
        assertSame(Typeface.DEFAULT_BOLD, cached(2));
    }

    @Test
    public void blockingFetchReportsFailures() throws Exception {
        // An unknown authority fails with reason -1, whether the timeout is -1 or 10000.
        assertNull(load(request("no.such", 0, -1, ""), 1));
        assertNull(load(request("no.such", 0, 10000, ""), 1));
        CountDownLatch busy = new CountDownLatch(1);
        // Holding the executor on a latch keeps the next fetch from finishing within its timeout
        // of 1, so that fetch reports -3.
        TypefaceCache.executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        assertNull(load(request("no.such", 0, 1, ""), 1));
        busy.countDown();
        // Waits on an empty task so queued work has run before the looper is idled.
        TypefaceCache.executor.submit(() -> { }).get();
        idle();
        assertEquals(Arrays.asList(-1, -1, -3), got);
        // A failed load stores nothing in typefaceCache.
        assertNull(cached(1));
    }

    @Test
    public void asyncRequestsShareOneFetch() throws Exception {
        assertNull(load(request("no.such", 1, -1, ""), 3));
        assertNull(load(request("no.such", 1, -1, ""), 3));
        // The second request with the same key joins the first one's pending list instead of
        // starting another fetch.
        assertEquals(2, ((List) TypefaceCache.pendingRequests.get("no.such-pkg-q-3")).size());
        TypefaceCache.executor.submit(() -> { }).get();
        idle();
        assertEquals(Arrays.asList(-1, -1), got);
        // Delivering the result removes the shared pending entry.
        assertFalse(TypefaceCache.pendingRequests.containsKey("no.such-pkg-q-3"));
    }

    @Test
    public void fontFilesGoThroughHelper() {
        assertTrue(TypefaceLoader.platformHelper instanceof ApiLevel29Helper);
        // An empty FontInfo goes through the platform helper and fails with reason -3.
        assertNull(load(new FontInfo(new FontInfo.Entry[0]), 0));
        assertEquals(Arrays.asList(-3), got);
    }
}
