/*
 * Runs unrelated helpers under Robolectric: composite keys and back-stack entries, exclusion-rect
 * value cleanup, TimingTracker's sample windows and their log output, MultiListener's level
 * filter, SearchViewAction modes, PrecomputedTextPredicate and AdaptiveIconHelper. Logs are read
 * back through ShadowLog and time is moved with ShadowSystemClock.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.text.PrecomputedText;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.widget.SearchView;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void keysAndEntries() {
        KeyComponent k = new KeyComponent();
        CompositeKey key = new CompositeKey(new Dispatcher(k, 5, (byte) 0));
        assertEquals(key, new CompositeKey(new Dispatcher(k, 5, (byte) 0)));
        // The hash covers four slots, the component, 5 and two nulls here, so equal inputs give
        // equal keys.
        assertEquals(Arrays.hashCode(new Object[] {k, 5, null, null}), key.hashCode());
        assertNotEquals(key, new CompositeKey(new Dispatcher(k, 6, (byte) 0)));
        assertNotEquals(key, new CompositeKey(new Dispatcher(new KeyComponent(), 5, (byte) 0)));
        // The first argument must be a KeyComponent; a String fails in the constructor.
        assertThrows(ClassCastException.class, () -> new CompositeKey(new Dispatcher("k", 5, (byte) 0)));

        BackStackEntry entry = new BackStackEntry(new Dispatcher(null, null, (byte) 0));
        assertTrue(entry.toString().matches("BackStackEntry\\{[0-9a-f]+\\}"));
        entry.index = 3;
        // Once the index is set, toString adds " #3" after the hex id.
        assertTrue(entry.toString().matches("BackStackEntry\\{[0-9a-f]+ #3\\}"));
        assertThrows(NullPointerException.class, () -> new BackStackEntry(null));

        // Zeros and duplicates are dropped and the rest sorted: {3, 0, 3, 1} gives {1, 3}.
        assertArrayEquals(new int[] {1, 3}, ExclusionRectHelper.sortUniquePositive(new int[] {3, 0, 3, 1}));
        int[] clean = {2, 1};
        // An array with no zero or repeat is returned as the same object, still in the order 2, 1.
        assertSame(clean, ExclusionRectHelper.sortUniquePositive(clean));
    }

    @Test
    public void timingWindows() {
        TimingTracker tracker = new TimingTracker("t");
        tracker.close();
        // close without start logs this warning under "Warnings" and records no sample.
        assertEquals("Did you forget to call start()?", ShadowLog.getLogsForTag("Warnings").get(0).msg);
        assertEquals(0, tracker.sampleCount);
        tracker.start();
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        tracker.close();
        assertEquals(1, tracker.sampleCount);
        // 20 ms are recorded as 20000, so samples are in microseconds.
        assertEquals(20000, tracker.minValue);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // A second later, the next sample begins a new window: the count is back to 1 and the
        // maximum is 7.
        tracker.addSample(7);
        assertEquals(1, tracker.sampleCount);
        assertEquals(7, tracker.maxValue);
        for (int i = 1; i < 500; i++) {
            tracker.addSample(1);
        }
        // The 499 extra samples bring the window to 500 and it flushes, resetting the count to 0.
        // The StatsLog tag then holds 10 lines in all.
        assertEquals(0, tracker.sampleCount);
        assertEquals(10, ShadowLog.getLogsForTag("StatsLog").size());
        NoopTrace.NOOP_TRACE.start();
        NoopTrace.NOOP_TRACE.addSample(1);
        NoopTrace.NOOP_TRACE.close();
        // The no-op trace counts nothing, and its close without a real start logs no further
        // warning; the count stays at 1.
        assertEquals(0, NoopTrace.NOOP_TRACE.sampleCount);
        assertEquals(1, ShadowLog.getLogsForTag("Warnings").size());
    }

    @Test
    public void listenerFansOut() {
        MultiListener listener = new MultiListener(ctx, new LoggingOptions());
        listener.dispatch(new VehicleMessage(Log.INFO, "hi"));
        listener.dispatch(new VehicleMessage(Log.DEBUG, "quiet"));
        // With default LoggingOptions the INFO message is logged and the DEBUG one is dropped.
        assertEquals(1, ShadowLog.getLogsForTag("VehicleLog").size());
        assertEquals("hi", ShadowLog.getLogsForTag("VehicleLog").get(0).msg);
        assertThrows(NullPointerException.class, () -> new MultiListener(ctx, null));
    }

    @Test
    public void searchViewActions() {
        int[] refreshed = {0};
        SearchView view = new SearchView(ctx) {
            @Override
            public void m() {
                refreshed[0]++;
            }
        };
        // Mode 0 calls m once.
        new SearchViewAction(view, (byte) 0).run();
        assertEquals(1, refreshed[0]);
        MatrixCursor other = new MatrixCursor(new String[] {"_id"});
        view.O = new DataAdapter(ctx, other) {
            public View newView(Context c, Cursor k, ViewGroup g) { return null; }
            public void bindView(View v, Context c, Cursor k) { }
        };
        new SearchViewAction(view, (byte) 1).run();
        // Mode 1 leaves the cursor open when O holds a plain DataAdapter.
        assertFalse(other.isClosed());
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1});
        view.O = new SuggestionAdapter(ctx, cursor);
        new SearchViewAction(view, (byte) 1).run();
        // With a SuggestionAdapter in O, mode 1 closes its cursor and the adapter's cursor becomes
        // null.
        assertTrue(cursor.isClosed());
        assertNull(view.O.getCursor());
    }

    @Test
    public void predicateAndIcons() {
        PrecomputedTextPredicate predicate = new PrecomputedTextPredicate((byte) 0);
        // Mode 0 accepts only PrecomputedText instances, not plain strings.
        assertFalse(predicate.accepts("x"));
        assertTrue(predicate.accepts(PrecomputedText.create("x", new PrecomputedText.Params.Builder(new TextPaint()).build())));
        ColorDrawable bg = new ColorDrawable(1);
        ColorDrawable fg = new ColorDrawable(2);
        AdaptiveIconDrawable icon = (AdaptiveIconDrawable) AdaptiveIconHelper.createAdaptiveDrawable(bg, fg);
        assertSame(bg, icon.getBackground());
        assertSame(fg, icon.getForeground());
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A bitmap gives an adaptive-bitmap Icon rather than a drawable.
        assertEquals(Icon.TYPE_ADAPTIVE_BITMAP, AdaptiveIconHelper.createAdaptiveIcon(bitmap).getType());
    }
}
