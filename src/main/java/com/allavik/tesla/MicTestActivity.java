/*
 * Microphone test: while testing, MicTestTask records 50 ms windows on a worker thread and posts
 * each level here. The screen shows the level in dB, the peak, clipping, and the loud frames
 * counted against the noise floor (the tenth percentile of the recent levels).
 */
package com.allavik.tesla;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import unnamed.CarVoiceMessages;
import unnamed.MicTestTask;

public class MicTestActivity extends Activity {
    /**
     * Starting value for peakDb on each run, and the level noiseFloorDb returns when no window has
     * been recorded yet.
     */
    public static int DEFAULT_LEVEL = -90;

    /**
     * Volatile, so a change made by stopTest on the main thread is visible to the worker thread
     * that startTest hands this activity to.
     */
    public volatile boolean testing;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread, where the
     * views may be touched.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int frameCount;
    public double peakDb = DEFAULT_LEVEL;
    public int loudFrames;
    /** The last 100 window levels (5 s), written round-robin at sampleIndex. */
    public double[] samples = new double[100];
    /**
     * noiseFloorDb reads this as the count of windows written, capped at samples.length; resetting
     * it to 0 hides the previous run's values.
     */
    public int sampleIndex;

    private TextView level;
    private Button toggle;
    /**
     * Read once per activity instance, so every label keeps one language for the whole screen's
     * life.
     */
    private final boolean zh = CarVoiceMessages.isChinese();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 60, 40, 40);
        level = new TextView(this);
        level.setTextSize(18);
        toggle = new Button(this);
        toggle.setOnClickListener(v -> { if (testing) stopTest(); else startTest(); });
        root.addView(toggle);
        root.addView(level);
        setContentView(root);
        // showIdle goes through stopTest, which gives the button its first label before any tap.
        showIdle();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground always clears testing, whatever state the test was in.
        stopTest();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Only the first result is looked at; on a grant startTest runs again and now passes its
        // permission check.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startTest();
    }

    private void startTest() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        // Counters are reset before testing turns true, so a new run carries no peak or counts
        // over from the last one.
        frameCount = 0;
        loudFrames = 0;
        sampleIndex = 0;
        peakDb = DEFAULT_LEVEL;
        testing = true;
        toggle.setText(zh ? "停止" : "Stop");
        new Thread(new MicTestTask(this, zh, (byte) 2)).start();
    }

    private void stopTest() {
        testing = false;
        toggle.setText(zh ? "开始测试" : "Start test");
    }

    private void showIdle() {
        stopTest();
        level.setText(zh ? "点开始，对着手机说话" : "Tap start and speak to the phone");
    }

    public double noiseFloorDb() {
        // With 7 windows, filled is 7 and sorted[0], the quietest, is returned; with 250 windows,
        // filled is 100 and sorted[10] is returned.
        int filled = Math.min(sampleIndex, samples.length);
        if (filled == 0) return DEFAULT_LEVEL;
        // Sorting a copy leaves the round-robin order in samples intact.
        double[] sorted = Arrays.copyOf(samples, filled);
        Arrays.sort(sorted);
        return sorted[filled / 10];
    }

    public void showLevel(double db, boolean clipped) {
        // Locale.US keeps a dot as the decimal mark on any device; the lines are level, peak with
        // an optional clipping flag, then loud frames over all frames.
        level.setText(String.format(Locale.US, "%.1f dB\n%s %.1f dB%s\n%s %d / %d",
                db, zh ? "峰值" : "Peak", peakDb, clipped ? (zh ? "  削波!" : "  CLIPPING") : "",
                zh ? "响亮帧" : "Loud frames", loudFrames, frameCount));
    }

    public void showError(String msg) {
        stopTest();
        level.setText(msg);
    }
}
