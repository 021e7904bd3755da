/*
 * Builds a Typeface from a FontInfo, or null on failure. This base picks the entry nearest the
 * style (bit 1 bold = weight 700, bit 2 italic), copies its resource to a temporary file in the
 * cache dir and loads the typeface from there.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.FontStyle;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FontHelper {

    public Typeface createFromFamily(Context context, FontInfo family, Resources resources, int style) {
        int weight = (style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL;
        boolean italic = (style & Typeface.ITALIC) != 0;
        FontInfo.Entry best = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontInfo.Entry entry : family.entries) {
            int score = Math.abs(entry.weight - weight) * 2 + (entry.italic == italic ? 0 : 1);
            if (score < bestScore) {
                best = entry;
                bestScore = score;
            }
        }
        if (best == null) {
            return null;
        }
        File file = null;
        try (InputStream in = resources.openRawResource(best.resourceId)) {
            file = File.createTempFile(".font", null, context.getCacheDir());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Typeface.createFromFile(file);
        } catch (Exception e) {
            return null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }
}
