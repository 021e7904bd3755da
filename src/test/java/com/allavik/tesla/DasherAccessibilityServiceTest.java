/*
 * Drives the accessibility service that floats a button and a label over other apps and acts on
 * what it reads from fake accessibility node trees. A tap shares the drop-off address with the car
 * app, a long press shares the remembered pickup as a return trip, auto mode sends car commands
 * when certain screen texts appear, and GPS fixes between screens become rows in miles.csv. Each
 * test connects a fresh service, builds screens with screen, fires events with event, and advances
 * the Robolectric main looper with idle; until also waits in real time for the service's worker
 * thread. The tests check toasts, tones, started activities, spoken text, the label and the button
 * colour.
 */
package com.allavik.tesla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.allavik.tesla.ble.tble.Car;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class DasherAccessibilityServiceTest {
    /**
     * Package whose screens the service reads; in the auto-mode test, events from another package
     * are ignored.
     */
    static final String DASH = "com.doordash.driverapp";
    /**
     * Package of the car app whose share screen receives addresses.
     */
    static final String TESLA = "com.teslamotors.tesla";
    /**
     * The expected shared text: a screen's street line and city line joined with ", ".
     */
    static final String OAK = "12 Oak St, Austin, TX 78701";
    static final String CAFE = "500 Congress Ave, Austin, TX 78701";

    DasherAccessibilityService svc;
    View fab;
    TextView label;

    /**
     * Also runs for tests that never connected, where svc is still null.
     */
    @After
    public void tearDown() {
        if (svc != null) svc.onDestroy();
        Car.reset();
    }

    /** Connects the service as Android does; activities that are not installed fail to start. */
    private void connect() {
        // With checkActivities on, starting an activity that no installed component resolves
        // throws, so the tests see which fallback the service takes.
        shadowOf(AppRig.app()).checkActivities(true);
        svc = Robolectric.buildService(DasherAccessibilityService.class).create().get();
        svc.onServiceConnected();
        idle(0);
        // connect must add exactly two overlay views, button first and label second; the fab and
        // label fields rely on that order.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(svc.getSystemService(WindowManager.class))).getViews();
        assertEquals(2, views.size());
        fab = views.get(0);
        label = (TextView) views.get(1);
        // Robolectric never completes TextToSpeech init by itself, so the stored init listener is
        // called with SUCCESS by hand before any test speaks.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /**
     * Sending needs both a live licence and the signing certificate; a later test shows a licence
     * alone gets only a tone.
     */
    private static void licensed() throws Exception {
        AppRig.license();
        AppRig.sign();
    }

    /** Installs the car app's share screen, which takes shared text. */
    private static void shareActivity() throws Exception {
        ComponentName share = new ComponentName(TESLA, "com.tesla.share.ShareActivity");
        shadowOf(AppRig.app().getPackageManager()).addActivityIfNotPresent(share);
        // Matches the intent the service starts: ACTION_SEND of text/plain in the default
        // category, which the platform requires for implicit activity starts.
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        text.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppRig.app().getPackageManager()).addIntentFilterForActivity(share, text);
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then; idle(0) runs
     * only what is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Drives the main looper until the app's worker thread makes cond true. */
    private static void until(BooleanSupplier cond, long stepMs) throws Exception {
        // The condition is set by a worker thread, so real time bounds the wait; the final assert
        // fails the test if 30 s pass first.
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(stepMs);
            Thread.sleep(5);
        }
        assertTrue(cond.getAsBoolean());
    }

    private void screen(String pkg, String... lines) {
        // The root gets one child node per line, all under pkg, and the service sees this tree as
        // the active window.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        for (String line : lines) {
            AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
            n.setPackageName(pkg);
            n.setText(line);
            shadowOf(root).addChild(n);
        }
        shadowOf(svc).setRootInActiveWindow(root);
    }

    private void event(String pkg) {
        // The content-change event the service reacts to, tagged with pkg.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        e.setPackageName(pkg);
        svc.onAccessibilityEvent(e);
    }

    /** Shows a screen and lets the service read it, at once or by its trailing rescan. */
    private void show(String... lines) {
        screen(DASH, lines);
        event(DASH);
        // 1700 ms covers the trailing rescan, so the screen has been read either way before the
        // test goes on.
        idle(1700);
    }

    private void touch(int action, float x, float y) {
        // Coordinates are raw and the event time is 0; the button's own touch handling receives
        // the events, not window dispatch.
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        idle(0);
    }

    private void longPress() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The looper must pass the long-press timeout while the finger is down; the 50 ms margin
        // makes the long-press callback due before the UP.
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        touch(MotionEvent.ACTION_UP, 100, 100);
        idle(0);
    }

    private int color() {
        // The colour shows state: green at rest, red after a send, blue after a return trip, and
        // green again 4 s later.
        return ((GradientDrawable) fab.getBackground()).getColor().getDefaultColor();
    }

    private static boolean failTone() {
        // Only a tone of type 21 lasting 350 ms counts as the failure cue.
        return ShadowToneGenerator.getPlayedTones().stream()
                .anyMatch(t -> t.type() == 21 && t.duration().toMillis() == 350);
    }

    private static Intent nextActivity() {
        // Each call pops one started activity, so a following null proves exactly one was started.
        return shadowOf(AppRig.app()).getNextStartedActivity();
    }

    private static void assertShared(Intent i, String text) {
        assertEquals(new ComponentName(TESLA, "com.tesla.share.ShareActivity"), i.getComponent());
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals(text, i.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // Job 1
    @Test
    public void connectAddsButtonAndLabelStartsKeepAliveAndResumesMileage() {
        // The location permission plus the miles switch make connect register exactly one location
        // listener. Connect also starts KeepAliveService, and the label stays hidden until
        // something is sent.
        shadowOf(AppRig.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppRig.app().getSharedPreferences("miles", 0).edit().putBoolean("on", true).commit();
        connect();
        assertEquals(View.GONE, label.getVisibility());
        assertEquals(new ComponentName(AppRig.app(), KeepAliveService.class),
                shadowOf(AppRig.app()).getNextStartedService().getComponent());
        LocationManager lm = AppRig.app().getSystemService(LocationManager.class);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
    }

    /** Refuses overlay windows until the user allows them. */
    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class OverlayNotAllowedYet extends ShadowWindowManagerImpl {
        /**
         * Robolectric creates this shadow itself, so the switch is a static that each test using
         * it must set first.
         */
        static boolean allowed;

        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // The service puts the exception text into its failure toast.
            if (!allowed) throw new WindowManager.BadTokenException("permission denied for window type 2038");
            super.addView(view, params);
        }
    }

    @Test
    @Config(shadows = OverlayNotAllowedYet.class)
    public void buttonAppearsOnceTheOverlayIsAllowed() {
        OverlayNotAllowedYet.allowed = false;
        svc = Robolectric.buildService(DasherAccessibilityService.class).create().get();
        svc.onServiceConnected();
        idle(0);
        assertEquals("Overlay button failed: permission denied for window type 2038", toast());
        OverlayNotAllowedYet.allowed = true;
        // Calling showFab again once overlays are allowed adds both views.
        svc.showFab();
        idle(0);
        assertEquals(2, ((ShadowWindowManagerImpl) Shadow.extract(svc.getSystemService(WindowManager.class))).getViews().size());
    }

    // Job 2
    @Test
    public void tapSharesTheDropoffAddressToTheCarApp() throws Exception {
        // The address is shared once: the share intent, the speech, the visible label and the
        // toast all carry it, and the button stays red until 4 s have passed.
        licensed();
        shareActivity();
        connect();
        // Records the resting colour before the tap changes it.
        int green = color();
        screen(DASH, "Deliver to", "12 Oak St", "Austin, TX 78701");
        tap();
        assertShared(nextActivity(), OAK);
        assertEquals(OAK, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(OAK, label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("发送: " + OAK, toast());
        assertEquals(Color.rgb(0xE8, 0x2B, 0x2B), color());
        idle(4000);
        assertEquals(green, color());

        // The same address again only brings the already-sent toast; no activity starts.
        tap();
        assertEquals("已发过: " + OAK, toast());
        assertNull(nextActivity());
    }

    // Job 3
    @Test
    public void longPressSendsTheRememberedPickupAsTheReturnTrip() throws Exception {
        licensed();
        shareActivity();
        connect();
        int green = color();
        // With no pickup remembered, a long press plays the failure tone, shows a toast and starts
        // nothing.
        longPress();
        assertTrue(failTone());
        assertEquals("还没有取餐地址——先在取餐屏单击一次", toast());
        assertNull(nextActivity());

        // On a pickup screen the place-name line is skipped; the street and city are shared and
        // kept as the pickup.
        screen(DASH, "Pickup from", "Joe's Cafe", "500 Congress Ave", "Austin, TX 78701");
        tap();
        assertShared(nextActivity(), CAFE);
        // Lets the colour settle back before the next send.
        idle(4000);
        screen(DASH, "Deliver to", "12 Oak St", "Austin, TX 78701");
        // On the delivery screen a long press shares the stored pickup, not the address shown: one
        // start, speech prefixed "Return. ", its own label and toast, and a blue button.
        longPress();
        assertShared(nextActivity(), CAFE);
        assertNull(nextActivity());
        assertEquals("Return. " + CAFE, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals("返程→ " + CAFE, label.getText().toString());
        assertEquals("返程: " + CAFE, toast());
        assertEquals(Color.rgb(0x1E, 0x88, 0xE5), color());
        idle(4000);
        assertEquals(green, color());
    }

    // Job 4
    @Test
    public void dragMovesButtonAndLabelTogether() {
        connect();
        // The drag is in dp, 40 right and 30 down; at density 2 that is 80 and 60 px.
        float d = svc.getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams start = (WindowManager.LayoutParams) fab.getLayoutParams();
        int x0 = start.x;
        int y0 = start.y;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 100 + 40 * d, 100 + 30 * d);
        touch(MotionEvent.ACTION_UP, 100 + 40 * d, 100 + 30 * d);
        idle(1000);
        WindowManager.LayoutParams f = (WindowManager.LayoutParams) fab.getLayoutParams();
        WindowManager.LayoutParams l = (WindowManager.LayoutParams) label.getLayoutParams();
        // The button moves by the drag truncated to int, and the label sits 60 dp right and 6 dp
        // below it, rounded; at density 2 the label is at (button.x + 120, button.y + 12).
        assertEquals(x0 + (int) (40 * d), f.x);
        assertEquals(y0 + (int) (30 * d), f.y);
        assertEquals(f.x + (int) (60 * d + 0.5f), l.x);
        assertEquals(f.y + (int) (6 * d + 0.5f), l.y);
        // A drag is not a tap: no toast and no share.
        assertNull(ShadowToast.getLatestToast());
        assertNull(nextActivity());
    }

    // Job 5
    @Test
    public void withoutALicenceATapOpensActivationAndSendsNothing() throws Exception {
        // Signed but unlicensed: the tap plays the failure tone, opens ActivationActivity and
        // nothing else, and the label stays hidden.
        AppRig.sign();
        shareActivity();
        connect();
        screen(DASH, "Deliver to", "12 Oak St", "Austin, TX 78701");
        tap();
        assertTrue(failTone());
        assertEquals("请先激活 ToTesla", toast());
        assertEquals(new ComponentName(AppRig.app(), ActivationActivity.class), nextActivity().getComponent());
        assertNull(nextActivity());
        assertEquals(View.GONE, label.getVisibility());
    }

    // Job 6
    @Test
    public void autoModeSendsClimateOnArrivalAndLockWhenDone() throws Exception {
        // Auto mode with a licensed, paired and unlocked car; no signature is installed, yet the
        // commands run.
        AppRig.license();
        Car car = AppRig.pairedCar();
        car.locked = false;
        AppRig.app().getSharedPreferences("auto", 0).edit().putBoolean("on", true).commit();
        connect();
        // An arrival text sends climate-on from a worker thread; the test waits for its long toast
        // ending in " done".
        screen(DASH, "You have arrived at the customer", "12 Oak St");
        event(DASH);
        until(() -> ShadowToast.shownToastCount() == 1, 100);
        assertTrue(car.climate);
        assertTrue(toast().endsWith(" done"));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // Completing the delivery locks the car and shows the second toast.
        show("Arrived at customer", "Delivery complete");
        until(() -> ShadowToast.shownToastCount() == 2, 100);
        assertTrue(car.locked);
        // After the car is reset, the same screens come again; 300 ms of real time gives the
        // worker room to act, yet no toast appears and the car stays unchanged, so repeated
        // screens send nothing.
        car.climate = false;
        car.locked = false;
        show("Arrived at customer", "Delivery complete");
        Thread.sleep(300);
        idle(0);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(car.climate || car.locked);
    }

    // Job 7
    @Test
    public void gpsMilesAndPayBecomeADeliveryRowAndTheSummaryLine() throws Exception {
        // A fix at 30° N, an offer showing its pay, the pickup, a fix one mile north and the
        // completed delivery give one delivery row of 1.0 mile with that pay and the city line as
        // destination.
        mileage();
        fix(0, 10);
        show("New order", "$7.50", "Accept");
        show("Pickup from", "Joe's Cafe");
        fix(MILE, 10);
        show("Delivery complete", "Deliver to", "12 Oak St", "Austin, TX 78701");
        List<String> rows = Files.readAllLines(new File(AppRig.app().getFilesDir(), "miles.csv").toPath());
        assertEquals(2, rows.size());
        assertEquals("Date,Start,End,Purpose,Destination,Miles,Pay", rows.get(0));
        // The destination is quoted because it contains a comma.
        assertTrue(rows.get(1), rows.get(1).endsWith(",DoorDash delivery,\"Austin, TX 78701\",1.0,7.50"));

        // The main activity summarises that one delivery; pay per mile is 7.50 / 1.0 = 7.50.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The layout is walked by position: the summary is the last non-Button TextView under the
        // content view's first child's first child.
        ViewGroup list = (ViewGroup) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        String line = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof TextView && !(v instanceof Button)) line = ((TextView) v).getText().toString();
        }
        assertEquals("1 orders, 1.0 mi, $7.50 earned\nPer mile $7.50, per kWh (est.) $30.00", line);
    }

    // Rules behind the jobs

    @Test
    public void sendingNeedsTheSignatureAndFallsBackToTheChooserOrReportsNoCarApp() throws Exception {
        // A licence without the signature gets only the failure tone, with no toast and no
        // activity.
        AppRig.license();
        connect();
        screen(DASH, "Deliver to", "12 Oak St", "Austin, TX 78701");
        tap();
        assertTrue(failTone());
        assertNull(ShadowToast.getLatestToast());
        assertNull(nextActivity());

        // Signed, but the car app is not installed: a toast, a second tone, nothing started, and
        // the label stays hidden.
        AppRig.sign();
        tap();
        assertEquals("没装特斯拉 App——先在手机上装好并登录", toast());
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertNull(nextActivity());
        assertEquals(View.GONE, label.getVisibility());

        // With the car app present only as a launcher entry and a system chooser installed, the
        // address goes out through ACTION_CHOOSER wrapping the SEND intent.
        ComponentName car = new ComponentName(TESLA, "com.tesla.MainActivity");
        shadowOf(AppRig.app().getPackageManager()).addActivityIfNotPresent(car);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(AppRig.app().getPackageManager()).addIntentFilterForActivity(car, launcher);
        ComponentName chooserActivity = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(AppRig.app().getPackageManager()).addActivityIfNotPresent(chooserActivity);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppRig.app().getPackageManager()).addIntentFilterForActivity(chooserActivity, choose);
        tap();
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(OAK, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("发送: " + OAK, toast());
    }

    @Test
    public void withoutAStreetTheHotspotOrTheClipboardGivesTheAddress() throws Exception {
        licensed();
        shareActivity();
        connect();
        // A city line with no street is not enough, so the tap opens ClipReadActivity to take the
        // address from the clipboard.
        screen(DASH, "Austin, TX 78701");
        tap();
        assertEquals(new ComponentName(AppRig.app(), ClipReadActivity.class), nextActivity().getComponent());

        // Copied multi-line text is joined into one address and shared.
        clip("Deliver to\n55 Elm Ave\nDallas, TX 75201", 0);
        assertShared(nextActivity(), "55 Elm Ave, Dallas, TX 75201");
        // Text with no address gives a toast and the first failure tone.
        clip("call me when you are here", 0);
        assertEquals("No address found \u2014 copy it, then tap again", toast());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // A copy 301 s old is not used: nothing starts and a second tone plays.
        clip("Deliver to\n77 Pine Rd\nDallas, TX 75201", 301_000);
        assertNull(nextActivity());
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());

        // A hotspot line gives its place name, followed by city and state but no ZIP.
        screen(DASH, "Hotspot near Main Plaza");
        tap();
        assertShared(nextActivity(), "Main Plaza, Austin, TX");
    }

    /** Copies text ageMs ago, then opens the clipboard reader as the service does. */
    private static void clip(String text, long ageMs) {
        // The clip is stored first, then its timestamp is moved back by ageMs, so the reader sees
        // it as that old.
        ClipData data = ClipData.newPlainText("addr", text);
        AppRig.app().getSystemService(ClipboardManager.class).setPrimaryClip(data);
        // Android stamps the copy in wall-clock time; Robolectric stamps it in uptime.
        data.getDescription().setTimestamp(System.currentTimeMillis() - ageMs);
        // Android lets an app read the clipboard only while it holds input focus, so focus is
        // delivered after setup.
        Robolectric.buildActivity(ClipReadActivity.class).setup().windowFocusChanged(true);
        idle(0);
    }

    @Test
    public void autoModeSkipsOtherAppsRetriesFailuresAndRescansOnceAfterABurst() throws Exception {
        AppRig.app().getSharedPreferences("auto", 0).edit().putBoolean("on", true).commit();
        connect();
        // Events from another app's package are ignored: 200 ms later there is still no toast.
        screen("com.whatsapp", "Arrived at customer");
        event("com.whatsapp");
        Thread.sleep(200);
        idle(0);
        assertEquals(0, ShadowToast.shownToastCount());

        screen(DASH, "Arrived at customer");
        // Three events in a burst lead to one attempt, which fails without a licence and shows one
        // toast.
        for (int i = 0; i < 3; i++) event(DASH);
        until(() -> ShadowToast.shownToastCount() == 1, 0);
        assertEquals("License not active \u2014 activate in the app", toast());
        Thread.sleep(200);
        idle(0);
        assertEquals(1, ShadowToast.shownToastCount());
        // After 1600 ms the trailing rescan tries again and fails with a second toast; a further
        // 1600 ms brings no third, so a burst yields one rescan.
        idle(1600);
        until(() -> ShadowToast.shownToastCount() == 2, 0);
        idle(1600);
        Thread.sleep(200);
        idle(0);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void mileageDropsPoorAndShortFixesAndRecordsMilesBetweenOrders() throws Exception {
        // A fix with accuracy 31 is dropped, and ten jitters of ±12 m add nothing, so the delivery
        // row reads 0.0 although the dropped fix was a mile away.
        mileage();
        fix(0, 10);
        show("Pickup from", "Joe's Cafe");
        fix(MILE, 31);
        for (int i = 0; i < 10; i++) fix(i % 2 == 0 ? -12 * M : 12 * M, 10);
        String done = "Delivery complete";
        show(done, "Deliver to", "12 Oak St", "Austin, TX 78701");
        // Moving 0.2 mile before the next pickup writes a between-orders row of 0.2 with no
        // destination.
        fix(0.2 * MILE, 10);
        show("Pickup from", "Joe's Cafe");
        // A completion without an address screen writes a delivery row with an empty destination.
        show(done);
        // The 0.05-mile leg (about 80 m) before this pickup writes no between-orders row, so 4
        // data rows follow the header; pay stays empty because no offer was shown.
        fix(0.25 * MILE, 10);
        show("Pickup from", "Joe's Cafe");
        show(done);
        List<String> rows = Files.readAllLines(new File(AppRig.app().getFilesDir(), "miles.csv").toPath());
        assertEquals(5, rows.size());
        assertTrue(rows.get(1), rows.get(1).endsWith(",DoorDash delivery,\"Austin, TX 78701\",0.0,"));
        assertTrue(rows.get(2), rows.get(2).endsWith(",DoorDash between orders,\"\",0.2,"));
        assertTrue(rows.get(3), rows.get(3).endsWith(",DoorDash delivery,\"\",0.0,"));
        assertTrue(rows.get(4), rows.get(4).endsWith(",DoorDash delivery,\"\",0.0,"));
    }

    /**
     * Degrees of latitude per metre on a sphere of radius 6,371,000 m; MILE is 1609.344 m in
     * degrees, about 0.01447.
     */
    static final double M = 180 / Math.PI / 6_371_000;
    static final double MILE = 1609.344 * M;

    private void mileage() {
        shadowOf(AppRig.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppRig.app().getSharedPreferences("miles", 0).edit().putBoolean("on", true).commit();
        connect();
    }

    /**
     * JUnit makes a new instance per test, so each test's first fix is stamped at 6 s.
     */
    private int fixes;

    /** A GPS fix at this latitude; fixes come 6 s apart, as the 5 s request allows. */
    private void fix(double lat, float accuracy) {
        // Longitude is fixed and only latitude varies, so each distance runs north-south and
        // equals the latitude offset converted back to metres.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(30 + lat);
        l.setLongitude(-97.7);
        l.setAccuracy(accuracy);
        l.setElapsedRealtimeNanos(++fixes * 6_000_000_000L);
        shadowOf(AppRig.app().getSystemService(LocationManager.class)).simulateLocation(l);
        idle(0);
    }
}
