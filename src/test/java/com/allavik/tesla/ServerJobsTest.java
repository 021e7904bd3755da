/*
 * Runs licence activation, referral parsing, licence recheck, car alerts, server-mapped voice
 * phrases, VIN lookup, model download and event recording end to end through the app's activities,
 * services and tasks, against a server process started once for the class. Assertions read what
 * the app leaves behind: activation fields read by reflection, the "lic" and "ble"
 * SharedPreferences, notifications, spoken TextToSpeech text, ToTeslaNet log lines and the events
 * the server recorded. Background work is awaited with until, which idles the main looper and
 * sleeps until a condition holds. Tests that stop the server restart it in finally, and any
 * VoiceService built is destroyed after each test.
 */
package com.allavik.tesla;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allavik.tesla.ble.tble.Car;
import com.allavik.tesla.ble.tble.Tble;
import com.allavik.tesla.host.CarRig;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.vosk.android.SpeechService;

import stubserver.ServerProcess;
import unnamed.AlertThreadTask;
import unnamed.CallbackTask;
import unnamed.CarAlertManager;
import unnamed.CarVoiceMessages;

/** The jobs that run against the stand-in server (stubs/stubserver), through the app's own code. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Alternation of licence request paths; sent() wraps it as /tesla/(…), so only those requests
     * are counted.
     */
    private static final String LIC = "activate|trial|transfer|check";
    /**
     * The listening notice awaited after the model download, when no wake name has been set.
     */
    private static final String HINT = "Say \"Tesla, open trunk\"";
    private Application app;
    private ServiceController<VoiceService> voice;

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class; the tests that stop it start it again in finally.
        ServerProcess.start();
    }

    @Before
    public void setUp() {
        app = AppRig.app();
        Car.reset();
    }

    @After
    public void tearDown() {
        // JUnit makes a new instance per test, so voice is non-null only if that test started the
        // service.
        if (voice != null) voice.destroy();
    }

    @Test
    public void activationIsRefusedAndStoresNothing() throws Exception {
        ActivationActivity a = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        EditText code = view(a, "code");
        TextView status = view(a, "status");
        Button act = view(a, "act"), trial = view(a, "trialButton");
        // Eight letters is too short: the screen shows act_incomplete and nothing is sent.
        code.setText("abcd efg");
        act.performClick();
        assertEquals(a.getString(R.string.act_incomplete), status.getText().toString());
        assertTrue(sent(LIC).isEmpty());

        // Twelve letters with spaces; the logged request carries them upper-cased and joined with
        // hyphens.
        code.setText("abcd efgh jklm");
        act.performClick();
        // Both buttons stay disabled while the request is in flight; until then waits for act to
        // come back.
        assertFalse(act.isEnabled() || trial.isEnabled());
        until(act::isEnabled);
        assertEquals("unknown_code", status.getText().toString());
        assertEquals(0xFFFF5A5F, status.getCurrentTextColor());
        assertTrue(trial.isEnabled());
        assertTrue(sent(LIC).get(0).contains("\"code\":\"ABCD-EFGH-JKLM\""));

        // This code leads to a mismatch dialog; confirming it sends a transfer, which the server
        // refuses.
        code.setText("BOUN-DELS-EWHR");
        act.performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(a.getString(R.string.lic_mismatch), status.getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> status.getText().toString().equals("transfer_refused"));

        trial.performClick();
        until(() -> status.getText().toString().equals("trial_unavailable"));
        assertTrue(act.isEnabled() && trial.isEnabled());
        assertTrue(app.getSharedPreferences("lic", 0).getAll().isEmpty());
        // Four licence requests were sent: two activations, the transfer and the trial. The
        // incomplete code sent none.
        assertEquals(4, sent(LIC).size());
    }

    @Test
    public void referralOnClipboardFillsField() {
        // Each pair is clipboard text and expected field. A bare code and a lower-case ref in a
        // link both fill the field upper-cased, while a seven-character ref and a code containing
        // O leave it empty.
        String[][] cases = {{"ABC234", "ABC234"}, {"see https://x.example/app?ref=abc234", "ABC234"},
                {"https://x.example/app?ref=abc2345", ""}, {"ABC1O4", ""}};
        for (String[] c : cases) {
            // The clipboard is set before each activity is built, because the field is filled
            // during setup.
            app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("t", c[0]));
            ActivationActivity a = Robolectric.buildActivity(ActivationActivity.class).setup().get();
            // c[0] is the assertion message, so a failure names the clipboard text.
            assertEquals(c[0], c[1], ((EditText) view(a, "ref")).getText().toString());
        }
    }

    @Test
    public void licenceRecheckRefusalEndsLicenceAndGatesCommands() throws Exception {
        AppRig.license();
        ActivationActivity a = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        List<String> got = new ArrayList<>();
        // The task runs through AppRig.offMain, and its result reaches got through the main-looper
        // Handler, which until drives.
        AppRig.offMain(() -> {
            new CallbackTask(a, new Handler(Looper.getMainLooper()), (ok, msg) -> got.add(ok + " " + msg), (byte) 4).run();
            return null;
        });
        until(() -> !got.isEmpty());
        assertEquals(List.of("false not_licensed"), got);
        // Expiry is set to 0, not removed; the -1 default would show a missing key.
        assertEquals(0, lic().getLong("expiry", -1));
        assertFalse(CarVoiceMessages.isLicenseActive(app));
        assertEquals("License not active — activate in the app", CarVoiceMessages.executeCommand(app, "honk"));
    }

    @Test
    public void networkFailureGrantsNothingAndKeepsLicence() throws Exception {
        AppRig.license();
        // The whole map is captured so any changed, added or removed key makes the final
        // comparison fail.
        java.util.Map<String, ?> before = lic().getAll();
        ActivationActivity a = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        Button act = view(a, "act");
        ServerProcess.stop();
        try {
            act.performClick();
            until(act::isEnabled);
            AppRig.offMain(() -> {
                // The recheck also runs while the server is down; its callback is ignored, and the
                // licence must be unchanged after both calls.
                new CallbackTask(a, new Handler(Looper.getMainLooper()), (ok, msg) -> {}, (byte) 4).run();
                return null;
            });
        } finally {
            ServerProcess.start();
        }
        assertEquals(a.getString(R.string.lic_neterr), ((TextView) view(a, "status")).getText().toString());
        assertEquals(before, lic().getAll());
    }

    @Test
    public void alertThreadPostsOneNotificationPerAlert() throws Exception {
        // Alerts are only fetched once a code is stored in "lic", as the next test shows.
        lic().edit().putString("code", "ALRT-CODE-2345").commit();
        Thread t = new Thread(new AlertThreadTask(app, (byte) 0));
        t.start();
        // Waits for exactly three notifications, then interrupts the looping thread; each
        // notification is read back by its id below.
        until(() -> shadowOf(nm()).size() == 3);
        t.interrupt();
        assertEquals("Another phone tried to control your car with your code. Blocked.\nFrom: Austin, TX", alert(24456));
        assertEquals("Your car was linked to another code (Tesla account login). If this wasn't you, change your Tesla password now.", alert(1002));
        assertEquals("Someone tried to control your car with stolen credentials. Blocked — your car is safe.\nFrom: Berlin", alert(1003));
    }

    @Test
    public void alertTextFollowsLanguageAndNeedsCode() throws Exception {
        // With no stored code, no notification appears and no request goes to the alerts path.
        AppRig.offMain(() -> { CarAlertManager.fetchCarAlerts(app); return null; });
        assertEquals(0, shadowOf(nm()).size());
        assertTrue(sent("alerts").isEmpty());
        lic().edit().putString("code", "ALRT-CODE-2345").commit();
        // The default Locale is JVM-wide, so it is restored in finally for the tests that follow.
        Locale was = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("es"));
            AppRig.offMain(() -> { CarAlertManager.fetchCarAlerts(app); return null; });
            assertEquals("Otro teléfono intentó controlar tu auto con tu código. Bloqueado.\nFrom: Austin, TX", alert(24456));
            Locale.setDefault(Locale.CHINA);
            AppRig.offMain(() -> { CarAlertManager.fetchCarAlerts(app); return null; });
            // The Chinese text uses its own source label with a full-width colon, while the
            // Spanish text keeps "From:".
            assertTrue(alert(1003).endsWith("\n来源：Berlin"));
        } finally {
            Locale.setDefault(was);
        }
    }

    @Test
    public void unknownPhraseIsMappedByServerAndRun() throws Exception {
        AppRig.license();
        Car car = AppRig.pairedCar();
        // The wake name is set before the service starts, and the listening notice is expected to
        // use it.
        VoiceService.setWakeName(app, "Jessie");
        listening();
        assertEquals("Say \"Jessie, open trunk\"", notice());
        // The phrase is expected to be mapped by the server to climate on: the reply is "OK" then
        // "Climate on done", and the car's climate flag is set.
        SpeechService.current().hear("jessie warm up the cabin");
        until(() -> spoken().size() == 2);
        assertEquals(List.of("OK", "Climate on done"), spoken());
        assertTrue(car.climate);
    }

    @Test
    public void serverSafetyCommandIsNotRunAndNoMatchAsksAgain() throws Exception {
        AppRig.license();
        Car car = AppRig.pairedCar();
        listening();
        SpeechService.current().hear("tesla pop the back");
        until(() -> !spoken().isEmpty());
        assertEquals(List.of("For safety, say it in full, like \"Tesla, open the trunk\""), spoken());
        // Restarting the service means spoken(), which reads the latest TextToSpeech instance,
        // holds only the next reply.
        voice.destroy();
        listening();
        SpeechService.current().hear("tesla sing me a song");
        until(() -> !spoken().isEmpty());
        assertEquals(List.of("Sorry, say that again"), spoken());
        // Neither phrase opened anything on the car.
        assertTrue(car.open.isEmpty());
    }

    @Test
    public void carCommandFetchesAndCachesVin() throws Exception {
        AppRig.license();
        lic().edit().putString("code", "VINL-INKE-D234").commit();
        // The car's VIN differs from AppRig.VIN and none is stored, so the command must look it up
        // through the stored code and cache it in "ble".
        Car car = CarRig.advertise(app, "5YJ3E1EA7KF317000", -50);
        String key = Tble.newKey();
        car.keys.add(key);
        // The same new key goes to the car and to the preferences, marking the phone as paired.
        ble().edit().putString("key", key).putBoolean("paired", true).commit();
        assertEquals("Honk done", AppRig.offMain(() -> CarVoiceMessages.executeCommand(app, "honk")));
        assertEquals("5YJ3E1EA7KF317000", ble().getString("vin", null));
        assertEquals(1, car.honks);
    }

    @Test
    public void unlinkedCodeAsksToPair() throws Exception {
        AppRig.license();
        CarRig.advertise(app, AppRig.VIN, -50);
        // Paired is set but no key or VIN is stored; the reply asks to pair and no VIN is cached.
        ble().edit().putBoolean("paired", true).commit();
        assertEquals("Tap \"Pair Bluetooth key\" in the app first (you can enter your VIN)",
                AppRig.offMain(() -> CarVoiceMessages.executeCommand(app, "honk")));
        assertNull(ble().getString("vin", null));
    }

    @Test
    public void modelIsDownloadedAndBootRetriedAfterServerDown() throws Exception {
        File dir = new File(app.getFilesDir(), "vosk-model-small-en-us-0.15");
        ServerProcess.stop();
        try {
            startVoice();
            // With the server down, the model download fails and the notice reports it.
            until(() -> notice().startsWith("Voice failed: "));
        } finally {
            ServerProcess.start();
        }
        assertFalse(dir.exists());
        // A second start command (start id 2) retries the boot now that the server is back, which
        // downloads the model into dir.
        voice.startCommand(0, 2);
        until(() -> HINT.equals(notice()));
        assertTrue(new File(dir, "conf/model.conf").isFile());
        assertNotNull(SpeechService.current());
    }

    @Test
    public void eventIsSentOncePerKey() throws Exception {
        AppRig.license();
        // The second call uses the same key, so only d1 is expected at the server.
        CarVoiceMessages.recordEventOnce(app, "probe", "d1");
        CarVoiceMessages.recordEventOnce(app, "probe", "d2");
        until(() -> !events("probe").isEmpty());
        // probe_end is a later event used as a marker: once it arrives, a d2 probe would have
        // arrived too, so its absence counts.
        CarVoiceMessages.recordEventOnce(app, "probe_end", null);
        until(() -> !events("probe_end").isEmpty());
        assertEquals(List.of("{\"event\":\"probe\",\"detail\":\"d1\",\"code\":\"ABCD-EFGH-JKLM\",\"device\":\"\"}"),
                events("probe"));
    }

    private void startVoice() {
        voice = Robolectric.buildService(VoiceService.class, new Intent(app, VoiceService.class)).create().startCommand(0, 1);
    }

    private void listening() throws Exception {
        // The model's conf directory is made first, and until then waits for the listening hint.
        new File(app.getFilesDir(), "vosk-model-small-en-us-0.15/conf").mkdirs();
        startVoice();
        until(() -> notice().startsWith("Say"));
    }

    private String notice() {
        Notification n = shadowOf(voice.get()).getLastForegroundNotification();
        // The notice is empty until the service has posted a foreground notification.
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private String alert(int id) {
        return String.valueOf(shadowOf(nm()).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private android.app.NotificationManager nm() {
        return app.getSystemService(android.app.NotificationManager.class);
    }

    private SharedPreferences lic() {
        return app.getSharedPreferences("lic", 0);
    }

    private SharedPreferences ble() {
        return app.getSharedPreferences("ble", 0);
    }

    /** Requests the app logged as sent to the given paths (a stray event thread may log others). */
    private static List<String> sent(String paths) {
        List<String> out = new ArrayList<>();
        // Only ToTeslaNet messages that start with /tesla/, one of the paths and a space are kept.
        ShadowLog.getLogsForTag("ToTeslaNet").forEach(l -> { if (l.msg.matches("/tesla/(" + paths + ") .*")) out.add(l.msg); });
        return out;
    }

    private static List<String> events(String key) {
        List<String> out = new ArrayList<>();
        try {
            for (String l : ServerProcess.events()) if (l.contains("\"event\":\"" + key + "\"")) out.add(l);
        } catch (java.io.IOException e) {
            // The IOException is wrapped unchecked so events() can be called inside until's
            // lambda.
            throw new IllegalStateException(e);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> T view(ActivationActivity a, String field) {
        // The unchecked cast takes the caller's type, so a wrong type fails with a
        // ClassCastException at the caller.
        return (T) ReflectionHelpers.getField(a, field);
    }

    /** Drives the main looper, as Android would, until done holds (at most 30 s). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Each pass advances the looper clock 100 ms and sleeps 5 ms of real time so background
        // threads can run. Nothing is thrown when 30 s pass, so the assertion that follows reports
        // the failure.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
