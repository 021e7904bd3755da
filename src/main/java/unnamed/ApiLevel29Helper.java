/*
 * FontHelper for API 29 and up: all entries go into one font family, with the style picked from it.
 * Entries that cannot be read are skipped; with none left the result is null.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;

import java.io.IOException;

public final class ApiLevel29Helper extends FontHelper {

    @Override
    public Typeface createFromFamily(Context context, FontInfo family, Resources resources, int style) {
        FontFamily.Builder builder = null;
        for (FontInfo.Entry entry : family.entries) {
            try {
                Font font = new Font.Builder(resources, entry.resourceId).setWeight(entry.weight)
                        .setSlant(entry.italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT).setTtcIndex(entry.ttcIndex)
                        .setFontVariationSettings(entry.variationSettings).build();
                if (builder == null) {
                    builder = new FontFamily.Builder(font);
                } else {
                    builder.addFont(font);
                }
            } catch (IOException e) {
                // an unreadable entry is left out
            }
        }
        if (builder == null) {
            return null;
        }
        FontStyle fontStyle = new FontStyle((style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL,
                (style & Typeface.ITALIC) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);
        return new Typeface.CustomFallbackBuilder(builder.build()).setStyle(fontStyle).build();
    }
}
