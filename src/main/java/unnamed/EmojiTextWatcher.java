/*
 * Feeds typed text to the shared EmojiManager. onTextChanged handles insertions in place when
 * processing is available; otherwise it registers one reused EmojiInitCallback so the host view is
 * revisited once loading ends. reprocessEditText is a static path that reruns processing over a
 * whole EditText while keeping its selection. Clearing enabled turns the watcher off without
 * detaching it.
 */
package unnamed;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Arrays;

public final class EmojiTextWatcher implements TextWatcher {
    public EmojiInitCallback initCallback;
    public final HostView editText;
    public boolean enabled;

    public EmojiTextWatcher(HostView hostView) {
        this.editText = hostView;
        this.enabled = true;
    }

    /**
     * Acts only for mode 1 and an attached editor. Processing may replace spans, so the selection
     * is read first and restored afterwards: a full range if both ends are valid, else a cursor at
     * whichever end is valid, else nothing.
     */
    public static void reprocessEditText(EditText editText, int mode) {
        if (mode == 1 && editText != null && editText.isAttachedToWindow()) {
            Editable editableText = editText.getEditableText();
            int selectionStart = Selection.getSelectionStart(editableText);
            int selectionEnd = Selection.getSelectionEnd(editableText);
            EmojiManager.get().process(editableText, 0, editableText == null ? 0 : editableText.length());
            if (selectionStart >= 0 && selectionEnd >= 0) {
                Selection.setSelection(editableText, selectionStart, selectionEnd);
            } else {
                if (selectionStart >= 0) {
                    Selection.setSelection(editableText, selectionStart);
                    return;
                }
                if (selectionEnd >= 0) {
                    Selection.setSelection(editableText, selectionEnd);
                }
            }
        }
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        // Skips preview rendering, a disabled watcher, a manager not yet created, non-spannable
        // text and edits that remove more than they add. Example: replacing 2 characters with 1
        // (before 2, count 1) is ignored.
        if (this.editText.isInEditMode() || !this.enabled || EmojiManager.instance == null || before > count || !(text instanceof Spannable)) {
            return;
        }
        // State 1 processes just the inserted range start..start+count at once; states 0 and 3
        // fall through to callback registration; any other state returns.
        int loadState = EmojiManager.get().getLoadState();
        if (loadState != 0) {
            if (loadState != 1) {
                if (loadState != 3) {
                    return;
                }
            } else {
                EmojiManager.get().process(text, start, count + start);
                return;
            }
        }
        EmojiManager manager = EmojiManager.get();
        // Created once per watcher, so repeated edits reuse one callback.
        if (this.initCallback == null) {
            this.initCallback = new EmojiInitCallback(this.editText);
        }
        manager.lock.writeLock().lock();
        try {
            // The state is read again under the write lock because it may have changed since the
            // check above. A state of 1 or 2 now gets the callback posted to mainHandler;
            // otherwise it waits in initCallbacks, so no callback is lost between the two checks.
            if (manager.loadState == 1 || manager.loadState == 2) {
                manager.mainHandler.post(new InitCallbackTask(Arrays.asList(this.initCallback), manager.loadState, null));
            } else {
                manager.initCallbacks.add(this.initCallback);
            }
        } finally {
            manager.lock.writeLock().unlock();
        }
    }
}
