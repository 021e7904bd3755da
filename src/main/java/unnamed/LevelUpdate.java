/*
 * Shows one mic test window on the main thread: its level, the peak so far, clipping and the loud
 * frames counted against the noise floor.
 */
package unnamed;

import com.allavik.tesla.MicTestActivity;

public final class LevelUpdate implements Runnable {
    public final MicTestActivity activity;
    public final double db;
    public final boolean clipped;

    public LevelUpdate(MicTestActivity activity, double db, boolean clipped) {
        this.activity = activity;
        this.db = db;
        this.clipped = clipped;
    }

    @Override
    public final void run() {
        activity.showLevel(db, clipped);
    }
}
