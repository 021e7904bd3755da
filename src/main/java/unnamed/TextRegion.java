/*
 * A piece of recognised text with its box, corner points and language. A non-null matrix maps the
 * box and the corner points.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

public class TextRegion {
    public final String text;
    public final Rect boundingBox;
    public final Point[] cornerPoints;
    public final String language;

    /**
     * cornerPoints must hold only Point objects; toArray copies them into a new array, so mapping
     * replaces slots of that array and leaves the caller's list and points unchanged.
     */
    public TextRegion(String text, Rect box, List cornerPoints, String language, Matrix matrix) {
        this.text = text;
        this.language = language;
        Point[] points = (Point[]) cornerPoints.toArray(new Point[0]);
        if (matrix != null) {
            // mapRect yields the bounds of the transformed box, so under rotation it is the
            // enclosing axis-aligned rectangle; round snaps each edge to the nearest int.
            RectF mapped = new RectF(box);
            matrix.mapRect(mapped);
            box = new Rect();
            mapped.round(box);
            // mapPoints works on a flat array packed x0,y0,x1,y1,…; for example, (3,4) under a
            // scale of 2 comes back as (6,8).
            float[] xy = new float[points.length * 2];
            for (int i = 0; i < points.length; i++) {
                xy[2 * i] = points[i].x;
                xy[2 * i + 1] = points[i].y;
            }
            matrix.mapPoints(xy);
            for (int i = 0; i < points.length; i++) {
                points[i] = new Point(Math.round(xy[2 * i]), Math.round(xy[2 * i + 1]));
            }
        }
        this.boundingBox = box;
        this.cornerPoints = points;
    }
}
