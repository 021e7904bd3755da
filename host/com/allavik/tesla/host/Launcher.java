/*
 * The start: runs the app in Robolectric, which stands in for Android, and does the host's part
 * and no more. It starts the stand-in server, makes the simulated car advertise, launches
 * MainActivity from the launcher intent and creates the activities and services the app starts,
 * giving window focus to the activity at the top; the user answers "allow" to permission requests
 * and passes the device credential check, and
 * opening the accessibility settings means the user enabled the accessibility service. Standard
 * input carries the device's part, one command a line (README, "Start"). The main looper runs
 * between commands in real time. Run from main by the README's start command, never by surefire.
 */
package com.allavik.tesla.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.allavik.tesla.DasherAccessibilityService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.vosk.android.SpeechService;

import stubserver.ServerProcess;

/**
 * The launcher is a JUnit class run under Robolectric, so main can hand it to JUnitCore and get an
 * Android sandbox. Its single test, run, holds the whole session, and the fields below belong to
 * the instance that the runner creates inside that sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /** Start: Launcher [VIN]. Runs the stand-in server for as long as the app runs. */
    public static void main(String[] args) throws Exception {
        // JUnitCore constructs Launcher itself and passes it no arguments, so the VIN reaches run
        // through a system property. With no argument, the fixed default VIN is used.
        System.setProperty("launcher.vin", args.length > 0 ? args[0] : "5YJS0000000000000");
        // The server is started before the test and stopped in the finally block, so it stops even
        // when the run throws.
        ServerProcess.start();
        Result result;
        try {
            result = new JUnitCore().run(Launcher.class);
        } finally {
            ServerProcess.stop();
        }
        // Failures go to standard error with their traces. The exit code is 0 only when the run
        // passed, and 1 otherwise.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * This is evaluated when the runner creates the instance, which happens after the sandbox's
     * application exists.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The stdin reader thread adds lines here and the test thread takes them in next; the blocking
     * queue is the only handoff between the two threads.
     */
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    /**
     * This is the activity stack with the foreground screen at the head: push, peek and pop all
     * work at the front of the deque.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * There is one controller per service class name, so a second start of the same service reuses
     * it, and a stop removes it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Each TextToSpeech instance maps to how many of its spoken lines show has already printed.
     * The map is keyed by identity.
     */
    private final Map<TextToSpeech, Integer> voices = new IdentityHashMap<>();
    /**
     * This maps a notification id to the text last printed for it, so show prints a notification
     * only when it is new or its text changed.
     */
    private final Map<Integer, String> notices = new HashMap<>();
    private final List<Intent> started = new ArrayList<>();
    /**
     * This is the last permission request answered, compared by reference, so a request that stays
     * the last one is answered only once across steps.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * This counts the toasts already printed; show prints only those past this index.
     */
    private int toasts;
    /**
     * This numbers the screenshots, so they are written as 1.png, 2.png and so on.
     */
    private int screens;
    private int startId;
    /**
     * This is the WebView whose onPageFinished has already been sent.
     */
    private WebView loaded;
    /**
     * This is the last evaluated script seen. A new one is appended to scripts, which show prints
     * and clears.
     */
    private String script;
    private final List<String> scripts = new ArrayList<>();
    /**
     * This is the wall-clock time up to which the main looper has been advanced; each host step
     * idles it by the time elapsed since.
     */
    private long clock = System.currentTimeMillis();

    @Test
    public void run() throws Exception {
        // The car advertises at -50 dBm before any activity starts, so a scan the app starts can
        // find it.
        CarRig.advertise(app, System.getProperty("launcher.vin"), -50);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // The microphone reads nothing new into the buffer but takes as long as real audio would:
        // sleeping samples / rate seconds, for example 1600 samples at 16000 Hz is 100 ms. It
        // reports all samples read, or 0 when interrupted.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int samples, boolean blocking) {
                try {
                    Thread.sleep(samples * 1000L / record.getSampleRate()); // a quiet room, in real time
                } catch (InterruptedException e) {
                    return 0;
                }
                return samples;
            }
        });
        // Each stdin line is trimmed and queued. At end of input, or on a read error, "quit" is
        // queued so the command loop ends. As a daemon thread, it never keeps the JVM alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line.trim());
            } catch (Exception ignored) {
            }
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        // The app starts as it would from the home screen, through its own launch intent.
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // A command that throws prints "! " and its exception, and the loop goes on with the next
        // line. Only "quit" ends the session.
        for (String line; !(line = next()).equals("quit"); ) {
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            // After each command, the device runs for one wall-clock second in 20 ms steps, so the
            // app's answer has appeared before the next command is read.
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                step(); // a second for the app to answer, at a person's pace
            }
        }
    }

    /** Runs the device until a command line comes. */
    private String next() throws Exception {
        String line;
        while ((line = input.poll(20, TimeUnit.MILLISECONDS)) == null) step();
        return line;
    }

    /** Runs the device a moment; what the app throws on the main thread is shown, and it goes on. */
    private void step() {
        // An exception from the app's main-thread work is printed with its stack trace and
        // swallowed, so one failing task does not end the session.
        try {
            host();
        } catch (Exception e) {
            System.out.println("! " + e);
            e.printStackTrace();
        }
    }

    /** The main looper catches up with real time, then the host answers what the app asked. */
    private void host() throws Exception {
        // idleFor advances the looper's clock by the wall time elapsed and runs every task due
        // within it. For example, 35 ms since the last step runs tasks due in those 35 ms. The
        // clock is then moved, so the next step counts only new time.
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        WebView page = page();
        // A WebView not seen before is taken as loaded, and onPageFinished is sent once per
        // WebView instance with the URL last given to loadUrl.
        if (page != null && page != loaded) { // the page has loaded
            loaded = page;
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        }
        String ran = page == null ? null : shadowOf(page).getLastEvaluatedJavascript();
        // Only a script different from the previous one is recorded, so the same script evaluated
        // twice in a row appears once.
        if (ran != null && !ran.equals(script)) scripts.add(script = ran); // the script the app ran on it
        // The queues are drained in order each step: activities started, then services started,
        // then services stopped. Each while loop empties its queue.
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) startActivity(i);
        while ((i = shadowOf(app).getNextStartedService()) != null) startService(i);
        while ((i = shadowOf(app).getNextStoppedService()) != null) stopService(i.getComponent().getClassName());
        // The values are copied because stopService removes entries from the map during the loop.
        for (ServiceController<? extends Service> s : new ArrayList<>(services.values())) {
            if (shadowOf(s.get()).isStoppedBySelf()) stopService(s.get().getClass().getName());
        }
        ActivityController<? extends Activity> top = activities.peek();
        // A finishing top activity is taken down through pause, stop and destroy, and the one
        // beneath is restarted, resumed and focused. Only one finish is handled per step.
        if (top != null && top.get().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) activities.peek().restart().resume().windowFocusChanged(true);
        } else if (top != null) {
            ShadowActivity.PermissionsRequest asked = shadowOf(top.get()).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                // The permissions are granted before the callback. The zero-filled results array
                // equals PackageManager.PERMISSION_GRANTED for every entry, so the app sees each
                // permission allowed.
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                top.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[asked.requestedPermissions.length]);
            }
        }
    }

    private void startActivity(Intent i) throws Exception {
        // Every intent is recorded for show, including ones that match none of the cases below and
        // start nothing.
        started.add(i);
        ActivityController<? extends Activity> top = activities.peek();
        // The settings are opened from the activity on top. That activity loses focus for the
        // visit and regains it on return, as when the user comes back.
        if (Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(i.getAction())) {
            // The user goes to the settings, enables the app's accessibility service and comes back.
            top.pause().windowFocusChanged(false);
            // The service is built and connected only the first time. onServiceConnected is called
            // directly because nothing binds a service built by the controller. ttsReady then
            // answers any TextToSpeech it created.
            if (!services.containsKey(DasherAccessibilityService.class.getName())) {
                ServiceController<DasherAccessibilityService> s =
                        Robolectric.buildService(DasherAccessibilityService.class).create();
                services.put(DasherAccessibilityService.class.getName(), s);
                s.get().onServiceConnected();
                ttsReady();
            }
            top.resume().windowFocusChanged(true);
        } else if ("android.app.action.CONFIRM_DEVICE_CREDENTIAL".equals(i.getAction())) {
            top.pause().windowFocusChanged(false);
            // receiveResult delivers RESULT_OK for this intent to the top activity's
            // onActivityResult, under the request code it was started with.
            shadowOf(top.get()).receiveResult(i, Activity.RESULT_OK, null);
            top.resume().windowFocusChanged(true);
        } else if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
            // The order follows a real activity switch: the old top pauses and loses focus, the
            // new one is set up through resume and focused, and only then does the old one stop.
            if (top != null) top.pause().windowFocusChanged(false);
            activities.push(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
                    .asSubclass(Activity.class), i).setup().windowFocusChanged(true));
            if (top != null) top.stop();
        }
    }

    private void startService(Intent i) throws Exception {
        started.add(i);
        String name = i.getComponent().getClassName();
        ServiceController<? extends Service> s = services.get(name);
        if (s == null) {
            // A service is created only on its first start. Later starts reuse the controller and
            // only send another start command.
            s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
            services.put(name, s);
            ttsReady();
        }
        // Start ids count across all services from 1 and never repeat.
        s.withIntent(i).startCommand(0, ++startId);
    }

    private void stopService(String name) {
        ServiceController<? extends Service> s = services.remove(name);
        // Stopping a service not running, or already removed, does nothing.
        if (s != null) s.destroy();
    }

    /** The text-to-speech engine reports ready to a newly created TextToSpeech. */
    private void ttsReady() {
        // Only the most recently created instance is checked. A new one is recorded with nothing
        // printed yet and told that initialization succeeded; an instance already known is left
        // alone.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && !voices.containsKey(tts)) {
            voices.put(tts, 0);
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    private void command(String line) throws Exception {
        // The first word is the command and the rest its argument. For example, "tap Pair
        // Bluetooth key" gives "tap" and "Pair Bluetooth key". An empty line gives the empty
        // command.
        String[] w = line.split(" ", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        switch (w[0]) {
            // A tap is a press held 50 ms without movement.
            case "tap" -> touch(find(arg), 50, 0, 0);
            // The press lasts 100 ms past the long-press timeout, so the long click fires before
            // the finger lifts.
            case "hold" -> touch(find(arg), ViewConfiguration.getLongPressTimeout() + 100, 0, 0);
            case "drag" -> {
                // The regex splits only at whitespace followed by the last one or two words, so
                // the text may contain spaces. For example, "Volume up 0 -200" gives "Volume up",
                // "0" and "-200".
                String[] d = arg.split("\\s+(?=\\S+(\\s+\\S+)?$)"); // <text> <dx> <dy>
                touch(find(d[0]), 50, Float.parseFloat(d[1]), Float.parseFloat(d[2]));
            }
            case "back" -> back();
            case "page" -> {
                WebView page = page();
                if (page == null) throw new IllegalStateException("no page on the screen");
                Object bridge = shadowOf(page).getJavascriptInterface("bridge");
                // run(String) is looked up and invoked by reflection on the object registered as
                // "bridge", with the argument passed unchanged.
                bridge.getClass().getMethod("run", String.class).invoke(bridge, arg);
            }
            case "type" -> type(arg);
            case "say" -> {
                SpeechService speech = SpeechService.current();
                if (speech == null) throw new IllegalStateException("voice is not listening");
                speech.hear(arg);
            }
            case "screen" -> {
                // The appended space makes the split always give two parts. "screen nav Turn
                // left|200 m" gives "nav" and "Turn left|200 m", and "screen nav" gives "nav" and
                // an empty string.
                String[] app = (arg + " ").split(" ", 2);
                screen(app[0], app[1]);
            }
            case "clip" -> {
                ClipData clip = ClipData.newPlainText("text", arg);
                app.getSystemService(ClipboardManager.class).setPrimaryClip(clip);
                clip.getDescription().setTimestamp(System.currentTimeMillis()); // Android stamps it in wall-clock time
            }
            case "gps" -> {
                // The argument is latitude, longitude and accuracy in meters, for example "gps
                // 52.5 13.4 8". The fix is stamped with the current wall time and elapsed
                // realtime, so it reads as fresh.
                String[] n = arg.split("\\s+");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(n[0]));
                fix.setLongitude(Double.parseDouble(n[1]));
                fix.setAccuracy(Float.parseFloat(n[2]));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            }
            case "show" -> show();
            // An empty line does nothing but is still followed by a second of running.
            case "" -> { }
            default -> throw new IllegalArgumentException("unknown command: " + w[0]);
        }
    }

    /** The foreground screen's windows, bottom to top: its activity's window, then its open dialogs. */
    private List<View> screen() {
        List<View> windows = new ArrayList<>();
        if (activities.isEmpty()) return windows;
        Activity a = activities.peek().get();
        // The activity's decor view always comes first; windows.get(0) is how callers tell the
        // activity from its dialogs.
        windows.add(a.getWindow().getDecorView());
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            Context c = w.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (c == a && w != windows.get(0) && w.isShown()) windows.add(w);
        }
        return windows;
    }

    /** The windows the accessibility service drew over other apps. */
    private List<View> overlays() {
        List<View> windows = new ArrayList<>();
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Every shown overlay-type window in the app counts, whichever component added it.
            int type = ((WindowManager.LayoutParams) w.getLayoutParams()).type;
            if (type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY && w.isShown()) windows.add(w);
        }
        return windows;
    }

    /** The view showing this text (exactly, else at its start) in the top window or an overlay. */
    private View find(String text) {
        List<View> screen = screen();
        List<View> windows = new ArrayList<>(overlays());
        // The search covers the screen's topmost window (the last dialog, else the activity)
        // followed by the overlays. Windows beneath the top one are not searched.
        if (!screen.isEmpty()) windows.add(0, screen.get(screen.size() - 1));
        // An exact pass over all windows runs before the prefix pass, so an exact match in an
        // overlay wins over a prefix match in the top window.
        for (boolean exact : new boolean[]{true, false}) {
            for (View w : windows) {
                View v = find(w, text, exact);
                if (v != null) return v;
            }
        }
        throw new IllegalArgumentException("no view shows \"" + text + "\"");
    }

    private static View find(View v, String text, boolean exact) {
        // The search is depth first in child order. A view that is invisible or gone is skipped
        // with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            // In the prefix pass an empty text never matches, so an empty TextView is not taken by
            // a search for the empty string.
            if (exact ? t.equals(text) : !t.isEmpty() && t.startsWith(text)) return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text, exact);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A finger on the view, or on the first view above it that takes touches, as the touch screen
     * delivers it: down, then after the held time a move by dx, dy if any (drag), then up.
     */
    private void touch(View v, long held, float dx, float dy) {
        // The walk climbs from the matched view to the first ancestor that takes clicks, long
        // clicks or a touch listener. It stops at the root, whose parent is not a View.
        while (!v.isClickable() && !v.isLongClickable() && shadowOf(v).getOnTouchListener() == null) {
            if (!(v.getParent() instanceof View)) throw new IllegalStateException("nothing to press there");
            v = (View) v.getParent();
        }
        // Coordinates are the view's centre in its own frame, since events are dispatched straight
        // to the view.
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the looper for the held time runs callbacks posted on the down event. This is
        // what lets a long press fire before the up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(held));
        if (dx != 0 || dy != 0) {
            // Move and up carry the original down time and an event time of down plus held. For a
            // drag, they end at the centre moved by dx, dy.
            v.dispatchTouchEvent(MotionEvent.obtain(down, down + held, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + held, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The device's Back key, down then up, to the top window: the open dialog, else the activity. */
    private void back() {
        List<View> windows = screen();
        if (windows.isEmpty()) throw new IllegalStateException("no screen");
        // Back goes to the last window of the screen: the topmost dialog, else the activity's
        // decor.
        View top = windows.get(windows.size() - 1);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The foreground screen's web page, if it shows one. No page is rendered and no script runs
     * (WebView is a renderer): the command page stands in for the page's buttons, as their onclick
     * calls the bridge, and show prints the script the app last ran on the page.
     */
    private WebView page() {
        View v = activities.isEmpty() ? null : activities.peek().get().findViewById(android.R.id.content);
        // The walk follows only the first child at each level from the content view, until a
        // WebView or a view with no children. A page placed deeper or in a later child is not
        // found.
        while (v instanceof ViewGroup && !(v instanceof WebView) && ((ViewGroup) v).getChildCount() > 0) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        return v instanceof WebView ? (WebView) v : null;
    }

    /** Puts the text into the focused field of the top window, else its first field. */
    private void type(String text) {
        List<View> windows = screen();
        if (windows.isEmpty()) throw new IllegalStateException("no screen");
        View top = windows.get(windows.size() - 1);
        // The focused view is used if it is an EditText. Otherwise the first shown EditText is
        // found depth first in the top window.
        View field = top.findFocus() instanceof EditText ? top.findFocus() : firstField(top);
        if (field == null) throw new IllegalStateException("no text field on the screen");
        ((EditText) field).setText(text);
    }

    private static EditText firstField(View v) {
        // isShown requires the field and all its ancestors to be visible and attached, so fields
        // in hidden sections are passed over.
        if (v instanceof EditText && v.isShown()) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = firstField(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Another app's window, as the accessibility service sees it, comes to the front. */
    private void screen(String pkg, String lines) {
        ServiceController<? extends Service> s = services.get(DasherAccessibilityService.class.getName());
        if (s == null) throw new IllegalStateException("the accessibility service is not enabled");
        // The fake window is a root node with one child per "|"-separated line, trimmed, all under
        // the given package. For example, "Turn left|200 m" gives children "Turn left" and "200
        // m".
        AccessibilityNodeInfo root = new AccessibilityNodeInfo();
        root.setPackageName(pkg);
        for (String line : lines.split("\\|")) {
            AccessibilityNodeInfo node = new AccessibilityNodeInfo();
            node.setPackageName(pkg);
            node.setText(line.trim());
            shadowOf(root).addChild(node);
        }
        DasherAccessibilityService service = (DasherAccessibilityService) s.get();
        // The tree is set as the active window's root before the event is sent, so the service
        // reads this tree when it handles the event.
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        e.setPackageName(pkg);
        service.onAccessibilityEvent(e);
    }

    /** Prints the screen's texts and what came since the last show, and writes a screenshot. */
    private void show() throws Exception {
        List<View> windows = screen();
        String name = activities.isEmpty() ? "(none)" : activities.peek().get().getClass().getSimpleName();
        System.out.println("screen " + name);
        for (View w : windows) {
            // Each window after the activity's decor is printed under a "dialog" line, indented
            // one level deeper.
            if (w != windows.get(0)) System.out.println("  dialog");
            texts(w, w == windows.get(0) ? "  " : "    ");
        }
        for (View w : overlays()) {
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) w.getLayoutParams();
            System.out.println("  overlay " + text(w).trim() + " at " + at.x + "," + at.y);
        }
        for (String ran : scripts) System.out.println("page " + ran);
        scripts.clear();
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            // The toast's text is read by reflection from its shadow's "text" field. The count
            // then advances, so each toast prints once.
            System.out.println("toast " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            CharSequence title = n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence body = n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            String text = title + (body == null ? "" : ": " + body);
            // put returns the text stored before, so a notification prints when it first appears
            // or its text changes. A notification whose text is unchanged prints nothing.
            if (!text.equals(notices.put(n.getId(), text))) System.out.println("notification " + text);
        }
        for (Map.Entry<TextToSpeech, Integer> v : voices.entrySet()) {
            List<String> said = shadowOf(v.getKey()).getSpokenTextList();
            // Each engine prints only the lines spoken since the count stored for it, and then
            // stores the new count.
            for (int i = v.getValue(); i < said.size(); i++) System.out.println("spoken " + said.get(i));
            v.setValue(said.size());
        }
        for (Intent i : started) System.out.println("started " + i);
        started.clear();
        // No screenshot is taken when there is no screen or its base window has not been laid out
        // to a width.
        if (windows.isEmpty() || windows.get(0).getWidth() == 0) return;
        View base = windows.get(0);
        Bitmap shot = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        for (View w : windows) {
            canvas.save();
            // Each window is centred on the base. For example, a 900×600 dialog on a 1080×1920
            // decor is drawn at 90, 660.
            canvas.translate((base.getWidth() - w.getWidth()) / 2f, (base.getHeight() - w.getHeight()) / 2f);
            w.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/screens/" + ++screens + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + png.getPath());
    }

    /** The texts a window shows, joined by spaces. */
    private static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        // Each visible TextView contributes its text and a trailing space, children in order,
        // which is why callers trim the result.
        String s = v instanceof TextView ? ((TextView) v).getText() + " " : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += text(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    private static void texts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        // EditText is checked before TextView because it is a TextView too. A field prints its
        // text in brackets, or its hint in parentheses when empty, with any error after " ! ".
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            System.out.println(indent + "[" + (e.length() > 0 ? e.getText() : "(" + e.getHint() + ")") + "]"
                    + (e.getError() == null ? "" : " ! " + e.getError()));
        } else if (v instanceof TextView && ((TextView) v).length() > 0) {
            // Multi-line text keeps the indent on every continuation line.
            System.out.println(indent + ((TextView) v).getText().toString().replace("\n", "\n" + indent));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
