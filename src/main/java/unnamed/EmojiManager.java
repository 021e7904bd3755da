/*
 * Process-wide emoji manager. Load states: 0 loading, 1 loaded, 2 failed, 3 not started. When
 * loading ends, the waiting init callbacks are handed over once, on the main thread. process marks
 * each known emoji sequence in a text with an EmojiSpan.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class EmojiManager {
    public static volatile EmojiManager instance;
    public final ReadWriteLock lock = new ReentrantReadWriteLock();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Set<EmojiInitCallback> initCallbacks = new LinkedHashSet<>();
    public volatile int loadState = 3;
    public TableProvider repo;

    public static EmojiManager get() {
        EmojiManager manager = instance;
        if (manager == null) {
            throw new IllegalStateException("EmojiManager is not initialized");
        }
        return manager;
    }

    /** Creates the shared manager in state 3; load and then onLoaded or onFailed move it on. */
    public static EmojiManager create() {
        instance = new EmojiManager();
        return instance;
    }

    public void load() {
        lock.writeLock().lock();
        try {
            loadState = 0;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void onLoaded(TableProvider provider) {
        repo = provider;
        finish(1, null);
    }

    public void onFailed(Throwable error) {
        finish(2, error);
    }

    private void finish(int state, Throwable error) {
        List<EmojiInitCallback> callbacks;
        lock.writeLock().lock();
        try {
            loadState = state;
            callbacks = new ArrayList<>(initCallbacks);
            initCallbacks.clear();
        } finally {
            lock.writeLock().unlock();
        }
        mainHandler.post(new InitCallbackTask(callbacks, state, error));
    }

    public int getLoadState() {
        lock.readLock().lock();
        try {
            return loadState;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Marks every known sequence in start..end, the longest one at each place, together with a
     * directly following U+FE0F. A Spannable is marked in place after its old EmojiSpans in the
     * range are removed; other text comes back as a marked copy, or unchanged without a match.
     */
    public CharSequence process(CharSequence text, int start, int end) {
        if (getLoadState() != 1) {
            throw new IllegalStateException("Not initialized yet");
        }
        if (start < 0 || end < 0 || start > end) {
            throw new IllegalArgumentException("start " + start + ", end " + end);
        }
        if (text == null) {
            return null;
        }
        if (start > text.length() || end > text.length()) {
            throw new IllegalArgumentException("range beyond length " + text.length());
        }
        if (text.length() == 0 || start == end) {
            return text;
        }
        if (text instanceof Spannable) {
            Spannable spannable = (Spannable) text;
            for (EmojiSpan span : spannable.getSpans(start, end, EmojiSpan.class)) {
                start = Math.min(start, spannable.getSpanStart(span));
                end = Math.max(end, spannable.getSpanEnd(span));
                spannable.removeSpan(span);
            }
        }
        List<EmojiSpan> spans = new ArrayList<>();
        List<int[]> ranges = new ArrayList<>();
        int i = start;
        while (i < end) {
            List<Integer> codepoints = new ArrayList<>();
            List<Integer> ends = new ArrayList<>();
            for (int j = i; j < end && codepoints.size() < repo.longest; ) {
                int cp = Character.codePointAt(text, j);
                j += Character.charCount(cp);
                codepoints.add(cp);
                ends.add(j);
            }
            int n = codepoints.size();
            while (n > 0 && !repo.entries.containsKey(codepoints.subList(0, n))) {
                n--;
            }
            if (n == 0) {
                i += Character.charCount(Character.codePointAt(text, i));
                continue;
            }
            int matchEnd = ends.get(n - 1);
            if (matchEnd < end && text.charAt(matchEnd) == '\uFE0F') {
                matchEnd++;
            }
            spans.add(new EmojiSpan(repo.entries.get(codepoints.subList(0, n))));
            ranges.add(new int[] {i, matchEnd});
            i = matchEnd;
        }
        if (spans.isEmpty()) {
            return text;
        }
        Spannable result = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        for (int k = 0; k < spans.size(); k++) {
            result.setSpan(spans.get(k), ranges.get(k)[0], ranges.get(k)[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }
}
