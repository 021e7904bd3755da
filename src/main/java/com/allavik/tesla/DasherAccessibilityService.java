/*
 * Runs as an accessibility service that reads the text of the foreground gig-app screen, pulls a
 * dropoff address from it and shares that address to the car app, with a draggable overlay button
 * and a label showing what was sent. Accessibility events feed a throttled scan() that drives two
 * optional features: GPS mileage bookkeeping kept in the shared mileLog and appended to a CSV
 * file, and automatic car commands deduplicated per kind. Manual sends go readAndSend() →
 * sendAddr() → sendToTesla(), or sendReturn() for the remembered pickup, and each is gated by the
 * stored licence fields. The button colour, label and the lastSent/lastSentAt dedupe state are
 * updated only after a send succeeds. Overlay and location work runs on the main-looper handler,
 * while car commands run on a separate thread.
 */
package com.allavik.tesla;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ActivationTask;
import unnamed.AddressParser;
import unnamed.CarAlertManager;
import unnamed.CarVoiceMessages;
import unnamed.CarVoiceParser;
import unnamed.FabTouchListener;
import unnamed.LicenseUtils;
import unnamed.PostResultTask;
import unnamed.MicTestTask;
import unnamed.ServiceTask;
import unnamed.ServiceTextTask;
import unnamed.DigitJoiner;
import unnamed.TripSummary;
import unnamed.TtsInitListener;

/**
 * 核心：读订单 app 屏 → 抽地址 → 发特斯拉；另有悬浮按钮、自动模式和 GPS 记里程。
 */
public class DasherAccessibilityService extends AccessibilityService {
    /**
     * Set in onServiceConnected and cleared in onDestroy, so it is non-null only while the service
     * is connected.
     */
    public static DasherAccessibilityService INSTANCE;
    private static final String TAG = "DasherTesla";
    private static final int GREEN = Color.rgb(0x2E,0xA8,0x43); // 空闲
    private static final int RED   = Color.rgb(0xE8,0x2B,0x2B); // 刚发了地址
    private static final int BLUE  = Color.rgb(0x1E,0x88,0xE5); // 刚发了返程地址
    /**
     * Stays null if construction throws; fail() and speak() check for null before playing a tone.
     */
    private ToneGenerator tone;

    // —— 悬浮按钮：显示 app 图标，发地址后变色 4 秒再回绿；旁边的标签显示刚发的地址。
    private View fab;
    /**
     * Kept apart from the view so setFabColor can recolour the button in place without rebuilding
     * it.
     */
    private GradientDrawable fabBg;
    private WindowManager wm;
    private WindowManager.LayoutParams lpFab;
    private TextView addrView;
    private WindowManager.LayoutParams lpLabel;
    /**
     * Main-looper handler that serialises overlay changes, delayed colour resets, toasts and the
     * trailing scan onto the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    /**
     * Flips to true only when TTS init reports SUCCESS; until then speak() falls back to a tone.
     */
    private boolean ttsReady = false;
    /**
     * Together with lastSentAt, this is the 8-second duplicate-send guard in sendAddr; both are
     * written only after a send succeeds.
     */
    private String lastSent = "";
    private long lastSentAt = 0;
    private String lastPickup = "";  // 【取餐】地址，供长按再发【返程】
    private String lastCity = "";    // 上次读到的城市，给热点地址补上后缀
    private boolean clipPickup;      // 当前剪贴板读取流程是否发生在取餐屏
    private long lastScanAt = 0;     // 限流用
    private final Runnable trailingScan; // 事件停下 1.6s 后再扫一次
    /**
     * Package of the last accepted event; the trailing rescan runs only if the active window still
     * belongs to it.
     */
    private String scanPkg = "";
    // 自动模式去重：同一种指令 10 分钟内只触发一次
    private final Map<String,Long> autoSentAt = new ConcurrentHashMap<>();

    // === 里程：GPS 在送单期间自己记里程 ===
    static final String MILES_FILE = "miles.csv"; // Date,Start,End,Purpose,Destination,Miles,Pay
    /**
     * Single mutable trip state shared by scan(), which changes the delivery phase, and
     * onGpsLocation(), which adds miles to the current bucket.
     */
    private final TripSummary mileLog;
    /**
     * Non-null exactly while GPS mileage logging is active; scan() also uses it as the flag that
     * mileage mode is on.
     */
    private LocationListener gps;

    /**
     * lastLat starts as NaN so the first GPS fix only sets the origin and adds no distance; the
     * string fields start empty so later concat and CSV calls never see null.
     */
    public DasherAccessibilityService() {
        TripSummary log = new TripSummary();
        log.appName = "DoorDash";
        log.lastLat = Double.NaN;
        log.destination = "";
        log.offerPay = "";
        log.pay = "";
        mileLog = log;
        trailingScan = new ServiceTask(this, (byte) 2);
    }

