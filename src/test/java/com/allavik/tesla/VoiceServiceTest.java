/*
 * Drives the voice service under Robolectric from start to reply. setUp stores the voice flags and
 * creates the model folders. start() builds and starts the service and waits for its worker-thread
 * boot. Each test then feeds recognized text through SpeechService.current().hear and checks three
 * things: the utterances queued on the last TextToSpeech shadow, the foreground notification text,
 * and the fields of the static Car. Timing rules are tested by idling the main looper, by sleeping
 * real time, or by moving the service's clock fields back with age(). Because the wake name, Car
 * and default locale are static, setUp and tearDown reset them around every test.
 */
package com.allavik.tesla;

import static android.os.Looper.getMainLooper;
import static com.allavik.tesla.AppRig.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.allavik.tesla.ble.tble.Car;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.vosk.android.SpeechService;

import unnamed.CarAlertManager;
import unnamed.CarVoiceMessages;
import unnamed.CarVoiceParser;

/** The voice jobs: the service built as Android builds it, fed recognized text, heard through TTS. */
@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {
    /**
     * The prompt the service speaks before it runs a remote start. Tests expect it ahead of the
     * "OK" for that command.
     */
    static final String PROMPT = "Remote start? Say \"confirm\"";
    /**
     * Controller of the service that is currently running. start() and tearDown destroy it, so
     * only one service lives at a time.
     */
    ServiceController<VoiceService> ctl;
    VoiceService svc;

    @Before
    public void setUp() {
        // The alert loop and the usage events talk to servers that ServerJobsTest covers; these tests keep them quiet.
        CarAlertManager.started = true;
        // commit() writes synchronously, so the service reads voice_on and first_cmd as true from
        // its first create.
        app().getSharedPreferences("events", 0).edit().putBoolean("voice_on", true).putBoolean("first_cmd", true).commit();
        // Car state is static and is shared across tests, so it is reset before each one.
        Car.reset();
        // Creates a conf folder for each model name the tests use. mkdirs leaves an existing
        // folder as it is.
        for (String m : new String[]{"en-us-0.15", "cn-0.22", "es-0.42"}) {
            new File(app().getFilesDir(), "vosk-model-small-" + m + "/conf").mkdirs();
        }
    }

    @After
    public void tearDown() {
        // ctl is null when a test has already destroyed its own service, as
        // startShowsHintAndStopTurnsVoiceOff does.
        if (ctl != null) ctl.destroy();
        // The wake name is static parser state. A name set by one test would otherwise change the
        // prefix that later tests must say.
        CarVoiceParser.setWakeName("");
        // The language tests change the JVM default locale, so it is put back to US for the next
        // test.
        Locale.setDefault(Locale.US);
    }

    /** Creates and starts the service, then waits for its worker-thread boot to finish. */
    void start() throws Exception {
        // Destroying the previous service first lets a test call start() twice, as
        // commandsInChineseAndSpanish does after it switches locale.
        if (ctl != null) ctl.destroy();
        // Runs onCreate and then onStartCommand with an explicit intent. The test at the top shows
        // that a null intent takes the paused path instead.
        ctl = Robolectric.buildService(VoiceService.class, new Intent(app(), VoiceService.class)).create().startCommand(0, 1);
        svc = ctl.get();
        // The recognizer exists only once boot on the worker thread has reached it, so the test
        // polls for it.
        await(() -> SpeechService.current() != null);
        // An empty synchronized block works as a join: the test cannot get past it until boot
        // releases the service's lock.
        synchronized (svc) {
            // boot holds the service's lock until it is done
        }
        // One more looper step runs anything boot posted to the main thread before the test starts
        // hearing text.
        await(() -> true);
    }

    /**
     * Each round idles the main looper for 100 ms of virtual time and sleeps 5 ms of real time, so
     * both posted work and worker threads move on. The body runs at least once, so await(() ->
     * true) is exactly one step. The call fails after 20 s of real time.
     */
    static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            assertTrue("timed out", System.currentTimeMillis() < end);
        } while (!done.getAsBoolean());
    }

    /**
     * Acts as if the recognizer had just produced this text. It needs start() to have created the
     * current SpeechService.
     */
    static void hear(String text) {
        SpeechService.current().hear(text);
    }

    static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /**
     * Waits until at least as many utterances are queued as expected, then requires the exact
     * list. An extra, missing or reordered reply fails the test.
     */
    static void said(String... replies) throws Exception {
        await(() -> spoken().size() >= replies.length);
        assertEquals(Arrays.asList(replies), spoken());
    }

    String shown() {
        return shadowOf(svc).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Moves one of the service's clock fields back, as if ms of real time had passed. */
    void age(String field, long ms) throws Exception {
        Field f = VoiceService.class.getDeclaredField(field);
        f.setAccessible(true);
        // Subtracting makes the stored time older. For example, age("lastCmdAt", 3000) makes the
        // last command look 3 s old. The field must be a long for setLong to work.
        f.setLong(svc, f.getLong(svc) - ms);
    }

    /** Lets the last reply be spoken and its echo tail (600 ms of real time) pass. */
    static void afterEcho() throws Exception {
        // The virtual second lets posted speech callbacks run. The real 650 ms sleep covers the
        // tail, which is measured in wall-clock time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(650);
    }

    @Test
    public void startShowsHintAndStopTurnsVoiceOff() throws Exception {
        // Only create() runs here, so the test can take the lock before startCommand sets boot
        // going.
        ctl = Robolectric.buildService(VoiceService.class, new Intent(app(), VoiceService.class)).create();
        svc = ctl.get();
        synchronized (svc) { // boot waits for this lock, so the first notice is still up
            ctl.startCommand(0, 1);
            // The on flag is already written while boot is still blocked on the lock.
            assertTrue(app().getSharedPreferences("voice", 0).getBoolean("on", false));
            assertEquals("Preparing voice…", shown());
        }
        // After boot, the notice changes to the hint that uses the default wake name.
        await(() -> shown().equals("Say \"Tesla, open trunk\""));
        // actions[0] of the notification is the stop action. Its saved intent is sent back as a
        // new start command.
        Intent stop = shadowOf(shadowOf(svc).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        ctl.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertFalse(app().getSharedPreferences("voice", 0).getBoolean("on", true));
        ctl.destroy();
        ctl = null;

        // Restarted by the system without an intent: a "paused" notice, and no voice.
        VoiceService again = Robolectric.buildService(VoiceService.class).create().get();
        again.onStartCommand(null, 0, 3);
        // The paused notice is posted through NotificationManager under id 8, not as a foreground
        // notification.
        Notification paused = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(8);
        assertEquals("Drivelink voice paused", paused.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shadowOf(again).isStoppedBySelf());
        // No recognizer is created on this path.
        assertNull(SpeechService.current());
    }

    @Test
    public void commandSpeaksOkThenResultAndOpensTrunk() throws Exception {
        AppRig.license();
        Car car = AppRig.pairedCar();
        start();
        hear("tesla open the trunk");
        // "OK" is spoken when the command is accepted, and the result follows once the car has
        // acted.
        said("OK", "Trunk done");
        assertTrue(car.open.contains("rt"));
    }

    @Test
    public void wakeNameAloneArmsAWindowForABareCommand() throws Exception {
        AppRig.license();
        Car car = AppRig.pairedCar();
        car.locked = false;
        start();
        hear("tesla");
        // The wake name on its own plays one tone and speaks nothing. It opens a window in which a
        // bare "lock" counts as a command.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        hear("lock");
        said("OK", "Lock done");
        assertTrue(car.locked);
    }

    @Test
    public void remoteStartRunsOnceConfirmed() throws Exception {
        AppRig.license();
        Car car = AppRig.pairedCar();
        start();
        hear("tesla start the car");
        // A remote start only prompts at first. afterEcho lets the prompt and its echo tail pass,
        // so the confirmation is not dropped.
        afterEcho();
        assertFalse(car.driveEnabled);
        // Case and punctuation around the confirm phrase do not stop it from matching.
        hear("Tesla, confirm!");
        said(PROMPT, "OK", "Remote start done");
        assertTrue(car.driveEnabled);
    }

    @Test
    public void withoutLicenceACommandGetsTheLicenceReply() throws Exception {
        Car car = AppRig.pairedCar();
        start();
        hear("tesla open the trunk");
        // Even without a licence the command is acknowledged with "OK". The licence reply comes
        // when it runs, and nothing opens.
        said("OK", "License not active — activate in the app");
        assertTrue(car.open.isEmpty());
    }

    @Test
    public void textHeardWhileSpeakingAndInTheEchoTailIsIgnored() throws Exception {
        start();
        UtteranceProgressListener progress = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener();
        // Marks utterance v1 as being spoken, so text heard now falls in the speaking period.
        progress.onStart("v1");
        hear("tesla start the car");
        await(() -> true);
        hear("tesla start the car");
        progress.onDone("v1");
        // Only looper time passes here, so the real-time tail after onDone has not run out yet and
        // the next phrase is dropped. After the 650 ms sleep the same phrase gets the prompt.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(550));
        hear("tesla start the car");
        assertTrue(spoken().isEmpty());
        Thread.sleep(650);
        hear("tesla start the car");
        said(PROMPT);
    }

    @Test
    public void wakeNameIsSetBehindTheCredentialCheck() throws Exception {
        start();
        // On a secure device the wake-name button asks for a credential check first.
        shadowOf(app().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button wake = wakeButton(a);
        assertEquals("Wake name: not set", wake.getText().toString());
        wake.performClick();
        // The click starts the check for a result with REQ_AUTH. Returning RESULT_OK opens the
        // rename dialog.
        ShadowActivity.IntentForResult check = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(VoiceService.REQ_AUTH, check.requestCode);
        shadowOf(a).receiveResult(check.intent, Activity.RESULT_OK, null);
        // Surrounding spaces are trimmed before the name is saved.
        rename(" Jessie ");
        assertEquals("Jessie", app().getSharedPreferences("voice", 0).getString("wake", null));
        assertEquals("Now say \"Jessie, open the trunk\"", ShadowToast.getTextOfLatestToast());
        // The button masks the name with one dot per letter, so "Jessie" shows six dots.
        assertEquals("Wake name: ••••••", wake.getText().toString());
        afterEcho();
        hear("jessie start the car");
        // The rename confirmation is spoken first, and then the new name works as the wake word.
        said("OK, call me Jessie", PROMPT);
    }

    @Test
    public void emptyWakeNameBringsBackTheDefaultAndNoPasscodeOpensSettings() throws Exception {
        app().getSharedPreferences("voice", 0).edit().putString("wake", "Jessie").commit();
        start();
        assertEquals("Say \"Jessie, open trunk\"", shown());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calling onActivityResult directly skips the check and opens the rename dialog.
        a.onActivityResult(VoiceService.REQ_AUTH, Activity.RESULT_OK, null);
        // A blank name is saved as empty and the default wake word returns. So "jessie lock" no
        // longer parses, while "tesla lock" gives "lock".
        rename("  ");
        assertEquals("", app().getSharedPreferences("voice", 0).getString("wake", null));
        assertEquals("Now say \"Tesla, open the trunk\"", ShadowToast.getTextOfLatestToast());
        assertEquals("Wake name: not set", wakeButton(a).getText().toString());
        assertNull(CarVoiceParser.parseCommand("jessie lock"));
        assertEquals("lock", CarVoiceParser.parseCommand("tesla lock"));

        // The device is not marked secure here, so the click shows a dialog whose positive button
        // opens the security settings.
        wakeButton(a).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set a phone passcode first", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    static Button wakeButton(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Finds the button by position: the third child of the first child of the root layout.
        // Reordering the views in MainActivity breaks this lookup.
        return (Button) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(2);
    }

    static void rename(String name) throws Exception {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText(name);
        // The await step after the click lets the service react to the new name before the test
        // checks it.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
    }

    @Test
    public void callEndingRelistensAfterOneAndAHalfSeconds() throws Exception {
        start();
        AudioManager audio = app().getSystemService(AudioManager.class);
        audio.setMode(AudioManager.MODE_IN_CALL);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        SpeechService.current().stop(); // the call took the microphone
        audio.setMode(AudioManager.MODE_NORMAL);
        // After the call ends, phrases are dropped for 1.5 s. At 1400 ms nothing is spoken, and
        // after another 200 ms (1600 ms in all) the prompt comes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1400));
        hear("tesla start the car");
        assertTrue(spoken().isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        hear("tesla start the car");
        said(PROMPT);
    }

    @Test
    public void recognizerErrorIsShownAndListeningResumesAfterThreeSeconds() throws Exception {
        start();
        SpeechService.current().fail(new Exception("mic busy"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        // The recognizer's error message goes into the notification.
        assertEquals("Voice error: mic busy", shown());
        hear("tesla start the car");
        assertTrue(spoken().isEmpty());
        // Listening resumes at 3 s. At 2900 ms the phrase was dropped, and at 3100 ms it gets the
        // prompt.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        hear("tesla start the car");
        said(PROMPT);
    }

    @Test
    public void commandsInChineseAndSpanish() throws Exception {
        AppRig.license();
        Car car = AppRig.pairedCar();
        Locale.setDefault(Locale.CHINA);
        start();
        // The TTS language follows the default locale.
        assertEquals(Locale.CHINA, ttsLanguage());
        hear("特斯拉打开后备箱");
        said("好的", "后备箱 完成");
        // Cleared so the later check proves the Spanish command opened the trunk by itself.
        car.open.clear();
        Locale.setDefault(new Locale("es", "ES"));
        start();
        // For Spanish, speech uses es-US even though the default locale is es-ES.
        assertEquals(new Locale("es", "US"), ttsLanguage());
        hear("Tesla, abre el maletero");
        said("Listo", "Maletero hecho");
        assertTrue(car.open.contains("rt"));
    }

    /** The language the service gives its TextToSpeech once the engine is ready. */
    static Locale ttsLanguage() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Fires the service's init handler, which sets the language that is read back next.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts.getCurrentLanguage();
    }

    @Test
    public void oneCommandAtATime() throws Exception {
        AppRig.license();
        Car car = AppRig.pairedCar();
        car.locked = false;
        start();
        // Two commands in one phrase: only the first runs, and the user is warned.
        hear("tesla open the trunk, tesla lock");
        hear("tesla open the trunk, tesla lock"); // a repeat within 3 s
        // Moves lastCmdAt past the 3 s repeat window, so the honk is handled as new and meets the
        // trunk command that is still running.
        age("lastCmdAt", 3000);
        hear("tesla honk"); // while the trunk command is still connecting
        // The repeated phrase produced no reply. The honk got only the "still connecting" notice.
        said("One at a time — I only did the first one", "OK", "Still connecting for \"Trunk\", up to 30s more",
                "Trunk done");
        assertEquals(Set.of("rt"), car.open);
        assertFalse(car.locked);
        assertEquals(0, car.honks);
    }

    @Test
    public void windowsCloseAndRemoteStartIsRefused() throws Exception {
        AppRig.license();
        Car car = AppRig.pairedCar();
        car.locked = false;
        start();
        hear("tesla");
        // Aging armedUntil by 6 s closes the wake window, so the bare "lock" does nothing.
        age("armedUntil", 6000);
        hear("lock"); // after the wake window
        KeyguardManager keyguard = app().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        // While the keyguard is locked, remote start is refused with the unlock reply.
        hear("tesla start the car");
        shadowOf(keyguard).setKeyguardLocked(false);
        age("lastCmdAt", 3000);
        // With lastCmdAt aged, this start counts as new and gets the prompt.
        hear("tesla start the car");
        // A negated confirmation does not confirm.
        hear("tesla don't confirm");
        // Aging pendingAt by 8 s puts the next confirm outside the confirmation window, so nothing
        // runs.
        age("pendingAt", 8000);
        hear("tesla confirm"); // after the confirmation window
        await(() -> true);
        said("Unlock your phone for remote start", PROMPT);
        assertFalse(car.driveEnabled);
        assertFalse(car.locked);
    }

    static String run(String cmd) throws Exception {
        // Runs a command key through executeCommand off the main thread and returns its reply.
        return AppRig.offMain(() -> CarVoiceMessages.executeCommand(app(), cmd));
    }

    @Test
    public void repliesTheVoicePathRestsOn() throws Exception {
        AppRig.license();
        // With no paired car, lock and door_fl give different pairing replies.
        assertEquals("First, pair the Bluetooth key next to your car (in the app)", run("lock"));
        assertEquals("Pair the Bluetooth key in the app first", run("door_fl"));
        // With no car, close_lock lists each step it did not do.
        assertEquals("Closed, except: Close trunk Close windows Lock", run("close_lock"));
        // A relative temperature change is refused with a request for an exact value.
        assertEquals("Say an exact temperature, e.g. \"set temp to 72\"", run("temp_adj:+2"));
        assertEquals("wipers isn't supported yet", run("wipers"));
        Car car = AppRig.pairedCar();
        car.open.addAll(Set.of("df", "rt"));
        car.windowsOpen = true;
        // With a paired car, close_all shuts both the open parts and the windows.
        assertEquals("Close everything done", run("close_all"));
        assertTrue(car.open.isEmpty());
        assertFalse(car.windowsOpen);
        car.battery = 55;
        car.rangeKm = 250;
        car.charging = true;
        car.inside = 21.4;
        car.locked = false;
        car.open.add("ft");
        car.sentry = true;
        // The reply follows the fields in order: battery 55 gives "Battery 55%", rangeKm 250 gives
        // "range 250 km", inside 21.4 is said as "21°C", unlocked, "ft" gives "frunk", and sentry
        // on.
        assertEquals("Battery 55%, range 250 km, charging, inside 21°C, unlocked, open: frunk, sentry on", run("status"));
    }
}
