/*
 * Loads an emoji table from a byte buffer and checks three things. IntVectorReader reads an
 * entry's id and codepoints, and absent fields read as zero. EmojiTextWatcher marks emoji in typed
 * text once EmojiManager has loaded. EmojiManager.process enforces its argument and state rules.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import java.nio.ByteBuffer;
import java.util.HexFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmojiTest {
    // root list [entry {id 1f600, codepoints [1f468 200d]}]
    static final String HEX = "0c00000008000c00040008000800000001000000040000000100000018000000"
            + "12000c00040000000000000000000000080000001400000000f60100040000000200000068f401000d200000";
    /**
     * Three UTF-16 chars, a surrogate pair followed by U+200D, matching the two codepoints of the
     * table's one entry.
     */
    static final String MAN_ZWJ = "\uD83D\uDC68\u200D";

    /**
     * ByteBuffer.wrap reads straight from the given array, so a table built after bytes are edited
     * sees the edits.
     */
    static TableProvider repo(byte[] bytes) {
        return new TableProvider(RootTable.getRoot(ByteBuffer.wrap(bytes)));
    }

    @Test
    public void readerReadsEntryAndAbsentFields() {
        byte[] bytes = HexFormat.of().parseHex(HEX);
        IntVectorReader reader = new IntVectorReader(repo(bytes), 0);
        assertTrue(reader.toString().endsWith(", id:1f600, codepoints:1f468 200d "));
        assertEquals(0x200D, reader.getCodepoints(1));
        bytes[36] = 0; // entry vtable: id absent
        bytes[48] = 0; // codepoints absent
        reader = new IntVectorReader(repo(bytes), 0);
        // With both fields gone the id reads 0, the codepoint list is empty and getCodepoints
        // returns 0.
        assertTrue(reader.toString().endsWith(", id:0, codepoints:"));
        assertEquals(0, reader.getCodepoints(0));
    }

    @Test
    public void typingMarksEmojiOnceLoaded() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        HostView view = new HostView(activity);
        activity.setContentView(view);
        EmojiTextWatcher watcher = new EmojiTextWatcher(view);
        view.addTextChangedListener(watcher);
        EmojiManager manager = EmojiManager.create();
        manager.load();
        view.append("a" + MAN_ZWJ);
        view.append("b");
        // Text typed before loading registers a single init callback, not one per edit.
        assertEquals(1, manager.initCallbacks.size());
        Editable text = view.getText();
        // The selection is set before loading so the check below can confirm that adding spans
        // leaves it unchanged.
        Selection.setSelection(text, 2, 5);
        manager.onLoaded(repo(HexFormat.of().parseHex(HEX)));
        // Spans appear only after the main looper runs the work queued by onLoaded.
        shadowOf(Looper.getMainLooper()).idle();
        EmojiSpan[] spans = text.getSpans(0, text.length(), EmojiSpan.class);
        assertEquals(1, spans.length);
        // The one span covers chars 1 to 4, the three emoji chars after "a"; the trailing "b"
        // stays outside it.
        assertEquals(1, text.getSpanStart(spans[0]));
        assertEquals(4, text.getSpanEnd(spans[0]));
        assertEquals(2, Selection.getSelectionStart(text));
        assertEquals(5, Selection.getSelectionEnd(text));
        // Once loading is done, newly typed emoji are marked without another load.
        view.append(MAN_ZWJ);
        assertEquals(2, text.getSpans(0, text.length(), EmojiSpan.class).length);
        // With the watcher disabled, new text gets no span.
        watcher.enabled = false;
        view.append(MAN_ZWJ);
        assertEquals(2, text.getSpans(0, text.length(), EmojiSpan.class).length);
    }

    @Test
    public void processRules() {
        EmojiManager manager = EmojiManager.create();
        // Processing before onLoaded is refused.
        assertThrows(IllegalStateException.class, () -> manager.process("x", 0, 1));
        manager.onLoaded(repo(HexFormat.of().parseHex(HEX)));
        // Null text gives null back. A start greater than the end is rejected.
        assertNull(manager.process(null, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> manager.process("x", 1, 0));
        String plain = "x" + MAN_ZWJ.substring(0, 2);
        // The surrogate pair without its joiner matches nothing, and the same String instance is
        // returned.
        assertSame(plain, manager.process(plain, 0, 3));
        // A trailing U+FE0F is pulled into the span, so it ends at 5. The result is a new
        // Spannable.
        Spannable copy = (Spannable) manager.process("x" + MAN_ZWJ + "\uFE0F", 0, 5);
        EmojiSpan[] spans = copy.getSpans(0, 5, EmojiSpan.class);
        assertEquals(1, spans.length);
        assertEquals(5, copy.getSpanEnd(spans[0]));
        // Reprocessing a Spannable returns that same object and adds no second span over the
        // marked range.
        assertSame(copy, manager.process(copy, 2, 3));
        assertEquals(1, copy.getSpans(0, 5, EmojiSpan.class).length);
    }
}