    // 供其它包里的回调类调用
    public static void accessGreenFabAfterReturn(DasherAccessibilityService service) { service.greenFabAfterReturn(); }
    public static void accessRunAutoCommand(DasherAccessibilityService service, Context ctx, String kind, Handler h) {
        service.runAutoCommand(ctx, kind, h);
    }
    public static void accessEnsureFab(DasherAccessibilityService service) { service.ensureFab(); }
    public static void accessOnTtsInit(DasherAccessibilityService service, int status) { service.onTtsInit(status); }
    public static void accessRescan(DasherAccessibilityService service) { service.rescanIfSamePackage(); }
    public static void accessToggleFabNow(DasherAccessibilityService service) { service.toggleFabNow(); }
    public static void accessApplyMileLog(DasherAccessibilityService service, boolean on) { service.applyMileLog(on); }
    public static void accessShowLongToast(Context ctx, String s) { showLongToast(ctx, s); }
    public static void accessGreenFabAfterAddr(DasherAccessibilityService service) { service.greenFabAfterAddr(); }
    public static void accessToastNow(DasherAccessibilityService service, String s) { service.toastNow(s); }
    public static TextView accessAddrView(DasherAccessibilityService service) { return service.addrView; }
    public static View accessFab(DasherAccessibilityService service) { return service.fab; }
    public static WindowManager.LayoutParams accessLpFab(DasherAccessibilityService service) { return service.lpFab; }
    public static WindowManager.LayoutParams accessLpLabel(DasherAccessibilityService service) { return service.lpLabel; }
    public static WindowManager accessWm(DasherAccessibilityService service) { return service.wm; }
    public static int accessDp(DasherAccessibilityService service, float v) { return service.dp(v); }

