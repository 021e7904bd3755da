/*
 * A transparent, short-lived activity that reads the clipboard once its window has focus (Android
 * only lets the focused app read it), pulls a drop-off address out of the text and hands it to the
 * running accessibility service. Every path ends in deliverAddress, which the handled flag lets
 * run only once: either after the focus read with the parsed address or null, or after a 1.5 s
 * timeout with null. Delivery reports a hit through sendAddr tagged "clip", or a miss through
 * clipMiss, and then closes the activity without animation.
 */
package com.allavik.tesla;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import unnamed.AddressParser;

// 获得窗口焦点后读取剪贴板中的地址，交给无障碍服务，然后立即关闭（无切换动画）。
public class ClipReadActivity extends Activity {

    public static final int NO_ANIMATION = 0;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the first deliverAddress; later calls from the timeout or a repeated focus gain
     * return at once.
     */
    public boolean handled;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(NO_ANIMATION, NO_ANIMATION);

        // 1.5 秒内未读到剪贴板时按未命中处理并关闭
        handler.postDelayed(() -> deliverAddress(null), 1500);
    }

    public final void deliverAddress(String addr) {
        if (handled) return;
        handled = true;
        // Cancels the pending timeout so it cannot fire after a focus read has already delivered.
        handler.removeCallbacksAndMessages(null);
        // With no service instance nothing is sent, but the activity still finishes.
        DasherAccessibilityService service = DasherAccessibilityService.INSTANCE;
        if (service != null) {
            if (addr != null) service.sendAddr(addr, "clip"); else service.clipMiss();
        }
        finish();
        overridePendingTransition(NO_ANIMATION, NO_ANIMATION);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus is ignored; reading waits for a focus gain.
        if (!hasFocus) return;
        String addr = null;
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm == null || !cm.hasPrimaryClip()) { Log.i("DasherTesla", "CLIP none"); }
            else {
                ClipDescription desc = cm.getPrimaryClipDescription();
                boolean stale = false;
                if (desc != null) {
                    long ts = desc.getTimestamp();
                    long age = System.currentTimeMillis() - ts;
                    // 超过 5 分钟的剪贴板内容视为过期
                    if (ts > 0 && age > 300000) {
                        Log.i("DasherTesla", "CLIP stale " + (age / 1000) + "s");
                        stale = true;
                    }
                }
                if (!stale) {
                ClipData cd = cm.getPrimaryClip();
                if (cd == null || cd.getItemCount() == 0) { Log.i("DasherTesla", "CLIP empty"); }
                else {
                    // coerceToText turns non-text clips such as URIs into text; anything over 300
                    // characters counts as not an address.
                    CharSequence txt = cd.getItemAt(0).coerceToText(this);
                    if (txt == null || txt.length() == 0 || txt.length() > 300) { Log.i("DasherTesla", "CLIP notext"); }
                    else {
                        List<String> lines = new ArrayList<String>();
                        // Splitting accepts both \n and \r\n line ends; lines are trimmed and
                        // blank ones dropped, so "12 Main St\r\n\r\nApt 4" gives two lines.
                        for (String line : txt.toString().split("\\r?\\n"))
                            if (!line.trim().isEmpty()) lines.add(line.trim());
                        addr = AddressParser.findDropoffAddress(lines, true);
                        Log.i("DasherTesla", "CLIP " + (addr != null ? "hit" : "no addr") + " lines=" + lines.size());
                        // A result under five characters is treated as a miss, so it reaches the
                        // service as clipMiss.
                        if (addr != null && addr.length() < 5) addr = null;
                    }
                }
                }
            }
        } catch (Exception ex) { Log.i("DasherTesla", "CLIP err " + ex); }
        // Runs even after an exception, in which case addr is normally still null and a miss is
        // reported.
        deliverAddress(addr);
    }
}
