/*
 * Drives the launcher MainActivity under Robolectric: each test taps buttons found by their label,
 * then checks the permission requests, started services, saved preferences, toasts and screens
 * that follow. Setup resets Car and licenses the app before the launcher is built, so every test
 * starts from a fresh licensed launcher. Helpers find a button by its text, open the activity a
 * tap started, and return a screen's root view. The dashboard and mic tests then drive the WebView
 * bridge and the audio recorder shadow, waiting with until for the expected text.
 */
package com.allavik.tesla;

import static android.os.Looper.getMainLooper;
import static com.allavik.tesla.BleCommandsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allavik.tesla.ble.tble.Car;
import com.allavik.tesla.host.CarRig;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import unnamed.DashboardBridge;

/** The launcher's toggles and pairing dialog, the dashboard page and the mic test. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private MainActivity main;

    @Before
    public void launcher() {
        // Reset and license come before the build, because setup() runs the launcher's create and
        // resume steps, which may already read that state.
        Car.reset();
        AppRig.license();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Depth-first search of the view tree for the first Button whose text matches exactly. It
     * returns null when none does, so a caller that chains performClick fails with a
     * NullPointerException if a label changes.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    /** Taps the launcher's control and returns the screen it opens. */
    private <T extends Activity> T open(String control, Class<T> screen) {
        button(main.getWindow().getDecorView(), control).performClick();
        // getNextStartedActivity pops the intent the tap started, and building the screen from
        // that intent hands it the same extras the launcher sent.
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static View content(Activity a) {
        // android.R.id.content is the frame that holds the view given to setContentView, so child
        // 0 is the screen's own root: the WebView on the dashboard, and a group with the toggle
        // and level views on the mic test.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private AlertDialog pairDialog() {
        button(main.getWindow().getDecorView(), "Pair Bluetooth key").performClick();
        // The latest shown dialog is the pairing prompt; its custom view is the VIN EditText.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Voice and the mileage log asked for a permission on the tap; each goes on once it is granted. */
    @Test
    public void togglesGoOnOnceTheirPermissionIsGranted() {
        View screen = main.getWindow().getDecorView();
        button(screen, "Voice: off").performClick();
        // The requested permissions are read back from the shadow and reused as both the grant and
        // the result, so the test does not hard-code the voice permissions.
        String[] mic = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(AppRig.app()).grantPermissions(mic);
        // Request code 1 is voice and 2 below is location; new int[n] is all zeros, which is
        // PERMISSION_GRANTED for every entry.
        main.onRequestPermissionsResult(1, mic, new int[mic.length]);
        assertEquals(VoiceService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertNotNull(button(screen, "Voice: on"));

        // The accessibility service is connected before the mileage toggle and destroyed at the
        // end, so the single location listener is counted while it is alive.
        DasherAccessibilityService svc = Robolectric.buildService(DasherAccessibilityService.class).create().get();
        svc.onServiceConnected();
        button(screen, "Mileage log: off").performClick();
        shadowOf(getMainLooper()).idle(); // the service finds no permission yet
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        assertTrue(Arrays.equals(location, shadowOf(main).getLastRequestedPermission().requestedPermissions));
        shadowOf(AppRig.app()).grantPermissions(location);
        main.onRequestPermissionsResult(2, location, new int[1]);
        shadowOf(getMainLooper()).idle();
        LocationManager lm = AppRig.app().getSystemService(LocationManager.class);
        // Exactly one listener shows location updates were registered once, even though the looper
        // was idled twice.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        svc.onDestroy();
    }

    @Test
    public void pairsTheKeyByVin() throws Exception {
        // The car advertises the same VIN that is typed below, so the pairing can find it.
        Car car = CarRig.advertise(AppRig.app(), AppRig.VIN, -50);
        AlertDialog dialog = pairDialog();
        ((EditText) shadowOf(dialog).getView()).setText(AppRig.VIN);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        until(() -> "Bluetooth key paired".equals(ShadowToast.getTextOfLatestToast()));
        SharedPreferences ble = AppRig.app().getSharedPreferences("ble", 0);
        assertEquals(AppRig.VIN, ble.getString("vin", null));
        // The car's key set must be exactly the one key saved under "key", so the pairing added a
        // single key.
        assertEquals(Set.of(ble.getString("key", "")), car.keys);
        assertTrue(ble.getBoolean("paired", false));
    }

    /** A bad VIN keeps the dialog open; a good one is trimmed and upper-cased; a failed pairing leaves paired unset. */
    @Test
    public void vinRules() throws Exception {
        AlertDialog dialog = pairDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        SharedPreferences ble = AppRig.app().getSharedPreferences("ble", 0);
        // The first is 15 characters long; the second is 17 but contains the letter O. Both break
        // the rule shown in the error text.
        for (String bad : new String[]{"5YJS00000000000", "5YJS0000000000O00"}) {
            input.setText(bad);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(dialog.isShowing());
            assertEquals("A VIN is 17 letters and digits (no I, O or Q)", String.valueOf(input.getError()));
            // A rejected VIN is never saved.
            assertFalse(ble.contains("vin"));
        }
        // Spaces and lower case: the saved value is expected to equal AppRig.VIN, so the input is
        // trimmed and upper-cased before it is stored.
        input.setText(" 5yjs0000000000000 ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(AppRig.VIN, ble.getString("vin", null));
        // No Bluetooth permission was granted.
        until(() -> "Allow Bluetooth permission in the app".equals(ShadowToast.getTextOfLatestToast()));
        // The VIN is already saved here, but paired stays false because the pairing failed.
        assertFalse(ble.getBoolean("paired", false));
    }

    @Test
    public void dashboardButtonRunsTheCommand() throws Exception {
        Car car = AppRig.pairedCar();
        // The car starts unlocked, so the first real status mentions "unlocked" and the lock
        // command has a visible effect.
        car.locked = false;
        DashboardActivity dash = open("Dashboard", DashboardActivity.class);
        WebView web = (WebView) content(dash);
        ShadowWebView page = shadowOf(web);
        assertEquals("file:///android_asset/dashboard.html", page.getLastLoadedUrl());
        // Robolectric does not run the page, so the test calls onPageFinished itself. The first
        // script is a placeholder status with an ellipsis, and the real status replaces it later.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        assertEquals("status(\"…\")", page.getLastEvaluatedJavascript());
        until(() -> page.getLastEvaluatedJavascript().contains("unlocked"));

        ((DashboardBridge) page.getJavascriptInterface("bridge")).run("lock");
        // Waits for done( first, because the later status refresh overwrites the last evaluated
        // script.
        until(() -> page.getLastEvaluatedJavascript().startsWith("done("));
        assertEquals("done(\"Lock done\")", page.getLastEvaluatedJavascript());
        assertTrue(car.locked);
        until(() -> page.getLastEvaluatedJavascript().startsWith("status("));
        // The refreshed status now ends in "locked".
        assertEquals("status(\"Battery 80%, range 400 km, inside 20°C, locked\")", page.getLastEvaluatedJavascript());
    }

    @Test
    public void micTestShowsLevels() throws Exception {
        shadowOf(AppRig.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicInteger reads = new AtomicInteger();
        // 20 quiet windows (-59.9 dB), one at -20 dB, one clipping.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                // Calls 0–19 fill the buffer with 33, which is about -59.9 dB of full scale. Call
                // 20 uses 3277: 3277/32768 ≈ 0.1, and 20·log10(0.1) = -20 dB. Call 21 uses 32767,
                // which is full scale (-0.0 dB).
                int i = reads.getAndIncrement();
                // After the 22 windows, each read sleeps 10 ms and returns no samples, so the
                // recording thread polls slowly without adding levels. An interrupt also returns
                // 0, so the stop path can leave the read.
                if (i >= 22) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    return 0;
                }
                Arrays.fill(buf, offset, offset + size, (short) (i < 20 ? 33 : i == 20 ? 3277 : 32767));
                return size;
            }
        });
        MicTestActivity mic = open("Mic test", MicTestActivity.class);
        Button toggle = (Button) ((ViewGroup) content(mic)).getChildAt(0);
        TextView level = (TextView) ((ViewGroup) content(mic)).getChildAt(1);
        toggle.performClick();
        assertEquals("Stop", toggle.getText().toString());
        // The first window is loud against the empty floor (-90 dB), the later quiet ones are not.
        String last = "-0.0 dB\nPeak -0.0 dB  CLIPPING\nLoud frames 3 / 22";
        until(() -> last.contentEquals(level.getText()));
        assertEquals(last, level.getText().toString());
        // samples[20] holds the level of the 21st window, the one filled with 3277.
        assertEquals(-20.0, mic.samples[20], 0.01);

        toggle.performClick();
        assertEquals("Start test", toggle.getText().toString());
        // After Stop, the read count is taken 200 ms apart twice; equal counts show the recording
        // thread has stopped reading.
        Thread.sleep(200);
        int n = reads.get();
        Thread.sleep(200);
        assertEquals(n, reads.get());
    }

    /** A recorder whose native setup fails stays uninitialised. */
    @Implements(AudioRecord.class)
    public static class DeadMic {
        /**
         * Robolectric matches shadow methods by name and parameter types, so this signature must
         * match AudioRecord's native_setup on the SDK under test.
         */
        @Implementation
        protected int native_setup(Object self, Object attributes, int[] rate, int channelMask, int indexMask, int format,
                                   int size, int[] session, Parcel source, long nativeRecord, int history, int flags) {
            return -1;
        }
    }

    @Test
    @Config(shadows = DeadMic.class)
    public void micThatWillNotOpen() throws Exception {
        shadowOf(AppRig.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MicTestActivity mic = open("Mic test", MicTestActivity.class);
        Button toggle = (Button) ((ViewGroup) content(mic)).getChildAt(0);
        TextView level = (TextView) ((ViewGroup) content(mic)).getChildAt(1);
        toggle.performClick();
        until(() -> "Cannot open microphone".contentEquals(level.getText()));
        assertEquals("Cannot open microphone", level.getText().toString());
        assertEquals("Start test", toggle.getText().toString());
        // The activity's testing flag is cleared as well as the button label.
        assertFalse(mic.testing);
    }
}
