/*
 * Marks one emoji sequence found by EmojiManager and holds its metadata entry. It measures and
 * draws the covered text with the given paint.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class EmojiSpan extends ReplacementSpan {
    public final IntVectorReader entry;

    public EmojiSpan(IntVectorReader entry) {
        this.entry = entry;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
    }
}
