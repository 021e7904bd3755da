/*
 * Keeps gesture settings for a HostView, taking the host's Context at construction, and chooses an
 * API 29+ or legacy helper by SDK level. sortUniquePositive normalises an id list into sorted,
 * distinct, positive values.
 */
package unnamed;

import android.content.Context;
import android.graphics.RectF;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public final class ExclusionRectHelper {

    public int gestureMode = 0;
    public float minScale = -1f;
    public float maxScale = -1f;
    public float currentScale = -1f;
    public int[] exclusionIds = new int[0];
    public boolean active = false;
    public final HostView host;
    public final Context context;

    static {
        new RectF();
        new ConcurrentHashMap<>();
        new ConcurrentHashMap<>();
    }

    public ExclusionRectHelper(HostView host) {
        this.host = host;
        this.context = host.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            new GestureHelperApi29();
        } else {
            new GestureHelperLegacy();
        }
    }

    /**
     * Sorts the caller's array in place, then drops zero, negative and repeated ids. When nothing
     * was dropped, the same now-sorted array is returned. For example, {3,0,3,1} sorts to
     * {0,1,3,3} and yields a new array {1,3}.
     */
    public static int[] sortUniquePositive(int[] ids) {
        int count = ids.length;
        if (count != 0) {
            Arrays.sort(ids);
            ArrayList<Integer> unique = new ArrayList<>();
            for (int id : ids) {
                if (id > 0) {
                    // The input is sorted ascending and values are appended in order, so unique
                    // stays sorted and binary search holds.
                    if (Collections.binarySearch(unique, id) < 0) {
                        unique.add(id);
                    }
                }
            }
            // Equal sizes mean every id survived, so no copy is made.
            if (count != unique.size()) {
                int[] out = new int[unique.size()];
                for (int ndx = 0; ndx < out.length; ndx++) {
                    out[ndx] = unique.get(ndx);
                }
                return out;
            }
        }
        return ids;
    }
}
