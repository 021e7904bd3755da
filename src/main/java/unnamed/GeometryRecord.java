/*
 * TextRegion subclass that passes text, box, cornerPoints, language and matrix unchanged to its
 * parent constructor.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Rect;

import java.util.List;

public final class GeometryRecord extends TextRegion {
    public GeometryRecord(String text, Rect box, List cornerPoints, String language, Matrix matrix) {
        super(text, box, cornerPoints, language, matrix);
    }
}
