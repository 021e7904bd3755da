/*
 * TextRegion subclass that passes value, rect, list, string and matrix unchanged to its parent
 * constructor.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Rect;

import java.util.List;

public final class GeometryRecord extends TextRegion {
    public GeometryRecord(String value, Rect rect, List list, String str, Matrix matrix) {
        super(value, rect, list, str, matrix);
    }
}