    /**
     * Builds the overlay only once, as a rounded green box holding the launcher icon in a white
     * circle above an arrow, and a hidden translucent label beside it. If either addView fails, a
     * toast reports it and the overlay is taken down again, so ensureFab can build it later.
     */
    private void addFab() {
        if (fab != null) return;
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(7), dp(7), dp(7), dp(6));
        fabBg = new GradientDrawable();
        fabBg.setShape(GradientDrawable.RECTANGLE);
        fabBg.setCornerRadius(dp(16));
        fabBg.setColor(GREEN);
        box.setBackground(fabBg);
        box.setElevation(dp(6));
        FrameLayout logoFrame = new FrameLayout(this);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        logoFrame.setBackground(circle);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        logoFrame.addView(logo, new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
        box.addView(logoFrame, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView arrow = new TextView(this);
        arrow.setText("\u27a4");
        arrow.setTextColor(Color.WHITE);
        arrow.setTextSize(15);
        arrow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        arrowLp.topMargin = dp(2);
        box.addView(arrow, arrowLp);
        fab = box;
        // TYPE_APPLICATION_OVERLAY draws over other apps, and FLAG_NOT_FOCUSABLE keeps key input
        // with the app underneath.
        lpFab = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lpFab.gravity = Gravity.TOP | Gravity.START;
        lpFab.x = dp(10);
        lpFab.y = dp(210);
        addrView = new TextView(this);
        addrView.setText("");
        addrView.setTextColor(Color.WHITE);
        addrView.setTextSize(13);
        addrView.setPadding(dp(10), dp(6), dp(10), dp(6));
        addrView.setMaxWidth(dp(230));
        GradientDrawable labelBg = new GradientDrawable();
        labelBg.setCornerRadius(dp(10));
        labelBg.setColor(Color.argb(150, 0, 0, 0));
        addrView.setBackground(labelBg);
        addrView.setAlpha(0.88f);
        addrView.setVisibility(View.GONE);
        // 标签不抢焦点也不挡触摸
        lpLabel = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        lpLabel.gravity = Gravity.TOP | Gravity.START;
        // The label is placed 60dp right and 6dp below the button's start position; for example,
        // with x=10dp and y=210dp it lands at 70dp, 216dp.
        lpLabel.x = lpFab.x + dp(60);
        lpLabel.y = lpFab.y + dp(6);
        // Touch handling is delegated to the listener, which is given this service.
        fab.setOnTouchListener(new FabTouchListener(this));
        try {
            wm.addView(fab, lpFab);
            wm.addView(addrView, lpLabel);
        } catch (Exception e) { removeFab(); toast(getString(R.string.svc_fab_fail, e.getMessage())); }
    }

    /**
     * Each removal has its own try so a failure on one view still lets the other be removed. Both
     * fields are then nulled so ensureFab and toggleFabNow can rebuild the overlay.
     */
    private void removeFab() {
        try {
            if (fab != null) {
                if (wm != null) wm.removeView(fab);
            }
        } catch (Exception ignored) {}
        try {
            if (addrView != null) {
                if (wm != null) wm.removeView(addrView);
            }
        } catch (Exception ignored) {}
        this.fab = null;
        this.addrView = null;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; for example, at density 2.75, 7dp
     * gives 19.25 + 0.5 = 19.75, which truncates to 19px.
     */
    private int dp(float v) {
        return (int) (getResources().getDisplayMetrics().density * v + 0.5f);
    }

    /**
     * Appends one or more rows, possibly joined by newlines, to the CSV in app-private storage.
     * Write errors are only logged.
     */
    private void appendMiles(String csvLine) {
        File f = new File(getFilesDir(), MILES_FILE);
        // Existence is checked before the append-mode writer creates the file, so the header is
        // written exactly once, at the top of a new file.
        boolean create = !f.exists();
        try (Writer w = new FileWriter(f, true)) {
            if (create) w.write("Date,Start,End,Purpose,Destination,Miles,Pay\n");
            w.write(csvLine + "\n");
        } catch (Exception e) { Log.i(TAG, "MILES_ERR " + e.getMessage()); }
    }

    /**
     * Registers the instance, prepares tone and TTS (failures leave them null), shows the overlay,
     * then restores mileage logging from the "miles" preference.
     */
    @Override public void onServiceConnected() {
        super.onServiceConnected();
        CarAlertManager.startAlertThread(this);
        INSTANCE = this;
        int upgradeState = UpgradeWatch.state; // 触发 UpgradeWatch 的静态初始化
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(9100);
        Log.i(TAG, "onConnected genuine=" + LicenseUtils.isSignatureValid(this));
        // 常驻前台服务：进程长活
        KeepAliveService.start(this);
        LicenseUtils.maybeSendTrialReminder(this);
        try { tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME); } catch (Exception ignored) {}
        try { tts = new TextToSpeech(this, new TtsInitListener(this, (byte) 0)); } catch (Exception ignored) {}
        addFab();
        // setMileLog posts the GPS change to the main handler, so the listener is attached after
        // this method returns.
        setMileLog(getSharedPreferences("miles", Context.MODE_PRIVATE).getBoolean("on", false));
    }

    /**
     * Called via the TTS init listener; the language is set only after a successful init.
     */
    private void onTtsInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            ttsReady = true;
            tts.setLanguage(Locale.US);
        }
    }

    /**
     * Events from apps missing from the GIG table are dropped. Scanning happens only while auto
     * mode is on or GPS logging runs; it is throttled to once per 1.5 s, plus one trailing rescan
     * 1.6 s after the last event. For example, events at 0, 0.5 and 1.0 s scan once at 0 s, then
     * the rescan fires at 2.6 s.
     */
    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        if (gigApp(e.getPackageName()) == null) return;
        // 只在自动模式开或正在记里程时才自动扫
        if (!getSharedPreferences("auto", Context.MODE_PRIVATE).getBoolean("on",false) && gps == null) return;
        // The package is saved before throttling so the trailing rescan compares against the most
        // recent event's app.
        scanPkg = e.getPackageName().toString();
        // 事件一来就把补扫推迟到 1.6s 后，动静停了再扫一次
        ui.removeCallbacks(trailingScan);
        ui.postDelayed(trailingScan, 1600);
        // 限流：1.5s 内不重复扫
        if (System.currentTimeMillis() - lastScanAt < 1500) return;
        scan();
    }

    // 补扫：前台仍是同一个 app 才扫
    private void rescanIfSamePackage() {
        // Skips the rescan when there is no active window or its package changed, so a late timer
        // never reads some other app's screen.
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null && root.getPackageName() != null && scanPkg.equals(root.getPackageName().toString())) {
            scan();
        }
    }

    /**
     * Depth-first walk that collects every non-empty node text. Recursion stops below depth 60, so
     * very deep trees are cut off instead of growing the stack without limit.
     */
    private void collect(AccessibilityNodeInfo n, List<String> out, int d) {
        if (n == null || d > 60) return;
        CharSequence t = n.getText();
        if (t != null && t.length() > 0) out.add(t.toString());
        for (int i = 0; i < n.getChildCount(); i++) collect(n.getChild(i), out, d+1);
    }

    /**
     * Returns an empty list when there is no active window; callers then find no address.
     */
    private List<String> collectLines() {
        List<String> lines = new ArrayList<>();
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null) {
            List<String> nodes = new ArrayList<>(); collect(root, nodes, 0);
            // Multi-line node texts are split on LF or CRLF and trimmed, and blanks are dropped;
            // "A\n  B \n" yields "A" and "B".
            for (String t : nodes) for (String s : t.split("\\r?\\n")) { s=s.trim(); if (!s.isEmpty()) lines.add(s); }
        }
        return lines;
    }

    // GIG 表：按包名前缀匹配，返回显示名
    private static final String[][] GIG = {
        {"com.doordash","DoorDash"},{"com.ubercab","Uber"},{"com.grubhub","Grubhub"},
        {"com.instacart","Instacart"},{"com.amazon.rabbit","Amazon Flex"},{"com.walmart.sparkdriver","Spark"},
    };
    /**
     * Captures everything after "hotspot near" to the end of the line, in any letter case.
     */
    private static final Pattern HOTSPOT = Pattern.compile("hotspot near (.+)$", Pattern.CASE_INSENSITIVE);

    /** 返回显示名（不是订单 app 时返回 null）。 */
    public static String gigApp(CharSequence pkg) {
        // Matching is by prefix, so any package starting with a listed entry gets that entry's
        // display name; null or unlisted packages return null.
        if (pkg == null) return null;
        String p = pkg.toString();
        for (String[] r : GIG) if (p.startsWith(r[0])) return r[1];
        return null;
    }

    /**
     * Uses the first line whose hotspot place is 3 to 50 characters long and appends the
     * remembered city if one is known. For example, "Hotspot near Main Plaza" with lastCity
     * "Austin, TX" gives "Main Plaza, Austin, TX".
     */
    private String extractHotspot(List<String> lines) {
        for (String s : lines) {
            Matcher m = HOTSPOT.matcher(s);
            if (m.find()) {
                String place = m.group(1).trim();
                if (place.length() >= 3 && place.length() <= 50) {
                    if (lastCity.isEmpty()) return place;
                    return place + ", " + lastCity;
                }
            }
        }
        return null;
    }

    /**
     * Case-insensitive substring test; one matching line is enough to treat the screen as a pickup
     * screen.
     */
    private boolean isPickupScreen(List<String> lines) {
        for (String s : lines) {
            String l = s.toLowerCase();
            if (l.contains("pickup from") || l.contains("pick up by") || l.contains("pick up at")
                    || l.contains("arrived at store") || l.contains("confirm pickup")) return true;
        }
        return false;
    }

    /**
     * Keeps the previous city when no line matches, so the value survives screens that show no
     * city.
     */
    private void updateLastCity(List<String> lines) {
        for (String s : lines) {
            Matcher m = AddressParser.usZipPattern.matcher(s);
            if (m.find()) {
                // Strips a trailing 5-digit or ZIP+4 code and then a trailing comma; a match of
                // "Austin, TX 78701-1234" becomes "Austin, TX".
                lastCity = m.group().replaceAll("[,\\s]+\\d{5}(?:-\\d{4})?$", "").replaceAll(",\\s*$", "").trim();
                break;
            }
        }
    }

    /**
     * Re-reads the auto flag because this also runs from the trailing rescan. The GPS branch runs
     * first and writes mileage rows; auto commands are handled after it and only when auto is on.
     */
    private void scan() {
        boolean auto = getSharedPreferences("auto", Context.MODE_PRIVATE).getBoolean("on", false);
        // lastScanAt is stamped only when a scan actually proceeds, so skipped calls do not
        // restart the throttle window.
        if (!auto && gps == null) return;
        final long now = System.currentTimeMillis();
        lastScanAt = now;
        final List<String> lines = collectLines();
        String[] arrivePhrases = CarVoiceParser.ARRIVE_PHRASES;
        String[] donePhrases = CarVoiceParser.DONE_PHRASES;

        // 先做里程（GPS 在跑）：记送单里程 + 跨单里程
        if (gps != null) {
            String gigName = gigApp(scanPkg);
            if (gigName != null) mileLog.appName = gigName;
            // Looked up once per scan and used only to set the delivery destination's city part.
            String addr = AddressParser.findDropoffAddress(lines, false);
            // 小写合一份
            StringBuilder sb = new StringBuilder();
            for (String l : lines) { sb.append(l.toLowerCase()).append('\n'); }
            String t = sb.toString();
            String pendingRow = null;
            // A screen containing "accept" counts as an offer: only the first dollar amount is
            // kept, and no delivery state changes.
            if (t.contains("accept")) {
                // 接单屏 → 抓订单金额
                Matcher m = TripSummary.DOLLAR_PATTERN.matcher(t);
                if (m.find()) mileLog.offerPay = m.group(1);
            } else {
                // A done screen counts as active by itself; otherwise an arrive phrase or one of
                // the trip phrases makes it active.
                boolean done = CarVoiceParser.containsAny(donePhrases, t);
                boolean active = done || CarVoiceParser.containsAny(arrivePhrases, t);
                if (!active) {
                    String[] tripPhrases = {"pickup from", "pick up from", "heading to", "deliver to",
                            "slide upon arrival", "slide after arrival"};
                    for (String p : tripPhrases) if (t.contains(p)) { active = true; break; }
                }
                if (active) {
                    // Any active screen that is not a done screen re-arms recording, so the next
                    // done screen can close a delivery again.
                    if (!done) mileLog.justDelivered = false;
                    // 刚记过一单的送达屏不再重复记
                    if (!done || mileLog.delivering || !mileLog.justDelivered) {
                        // The first active screen after a gap starts a new delivery. Miles
                        // travelled since the last delivery become a between-orders row only if
                        // that delivery ended under an hour ago and at least 0.1 mile was logged.
                        if (!mileLog.delivering) {
                            long end = mileLog.lastDeliveryEnd;
                            // For example, with lastDeliveryEnd 20 minutes ago and betweenMiles
                            // 2.3, a row is made; 70 minutes ago or 0.05 miles makes no row, but
                            // the counter is still reset.
                            if (end > 0 && now - end < 3600_000L && mileLog.betweenMiles >= 0.1) {
                                pendingRow = TripSummary.formatCsvRow(end, now,
                                        mileLog.appName.concat(" between orders"), "", mileLog.betweenMiles, "");
                            }
                            mileLog.betweenMiles = 0;
                            mileLog.delivering = true;
                            mileLog.deliveryStart = now;
                            mileLog.deliveryMiles = 0;
                            mileLog.destination = "";
                            // The offer amount captured on the accept screen moves into this
                            // delivery's pay and is cleared so it is used only once.
                            mileLog.pay = mileLog.offerPay;
                            mileLog.offerPay = "";
                        }
                        // 有送达地址 → 记城市部分
                        if (addr != null) {
                            // Keeps the text after the first comma; "12 Oak St, Austin, TX 78701"
                            // stores "Austin, TX 78701", and an address without a comma is kept
                            // whole.
                            int cm = addr.indexOf(',');
                            mileLog.destination = (cm >= 0 ? addr.substring(cm + 1) : addr).trim();
                        }
                        // A done screen reached while no delivery was running first opens one in
                        // this same pass, so it records a row with the miles accumulated so far,
                        // which is zero.
                        if (done) {
                            String rows = TripSummary.formatCsvRow(mileLog.deliveryStart, now,
                                    mileLog.appName.concat(" delivery"), mileLog.destination, mileLog.deliveryMiles,
                                    mileLog.pay);
                            // The between-orders row is placed before the delivery row so both are
                            // appended in time order in one write.
                            if (pendingRow != null) rows = DigitJoiner.join(pendingRow, "\n", rows);
                            pendingRow = rows;
                            mileLog.delivering = false;
                            mileLog.lastDeliveryEnd = now;
                            mileLog.justDelivered = true;
                        }
                    }
                }
            }
            // All rows from this scan go out in a single appendMiles call.
            if (pendingRow != null) appendMiles(pendingRow);
        }

        // Mileage runs whenever GPS is active, but car commands need auto mode.
        if (!auto) return;
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l.toLowerCase()).append('\n');
        String t = sb.toString();
        String kind = null;
        // Done phrases win over arrive phrases when a screen has both.
        if (CarVoiceParser.containsAny(donePhrases, t)) kind = "lock";
        else if (CarVoiceParser.containsAny(arrivePhrases, t)) kind = "climate_on";
        if (kind != null) {
            Long last = autoSentAt.get(kind);
            // Each kind fires at most once per 600,000 ms (10 minutes); a lock at 0 min blocks
            // another lock until 10 min. The timestamp is stored before the thread starts so rapid
            // rescans cannot fire twice.
            if (last == null || now - last >= 600_000L) {
                autoSentAt.put(kind, now);
                Log.i(TAG, "AUTO " + kind);
                Context ctx = getApplicationContext();
                Handler h = new Handler(Looper.getMainLooper());
                // The command runs off the main thread, and its result is posted back through the
                // main-looper handler.
                new Thread(new ActivationTask(this, ctx, kind, h)).start();
            }
        }
    }

    // 后台线程：发车辆指令；失败则清掉去重记录，下次还能再发
    private void runAutoCommand(Context ctx, String kind, Handler h) {
        // Blocking call; it must not run on the main looper.
        String result = CarVoiceMessages.executeCommand(ctx, kind);
        // Clearing the stamp on a failed result lets the next matching screen retry at once
        // instead of waiting 10 minutes.
        if (!CarVoiceMessages.isDoneMessage(result)) autoSentAt.remove(kind);
        h.post(new PostResultTask(ctx, result, (byte) 0));
    }

    private static void showLongToast(Context ctx, String s) {
        Toast.makeText(ctx, s, Toast.LENGTH_LONG).show();
    }

    /**
     * The subscription must expire in the future, and if an online check was recorded it must be
     * within the grace period and not more than 600 s in the future.
     */
    private boolean licensed() {
        SharedPreferences lp = getSharedPreferences("lic", 0);
        long sub = lp.getLong("expiry", 0);
        long lastOk = lp.getLong("lastOk", 0);
        long nowS = System.currentTimeMillis()/1000;
        // The grace period is 60 days for plan "buyout" and 7 days otherwise; with lastOk 10 days
        // ago, a non-buyout plan fails and a buyout plan passes.
        long graceSec = "buyout".equals(lp.getString("plan", "")) ? 60*86400L : 7*86400L;
        // lastOk of 0 means no online check was recorded, and only the expiry is then tested.
        return sub > nowS && (lastOk == 0 || ((nowS - lastOk) <= graceSec && (nowS + 600) >= lastOk));
    }

    /**
     * Used by the manual send paths. When unlicensed it plays the failure tone, shows a toast and
     * opens the activation screen.
     */
    private boolean gate() {
        if (licensed()) return true;
        fail();
        toast("请先激活 ToTesla");
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
            // context, not an activity.
            startActivity(new Intent(this, ActivationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Every failure path plays this tone, so errors can be heard even when no toast appears.
     */
    private void fail() {
        if (tone != null) tone.startTone(ToneGenerator.TONE_SUP_ERROR, 350);
    }

    // ============== 对接特斯拉 ==============
    private boolean sendToTesla(final String destination) {
        // 先验 APK 签名，再验订阅
        if (!LicenseUtils.isSignatureValid(this)) {
            fail(); return false;
        }
        // Applies the same expiry and grace rule as licensed(), so both checks agree on when
        // sending is allowed.
        SharedPreferences lp = getSharedPreferences("lic", 0);
        long sub = lp.getLong("expiry", 0);
        long lastOk = lp.getLong("lastOk", 0); // 上次在线验证成功的时间戳
        long nowS = System.currentTimeMillis()/1000;
        long graceSec = "buyout".equals(lp.getString("plan", "")) ? 60*86400L : 7*86400L;
        // For example, expiry one day ahead with lastOk 3 days ago on a non-buyout plan passes,
        // because 3 days is within the 7-day grace period.
        boolean timeOk = sub > nowS && (lastOk == 0 || ((nowS - lastOk) <= graceSec && (nowS + 600) >= lastOk));
        if (!timeOk) {
            fail(); return false;
        }
        // The address is shared as plain text; CLEAR_TOP reuses an existing share screen instead
        // of stacking a new one.
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, destination)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Copies the share intent and points it at the car app's share activity to skip the
        // chooser.
        Intent direct = new Intent(share).setClassName("com.teslamotors.tesla",
                "com.tesla.share.ShareActivity");
        // resolveActivity returns null when that component does not exist, and the code then falls
        // through to the install check.
        if (direct.resolveActivity(getPackageManager()) != null) {
            try {
                startActivity(direct);
                Log.i(TAG, "TESLA_OK 已发往特斯拉");
                CarVoiceMessages.recordEventOnce(this, "addr_sent", null);
                return true;
            } catch (Exception ex) { Log.i(TAG, "TESLA_ERR " + ex.getMessage()); }
        }
        // 直发没成功：没装特斯拉就引导安装，装了就走系统分享框
        if (getPackageManager().getLaunchIntentForPackage("com.teslamotors.tesla") == null) {
            toast("没装特斯拉 App——先在手机上装好并登录");
            fail(); return false;
        }
        // The system chooser is the last resort; returning true here still counts as a successful
        // send to the caller.
        try {
            startActivity(Intent.createChooser(share, "发到特斯拉")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            Log.i(TAG, "TESLA_FALLBACK 走系统分享框");
            CarVoiceMessages.recordEventOnce(this, "addr_sent", null);
            return true;
        } catch (Exception e2) {
            Log.i(TAG, "TESLA_ERR2 " + e2.getMessage());
            toast("发不出去——请在手机上打开一次特斯拉 App 再试");
            fail(); return false;
        }
    }

    /**
     * Does nothing before the overlay exists; invalidate forces the button to redraw with the new
     * colour.
     */
    private void setFabColor(int color) {
        if (fabBg != null) {
            fabBg.setColor(color);
            if (fab != null) fab.invalidate();
        }
    }

    /**
     * Shows the label on the first send, since it starts GONE.
     */
    private void showSentAddr(String s) {
        if (addrView != null) {
            addrView.setText(s);
            this.addrView.setVisibility(View.VISIBLE);
            // Re-applying the layout makes the wrap-content label resize to fit the new text.
            try { wm.updateViewLayout(this.addrView, lpLabel); } catch (Exception ignored) {}
        }
    }

    /**
     * QUEUE_FLUSH cuts off any speech still playing so only the newest address is read out.
     */
    private void speak(String s) {
        if (ttsReady) {
            // The fixed utterance id "u" is the same for every call.
            if (tts != null) { tts.speak(s, TextToSpeech.QUEUE_FLUSH, null, "u"); return; }
        }
        if (tone != null) tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 200);
    }

    /**
     * Posts a task carrying the text to the main-looper handler, so this can be called from any
     * thread.
     */
    private void toast(String s) { ui.post(new ServiceTextTask(this, s, (byte) 0)); }

    /**
     * Called when neither the screen nor the clipboard gave a usable address; the toast language
     * follows CarVoiceMessages.isChinese().
     */
    public void clipMiss() {
        Log.i(TAG, "FAIL 没读到地址 (city=" + lastCity + ")");
        fail();
        toast(CarVoiceMessages.isChinese()
                ? "没读到地址，可长按地址点复制后再点一次"
                : "No address found \u2014 copy it, then tap again");
    }

    /**
     * Manual tap path. It tries a street address, then a hotspot phrase, and as a last step the
     * clipboard-reading activity. The city is refreshed first so a hotspot result can carry it.
     */
    public void readAndSend() {
        if (!gate()) return;
        List<String> lines = collectLines();
        updateLastCity(lines);
        Log.i(TAG, "READ " + lines.size() + " lines");
        // via records which source gave the address and is passed to sendAddr, which logs it.
        String addr = AddressParser.findDropoffAddress(lines, false);
        String via;
        if (addr == null) {
            addr = extractHotspot(lines);
            via = "hotspot";
        } else {
            via = "street";
        }
        // Results shorter than 5 characters are treated as not found.
        if (addr != null && addr.length() >= 5) {
            // Remembering a pickup-screen address lets a later long-press send it back as the
            // return destination.
            if (isPickupScreen(lines)) lastPickup = addr;
            sendAddr(addr, via);
            return;
        }
        // 屏上没读到 → 去剪贴板读
        clipPickup = isPickupScreen(lines);
        // clipPickup is saved before the launch because the clipboard result comes back later
        // through sendAddr.
        try {
            startActivity(new Intent(this, ClipReadActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
        } catch (Exception e) {
            Log.i(TAG, "CLIP launch err " + e);
            clipMiss();
        }
    }

    /**
     * Checks length and the 8-second duplicate guard before licensing; only a successful send
     * updates lastSent, speaks, shows the label and turns the button red for 4 s.
     */
    public void sendAddr(String addr, String via) {
        if (addr == null || addr.length() < 5) { clipMiss(); return; }
        // Clipboard results count as pickups only when the clipboard read was started from a
        // pickup screen.
        if ("clip".equals(via) && clipPickup) this.lastPickup = addr;
        long now = System.currentTimeMillis();
        // 8 秒内同一地址不重复发
        if (addr.equals(lastSent) && now - lastSentAt < 8000) {
            Log.i(TAG, "DEDUP");
            toast("已发过: ".concat(addr));
            return;
        }
        Log.i(TAG, "SEND via=" + via);
        // A failed send leaves lastSent unchanged, so an immediate retry is not treated as a
        // duplicate.
        if (!sendToTesla(addr)) return;
        // For example, sending the same address at 0 s and again at 5 s toasts "already sent"; a
        // third send at 9 s goes through.
        lastSent = addr;
        lastSentAt = now;
        speak(addr);
        showSentAddr(addr);
        setFabColor(RED);
        // The delayed task is posted 4000 ms later; it carries a different code from the one
        // sendReturn posts.
        ui.postDelayed(new ServiceTask(this, (byte) 0), 4000);
        toast("发送: ".concat(addr));
    }

    /**
     * Long-press path: it resends the remembered pickup, speaks it with a "Return." prefix, labels
     * it as a return and turns the button blue for 4 s.
     */
    public void sendReturn() {
        if (!gate()) return;
        Log.i(TAG, "RETURN(longpress) has=" + (this.lastPickup != null));
        if (lastPickup == null || lastPickup.isEmpty()) {
            Log.i(TAG, "RETURN FAIL 无取餐地址");
            fail();
            toast("还没有取餐地址——先在取餐屏单击一次");
            return;
        }
        // Licensing is checked twice: gate() above and again inside sendToTesla.
        if (sendToTesla(this.lastPickup)) {
            // Updating lastSent means a tap on the same pickup address within 8 s is treated as a
            // duplicate.
            lastSent = this.lastPickup;
            lastSentAt = System.currentTimeMillis();
            speak("Return. " + this.lastPickup);
            showSentAddr("返程→ " + this.lastPickup);
            setFabColor(BLUE);
            ui.postDelayed(new ServiceTask(this, (byte) 3), 4000);
            toast("返程: " + this.lastPickup);
        }
    }

    /**
     * Posts the change to the main handler so the location listener is always registered from the
     * main looper.
     */
    public void setMileLog(boolean on) { ui.post(new MicTestTask(this, on, (byte) 1)); }

    /**
     * Any existing listener is removed first, so repeated calls never leave two listeners feeding
     * the same counters.
     */
    private void applyMileLog(boolean on) {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        LocationListener old = this.gps;
        // Turning logging off, or turning it on without location permission, leaves gps null, and
        // scan() then skips mileage.
        if (old != null) {
            lm.removeUpdates(old);
            this.gps = null;
        }
        // Without fine location permission logging stays off with no message.
        if (on && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationListener listener = this.gps = location -> onGpsLocation(location);
            try {
                // Updates come at most every 5000 ms and only after 20 m of movement; if the
                // request throws, gps is reset to null so logging reads as off.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 20.0f, listener);
            } catch (Exception e) {
                this.gps = null;
                Log.i(TAG, "GPS_ERR " + e.getMessage());
            }
        }
    }

    /**
     * Adds the distance from the last kept fix to the delivery bucket while a delivery is active,
     * or to the between-orders bucket otherwise.
     */
    private void onGpsLocation(Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        if (location.getAccuracy() > 30.0f) return; // 精度太差的点不算
        // The first accepted fix, when lastLat is NaN, only sets the origin.
        if (!Double.isNaN(mileLog.lastLat)) {
            double lat0 = mileLog.lastLat;
            double lon0 = mileLog.lastLon;
            // 球面距离（haversine），单位米
            double halfLat = Math.toRadians(lat - lat0) / 2.0;
            double halfLon = Math.toRadians(lon - lon0) / 2.0;
            double hav = Math.sin(halfLat) * Math.sin(halfLat)
                    + Math.cos(Math.toRadians(lat0)) * Math.cos(Math.toRadians(lat)) * Math.sin(halfLon) * Math.sin(halfLon);
            // atan2 of the haversine term gives half the central angle, and the constant converts
            // it to metres.
            double meters = Math.atan2(Math.sqrt(hav), Math.sqrt(1.0 - hav)) * 1.2742E7;
            // A step under 15 m returns before the origin moves, so slow drift builds up until the
            // fix is 15 m from the last kept point.
            if (meters < 15.0) return;
            // 1609.344 m is one statute mile; a 3218.688 m step adds 2.0 miles.
            if (mileLog.delivering) mileLog.deliveryMiles += meters / 1609.344;
            else mileLog.betweenMiles += meters / 1609.344;
        }
        // The origin moves only after a fix passes the accuracy and distance filters.
        mileLog.lastLat = lat;
        mileLog.lastLon = lon;
    }

    /**
     * Adds the overlay only if it is absent.
     */
    private void ensureFab() { if (fab == null) addFab(); }
    private void toggleFabNow() { if (fab == null) addFab(); else removeFab(); }
    private void toastNow(String s) { Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show(); }
    /**
     * Posts a task to the main handler, then records the "fab_ready" event through
     * recordEventOnce.
     */
    public void showFab() { ui.post(new ServiceTask(this, (byte) 4)); CarVoiceMessages.recordEventOnce(this, "fab_ready", null); }
    public void toggleFab() { ui.post(() -> toggleFabNow()); }
    private void greenFabAfterAddr() { setFabColor(GREEN); }
    private void greenFabAfterReturn() { setFabColor(GREEN); }

    @Override public void onInterrupt() {}
    /**
     * Removes the overlay and posts the GPS shutdown, then releases speech and tone resources and
     * clears INSTANCE.
     */
    @Override public void onDestroy() { super.onDestroy(); removeFab(); setMileLog(false);
        if (tts != null) { tts.shutdown(); tts = null; }
        if (tone != null) { tone.release(); tone = null; } INSTANCE = null;
    }
}
