/*
 * Keeps an offline Vosk recognizer listening in a foreground service, turns recognized phrases
 * into car commands and speaks each reply through TextToSpeech. onStartCommand marks voice as on
 * and starts boot on a worker thread. boot fetches and unpacks the model if needed, builds the
 * SpeechService and starts listening. Results arrive in onResult or onFinalResult and pass through
 * handle, dispatch and run. Text that matches no command goes to a remote intent endpoint, whose
 * answer comes back through handleRecognized. Shared volatile state decides which utterances are
 * acted on: the speaking count, the quiet deadline, the armed wake window, the pending
 * remote-start confirmation and the in-flight flag.
 */
package com.allavik.tesla;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.ToneGenerator;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Locale;
import java.util.Scanner;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

import unnamed.Analytics;
import unnamed.CallbackTask;
import unnamed.CarAlertManager;
import unnamed.CarVoiceMessages;
import unnamed.CarVoiceParser;
import unnamed.CommandTask2;
import unnamed.ErrorTask;
import unnamed.LicenseUtils;
import unnamed.ModeChangeListener;
import unnamed.NotifyHelper;
import unnamed.RenameClickListener;
import unnamed.SettingsOpener;
import unnamed.DigitJoiner;
import unnamed.TtsInitListener;
import unnamed.TtsProgressListener;
import unnamed.VoiceServiceTask;

// Always-on voice control. Offline speech-to-text (Vosk) turns speech into car commands;
// replies are spoken back.
public class VoiceService extends Service implements RecognitionListener {
    /**
     * The error is reported on the main handler through ErrorTask. This callback can come from the
     * recognizer's own thread, so all follow-up work is posted rather than run inline.
     */
    @Override
    public void onError(Exception e) {
        main.post(new ErrorTask(this, e, (byte) 1));
        // A hiccup (e.g. mic contention) must not kill control — restart listening after a beat.
        main.postDelayed(new VoiceServiceTask(this, (byte) 3), 3000);
    }

    /**
     * Static bridge so helper tasks outside the class can reach the private notifier; the message
     * replaces the text of the ongoing notification.
     */
    public static void notifyError(VoiceService service, Exception e) {
        service.notifyErrorImpl(e);
    }

    private void notifyErrorImpl(Exception e) {
        notify("Voice error: " + e.getMessage());
    }

    /**
     * Left empty, so a recognizer timeout does not change the listening state.
     */
    @Override
    public void onTimeout() {
    }
    /**
     * Channel id shared by the ongoing notification and the paused notice; the channel itself is
     * created in onCreate.
     */
    static final String CH = "totesla_voice";
    static final String ACTION_STOP = "com.allavik.tesla.VOICE_STOP";
    /** Request code for the device-credential check in confirmIdentity. */
    static final int REQ_AUTH = 47;
    /**
     * Read once per command in runCommandImpl; null means nobody is listening for executed
     * commands.
     */
    static volatile BiConsumer<String, String> onCmd;  // cmd, spoken reply
    /**
     * True from onStartCommand until onDestroy or a boot failure. boot checks it after each slow
     * step, so a stop during loading frees what was loaded instead of opening the mic.
     */
    static volatile boolean running;
    /**
     * Set in onCreate and cleared in onDestroy; speakName uses it to reach the live instance from
     * static code.
     */
    private static volatile VoiceService self;
    /**
     * Created in boot and released in onDestroy; it may stay null if boot failed or never
     * finished.
     */
    private SpeechService speech;
    private Model model;
    private TextToSpeech tts;
    private AutomaticGainControl agc;
    private NoiseSuppressor noiseSuppressor;
    /**
     * Both flags come from the default locale in onCreate, and chinese is always tested first, so
     * a zh locale never uses the Spanish model, prompts or voice.
     */
    private boolean chinese;
    private boolean spanish;
    // Echo guard: while the TTS speaks, the mic hears it on speaker, so the recognizer
    // is paused for the duration plus a short echo tail.
    private volatile int speaking = 0;
    /**
     * Epoch millis before which handle drops every result; endSpeak sets it 600 ms ahead.
     */
    private volatile long quietUntil = 0;

    /**
     * Runs on a worker thread under the instance lock, so two boots cannot interleave.
     */
    private void boot() {
        synchronized (this) {
            try {

                File mp = ensureModel();  // downloads and unpacks the model on first run — off the main thread
                Model loaded;
                // If the model will not load, its folder is deleted and ensureModel downloads it
                // again, so a corrupt unpack gets exactly one retry; a second failure lands in the
                // outer catch.
                try {
                    loaded = new Model(mp.getAbsolutePath());
                } catch (Exception e) {
                    deleteTree(mp);
                    loaded = new Model(ensureModel().getAbsolutePath());
                }
                // onDestroy may have run during the long load; in that case the model is closed
                // here instead of kept.
                if (running) {
                    this.model = loaded;
                    this.speech = new SpeechService(new Recognizer(loaded, 16000.0f), 16000.0f);
                    // Second check covers a stop while the Recognizer and SpeechService were being
                    // built; the service is shut down rather than started.
                    if (running) {

                        // Must follow the SpeechService construction, because boostMic reads the
                        // AudioRecord out of it.
                        boostMic(this.speech);
                        this.speech.startListening(this);

                        String name = wakeName(this);
                        // An empty stored name falls back to the default wake word, the same
                        // fallback applyRenameImpl uses.
                        if (name.isEmpty()) {
                            name = chinese ? "特斯拉" : "Tesla";
                        }
                        main.post(new CommandTask2(this, name, (byte) 0));
                        // addOnModeChangedListener exists only from API 31; the listener is kept
                        // in modeListener so onDestroy can remove it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                            ModeChangeListener ear = new ModeChangeListener(this);
                            getSystemService(AudioManager.class).addOnModeChangedListener(getMainExecutor(), ear);
                            modeListener = ear;
                        }
                    } else {

                        this.speech.shutdown();
                    }

                } else {

                    loaded.close();
                }

            } catch (Exception e2) {
                // Any failure, including a second failed unpack, is handed to the main thread as
                // ErrorTask code 0.
                main.post(new ErrorTask(this, e2, (byte) 0));

            }
        }
    }

    // Returns the unpacked model folder, downloading it first if it isn't there yet.
    private File ensureModel() throws Exception {
        // The folder name is also the name of the archive to download and of the top-level folder
        // expected inside it.
        String name = chinese ? "vosk-model-small-cn-0.22"
                : (spanish ? "vosk-model-small-es-0.42" : "vosk-model-small-en-us-0.15");
        File dir = new File(getFilesDir(), name);
        // The "conf" subfolder marks a complete unpack; without it the folder is treated as
        // partial and wiped.
        if (new File(dir, "conf").exists()) {
            return dir;
        }
        deleteTree(dir);
        // Posted before the network work starts, so the user sees a notice while the download
        // runs.
        main.post(new VoiceServiceTask(this, (byte) 2));
        // A canonical path is needed so the prefix check below compares resolved paths rather than
        // raw entry names.
        File tmp = new File(getFilesDir(), "vosk-tmp").getCanonicalFile();
        deleteTree(tmp);
        tmp.mkdirs();
        URLConnection c = new URL(DigitJoiner.join("https://alphacephei.com/vosk/models/", name, ".zip")).openConnection();
        // Both timeouts are per operation: 20 s to connect and 60 s for any single read to stall,
        // not a cap on the whole download.
        c.setConnectTimeout(20000);
        c.setReadTimeout(60000);
        // The zip is unpacked straight from the network stream, so no archive file is ever
        // written.
        try (ZipInputStream zip = new ZipInputStream(c.getInputStream())) {
            byte[] buf = new byte[65536];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Example: the entry "m/conf/x" resolves to vosk-tmp/m/conf/x and passes, while
                // "../x" resolves beside vosk-tmp and is skipped. The separator suffix also
                // rejects a sibling folder such as vosk-tmp2.
                File out = new File(tmp, entry.getName()).getCanonicalFile();
                // skip entries that would land outside the temp folder
                if (!out.getPath().startsWith(tmp.getPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created here because an archive may list a file before its
                // directory entry.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // read returns bytes of the current entry only and reports the end of that
                    // entry, so each file gets exactly its own data.
                    while ((n = zip.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
            }
        }
        File unpacked = new File(tmp, name);
        // The model is unpacked into tmp and then renamed into place, so dir appears only once it
        // is complete. A missing conf or a failed rename removes tmp and fails the boot.
        if (!new File(unpacked, "conf").exists() || !unpacked.renameTo(dir)) {
            deleteTree(tmp);
            throw new Exception("model unpack failed");
        }
        deleteTree(tmp);
        return dir;
    }

    /**
     * Returning null makes the service start-only; it is controlled through start, stop and the
     * notification's stop action.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop button on the always-on notification.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // Recording "on" as false keeps the stored state off after the user stops voice from
            // the notification.
            getSharedPreferences("voice", Context.MODE_PRIVATE).edit().putBoolean("on", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent == null) {
            // Restarted by the system without an intent: tell the user and stay stopped.
            Context ctx = this;
            Intent ui = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 4 differs from the stop action's 3, and notification id 8 differs from
            // the foreground id 7. The paused notice therefore stays after the service stops and
            // does not replace the stop intent.
            PendingIntent tap = PendingIntent.getActivity(ctx, 4, ui, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(8, new Notification.Builder(ctx, CH)
                    .setContentTitle(chinese ? "Drivelink 声控已暂停" : "Drivelink voice paused")
                    .setContentText(chinese ? "被系统关掉了，点这里恢复" : "Stopped by the system, tap to resume")
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentIntent(tap).setAutoCancel(true).build());
            stopSelf();
            return START_NOT_STICKY;
        }
        // This path is a real start request, so "on" is stored as true and the wake name is pushed
        // to the parser before listening begins.
        getSharedPreferences("voice", Context.MODE_PRIVATE).edit().putBoolean("on", true).apply();
        CarVoiceParser.setWakeName(wakeName(this)); // let the parser hear the owner's name as the wake word
        CarVoiceMessages.recordEventOnce(this, "voice_on", null);
        notify(chinese ? "正在准备语音…" : "Preparing voice…");
        // Repeated start commands only refresh the notification and preferences; the running guard
        // lets boot start once per service life.
        if (!running) {
            running = true;
            new Thread(new VoiceServiceTask(this, (byte) 1)).start(); // heavy model load off the main thread
        }
        return START_STICKY;
    }

    /**
     * Rebuilds the ongoing notification and enters the foreground again each time, which is how
     * status text is updated. Calling startForeground with the same id replaces the shown
     * notification. On API 29 and later this goes through NotifyHelper.startForegroundMic instead.
     */
    private void notify(String text) {
        PendingIntent stop = PendingIntent.getService(this, 3,
                new Intent(this, VoiceService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CH)
                .setContentTitle(chinese ? "Drivelink 声控" : "Drivelink Voice").setContentText(text)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now).setOngoing(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, chinese ? "关闭声控" : "Stop", stop)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotifyHelper.startForegroundMic(this, n);
            return;
        }
        startForeground(7, n);
    }

    /**
     * Short feedback tone at volume 70 for 150 ms, its generator released once it has played;
     * failures are ignored because the tone only confirms the wake word.
     */
    private void beep() {
        try {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            main.postDelayed(tone::release, 200);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so a boot still running on its worker thread sees the stop and releases
        // what it loads.
        running = false;

        self = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && modeListener != null)
            getSystemService(AudioManager.class).removeOnModeChangedListener((AudioManager.OnModeChangedListener) modeListener);
        // Each audio effect is released in its own try, so one failed release does not skip the
        // rest of the teardown.
        if (this.agc != null) {
            try {
                this.agc.release();
            } catch (Exception ignored) {
            }
            this.agc = null;
        }
        if (this.noiseSuppressor != null) {
            try {
                this.noiseSuppressor.release();
            } catch (Exception ignored) {
            }
            this.noiseSuppressor = null;
        }
        if (this.speech != null) {
            this.speech.stop();

            this.speech.shutdown();
        }
        if (this.model != null)
            this.model.close();

        if (this.tts != null)
            this.tts.shutdown();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // The channel is created with importance 2, which is IMPORTANCE_LOW, before any notify
        // call needs it.
        CarAlertManager.startAlertThread(this);
        super.onCreate();
        self = this;
        this.chinese = Locale.getDefault().getLanguage().equals("zh");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null)
            nm.createNotificationChannel(new NotificationChannel(CH, "Drivelink 声控", NotificationManager.IMPORTANCE_LOW));
        this.spanish = Locale.getDefault().getLanguage().equals("es");
        // The language is set later by applyTtsLanguage once the engine reports its init status
        // through TtsInitListener.
        this.tts = new TextToSpeech(this, new TtsInitListener(this, (byte) 1));
        this.tts.setOnUtteranceProgressListener(new TtsProgressListener(this));
    }

    @Override
    public void onFinalResult(String str) {
        // Final and normal results both go through handle; partial results are ignored, so
        // commands act only on complete phrases.
        handle(str);
    }

    @Override
    public void onPartialResult(String str) {
    }

    @Override
    public void onResult(String str) {
        handle(str);
    }

    /**
     * The utterance id comes from nanoTime, so every queued reply gets a distinct id for the
     * progress listener.
     */
    public void say(String text) {
        if (this.tts != null)
            this.tts.speak(text, TextToSpeech.QUEUE_ADD, null, "v" + System.nanoTime()); // QUEUE_ADD: queued after anything already being spoken
    }

    public static void showSayHint(VoiceService service, String str) {

        service.showSayHintImpl(str);

    }

    private void showSayHintImpl(String str) {
        // The hint builds an example phrase from the given name in the active language.
        notify(chinese ? DigitJoiner.join("说「", str, "，打开后备箱」") : spanish ? DigitJoiner.join("Di \"", str, ", abre el maletero\"") : DigitJoiner.join("Say \"", str, ", open trunk\""));
    }

    public static void notifyDownload(VoiceService service) {

        service.notifyDownloadImpl();
    }

    private void notifyDownloadImpl() {
        notify(chinese ? "首次使用，下载语音模型(约40MB)…" : "Downloading voice model (~40MB)…");
    }

    public static void finishSpeak(VoiceService service) {

        service.finishSpeakImpl();
    }

    private void finishSpeakImpl() {
        // The counter is clamped at zero so an extra call cannot leave it negative. The recognizer
        // resumes only when the last queued utterance ends. Example: with two replies queued, the
        // first end goes from 2 to 1 and stays paused; the second goes to 0 and unpauses.
        if (--this.speaking <= 0) {
            this.speaking = 0;

            SpeechService ss = this.speech;
            if (ss != null)
                ss.setPause(false);
        }
    }

    public static void endSpeakNow(VoiceService service) {

        service.endSpeak();
    }

    private void endSpeak() {
        // Results stay dropped for 600 ms while the task posted for 500 ms runs, which covers the
        // echo tail after speech.
        this.quietUntil = System.currentTimeMillis() + 600;
        this.main.postDelayed(new VoiceServiceTask(this, (byte) 0), 500);
    }

    /**
     * This accessor and the ones below it are bridges that let helper tasks read and write private
     * state.
     */
    public static Handler getMainHandler(VoiceService service) {

        return service.main;
    }

    public static int getSpeakingCount(VoiceService service) {

        return service.speaking;
    }

    public static void setSpeakingCount(VoiceService service, int speaking) {
        service.speaking = speaking;
    }

    public static SpeechService getSpeech(VoiceService service) {
        return service.speech;
    }

    public static void relistenSpeech(VoiceService service) {

        service.relisten();
    }

    /**
     * Stops and restarts listening to reset the recognizer, but only while running; any exception
     * is swallowed so a failed restart cannot crash the service.
     */
    private void relisten() {
        if (running) {
            SpeechService ss = this.speech;
            if (ss != null) {
                try {
                    ss.stop();
                    this.speech.startListening(this);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Clearing running lets a later onStartCommand start boot again.
     */
    private void onBootFailed(Exception e) {
        notify((chinese ? "语音启动失败: " : "Voice failed: ") + e.getMessage());
        running = false;
    }

    /**
     * Works depth first; listFiles returns null for a plain file or a missing path, so the same
     * call handles both. Delete results are not checked.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * Turns on the platform gain control and noise suppressor for the recognizer's
     * AudioRecord, which is found by reflection.
     */
    private void boostMic(SpeechService ss) {
        try {
            AudioRecord rec = null;
            // Takes the first field whose type is an AudioRecord; when none is found, the effects
            // are skipped and this is logged.
            for (Field fld : SpeechService.class.getDeclaredFields()) {
                if (AudioRecord.class.isAssignableFrom(fld.getType())) {
                    fld.setAccessible(true);
                    rec = (AudioRecord) fld.get(ss);
                    break;
                }
            }
            if (rec == null) {
                Log.i("ToTeslaVoice", "mic: no AudioRecord found");
                return;
            }
            // Both effects attach to the recording through its audio session id, and each is kept
            // only if create returned one.
            int sid = rec.getAudioSessionId();
            if (AutomaticGainControl.isAvailable()) {
                AutomaticGainControl gain = AutomaticGainControl.create(sid);
                if (gain != null) {
                    gain.setEnabled(true);
                    this.agc = gain;
                }
            }
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor n = NoiseSuppressor.create(sid);
                if (n != null) {
                    n.setEnabled(true);
                    this.noiseSuppressor = n;
                }
            }
            Log.i("ToTeslaVoice", "mic: agc=" + (this.agc != null) + " ns=" + (this.noiseSuppressor != null));
        } catch (Throwable t) {
            Log.i("ToTeslaVoice", "mic boost skipped: " + t);
        }
    }

    public static void applyTtsLanguage(VoiceService service, int status) {
        service.applyTtsLanguageImpl(status);
    }

    private void applyTtsLanguageImpl(int status) {
        // Only a SUCCESS status sets the language; otherwise the engine keeps its default.
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(chinese ? Locale.CHINA : (spanish ? new Locale("es", "US") : Locale.US));
        }
    }

    public static void openSecuritySettings(Activity a, DialogInterface d, int w) {
        launchSecuritySettings(a, d, w);
    }

    /**
     * The parameters match a dialog click handler so SettingsOpener can forward to it. The
     * exception is ignored in case no activity handles the settings intent.
     */
    private static void launchSecuritySettings(Activity a, DialogInterface d, int w) {
        try {
            a.startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
        } catch (Exception ignored) {
        }
    }

    // The wake name works like the car's passphrase, so viewing or changing it first asks
    // for the phone's own lock screen credential. Returns true if that check was launched.
    public static boolean confirmIdentity(Activity activity) {
        boolean zh = CarVoiceMessages.isChinese();
        KeyguardManager km = activity.getSystemService(KeyguardManager.class);
        // isDeviceSecure is true for any lock type. The credential intent can still be null, and
        // then the code falls through to the dialog.
        if (km != null && km.isDeviceSecure()) {
            Intent check = km.createConfirmDeviceCredentialIntent(
                    zh ? "验证一下是你本人" : "Confirm it's you",
                    zh ? "唤醒名字相当于你车的口令" : "Your wake name is your car's passphrase");
            if (check != null) {
                // The result comes back in the caller's onActivityResult with REQ_AUTH; a false
                // return means a dialog was shown instead.
                activity.startActivityForResult(check, REQ_AUTH);
                return true;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(zh ? "先在手机上设个密码" : "Set a phone passcode first")
                .setMessage(zh
                        ? "唤醒名字是你车的口令，看或改都要先验证一次。\n\n你这台手机还没设过任何密码——数字、图案、指纹、刷脸，设哪种都行，设了就能用。"
                        : "Your wake name is your car's passphrase, so viewing or changing it needs a check.\n\nThis phone has no passcode set yet — PIN, pattern, fingerprint or face, any one works.")
                .setPositiveButton(zh ? "去设置" : "Open settings", new SettingsOpener(activity, (byte) 1))
                .setNegativeButton(zh ? "取消" : "Cancel", null)
                .show();
        return false;
    }

    public static void renameDialog(Activity activity, Runnable onDone) {
        boolean zh = CarVoiceMessages.isChinese();
        EditText input = new EditText(activity);
        input.setHint(zh ? "比如 小宝、阿强、Jessie" : "e.g. Jessie, Buddy");
        // The field is prefilled with the stored name.
        input.setText(wakeName(activity));
        input.setSingleLine(true);
        // Converts 16 dp to pixels; for example, a density of 2.75 gives 44 px.
        int pad = (int) (activity.getResources().getDisplayMetrics().density * 16.0f);
        FrameLayout box = new FrameLayout(activity);
        box.setPadding(pad, pad, pad, 0);
        box.addView(input);
        new AlertDialog.Builder(activity)
                .setTitle(zh ? "给你的车起个专属名字" : "Give your car its own name")
                .setMessage(zh
                        ? "以后就喊这个名字，比如「小宝，打开后备箱」。\n\n为什么一定要改：默认大家都喊「特斯拉」。别人站在你车旁边喊一句「特斯拉，打开后备箱」，你兜里的手机听见了就会去开你的车。名字只有你自己知道，这事就不会发生。\n\n另外，停车场里几个人同时用这个 App，一个人喊「特斯拉」会把旁边人的车也叫醒。\n\n挑好念、别人不常说的词（两三个字最稳）。"
                        : "Say this name instead, e.g. \"Jessie, open the trunk\".\n\nWhy it matters: by default everyone says \"Tesla\". Someone standing next to your car can say \"Tesla, open the trunk\" and the phone in your pocket will do it. A name only you know stops that.\n\nIt also keeps your car apart from other drivers' cars in the same parking lot.\n\nPick something easy to say that people don't say often.")
                .setView(box)
                .setPositiveButton(zh ? "就叫这个" : "Use it", new RenameClickListener(input, activity, zh, (byte) 2))
                .setNegativeButton(zh ? "以后再说" : "Later", null)
                .setOnDismissListener(d -> onRenameDismissed(onDone, d))
                .show();
    }

    /**
     * onDone runs on every dismiss, whether the name was saved or the dialog was cancelled.
     */
    private static void onRenameDismissed(Runnable onDone, DialogInterface d) {
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Bridge used by RenameClickListener when the positive button is pressed.
     */
    public static void applyRename(EditText input, Activity a, boolean zh, DialogInterface d, int w) {
        applyRenameImpl(input, a, zh, d, w);
    }

    public static void handleRecognized(VoiceService service, String cmd, String raw) {

        service.handleRecognizedImpl(cmd, raw);
    }

    /**
     * Receives the server's mapping of unmatched text. Null means it failed or no command was
     * found, so the user is asked to repeat.
     */
    private void handleRecognizedImpl(String cmd, String raw) {
        if (cmd == null) {
            say(chinese ? "没听清，请再说一遍" : spanish ? "No entendí, repite" : "Sorry, say that again");
        } else if (cmd.equals("unlock") || cmd.startsWith("door_") || cmd.equals("trunk") || cmd.equals("frunk") || cmd.equals("window_vent") || cmd.equals("remote_start") || cmd.equals("sentry_off")) {
            say(chinese ? "为了安全，请说完整，比如「特斯拉，打开后备箱」"
                    : (spanish ? "Por seguridad, dilo completo, por ejemplo «Tesla, abre la cajuela»"
                    : "For safety, say it in full, like \"Tesla, open the trunk\""));
        } else {
            // lastCmdAt is reset because handle set it when asking the server. Without the reset,
            // dispatch's 3 s guard would drop an answer that arrives within 3 s.
            this.armedUntil = 0;
            this.lastCmdAt = 0;
            dispatch(cmd, raw);
        }
    }

    private static void applyRenameImpl(EditText input, Activity a, boolean zh, DialogInterface d, int w) {
        // The name is trimmed, and an empty name clears it, which brings back the default wake
        // word.
        String name = input.getText().toString().trim();
        setWakeName(a, name);
        // Say it back so the owner hears the new name.
        String shown = name.isEmpty() ? (zh ? "特斯拉" : "Tesla") : name;
        // speakName speaks only while the service runs, so the Toast is the feedback that always
        // appears.
        speakName(zh ? "好的，以后叫我" + shown : "OK, call me " + shown);
        Toast.makeText(a, zh ? "以后喊「" + shown + "，打开后备箱」" : ("Now say \"" + shown + ", open the trunk\""), Toast.LENGTH_LONG).show();
    }

    public static void runCommand(VoiceService service, String cmd) {
        service.runCommandImpl(cmd);
    }

    public static void onAudioModeChanged(VoiceService service, int mode) {
        service.onAudioModeChangedImpl(mode);
    }

    /**
     * Only MODE_NORMAL posts task code 3 after 1.5 s; any other mode does nothing.
     */
    private void onAudioModeChangedImpl(int mode) {
        if (mode == AudioManager.MODE_NORMAL) {
            this.main.postDelayed(new VoiceServiceTask(this, (byte) 3), 1500);
        }
    }

    public static void bootFailed(VoiceService service, Exception e) {
        service.onBootFailed(e);
    }

    private void runCommandImpl(String cmd) {
        try {
            // The finally block clears sending even when executeCommand throws, so one failed
            // command does not block every later one.
            String reply = CarVoiceMessages.executeCommand(this, cmd);
            say(reply);
            BiConsumer<String, String> hook = onCmd;
            if (hook != null)
                hook.accept(cmd, reply);
        } finally {
            this.sending = false;
        }
    }

    public static void queryAiIntent(VoiceService service, String text) {
        service.queryAiIntentImpl(text);
    }

    private void queryAiIntentImpl(String text) {
        // cmd stays null on any failure, which handleRecognized turns into a request to repeat.
        String cmd = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://intent-service.example/tesla/intent").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(5000);
            c.setReadTimeout(8000);
            c.setRequestProperty("content-type", "application/json");
            JSONObject body = new JSONObject().put("code", LicenseUtils.getStoredCode(this)).put("device", LicenseUtils.getAndroidId(this)).put("text", text);
            // cmd is added only for the analytics record and removed before sending, so the server
            // receives just code, device and text.
            body.put("cmd", text);
            Analytics.logRequest("/tesla/intent", body);
            body.remove("cmd");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // The error stream is read for 4xx and 5xx codes, so an error reply that is JSON is
            // still parsed; the \A delimiter reads the whole body as one string.
            InputStream stream = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            JSONObject resp;
            try (Scanner sc = new Scanner(stream, "UTF-8")) {
                resp = new JSONObject(sc.useDelimiter("\\A").next());
            } finally {
                c.disconnect();
            }
            String mapped = resp.optString("cmd", "");
            // A command is accepted only when ok is true and cmd is neither empty nor the literal
            // "null".
            if (resp.optBoolean("ok") && !mapped.isEmpty() && !"null".equals(mapped)) {
                cmd = mapped;
            }
        } catch (Exception e) {
        }
        Log.i("ToTeslaVoice", "AI " + cmd + " ← " + text);
        // The result goes back to the main thread as CallbackTask code 8.
        main.post(new CallbackTask(this, cmd, text, (byte) 8));
    }

    public static void bootEngine(VoiceService service) {
        service.boot();
    }

    private static final String MASK = "••••••";

    // The wake name works like the car's passphrase, so the UI never shows it.
    public static String maskedName(Context c) {
        // Reveals only whether a name is set, never the name itself.
        return wakeName(c).isEmpty() ? (CarVoiceMessages.isChinese() ? "还没起" : "not set") : MASK;
    }

    public static String wakeName(Context c) {
        // Returns the trimmed name, or an empty string when none is stored.
        return c.getSharedPreferences("voice", Context.MODE_PRIVATE).getString("wake", "").trim();
    }

    public static void setWakeName(Context c, String name) {
        // The name is stored trimmed, and the parser is updated in the same call so recognition
        // matches the new name at once.
        c.getSharedPreferences("voice", Context.MODE_PRIVATE).edit().putString("wake", name == null ? "" : name.trim()).apply();
        CarVoiceParser.setWakeName(name);
    }

    // Speaks the text only while the voice service is up.
    public static void speakName(String text) {
        VoiceService s = self;
        if (s != null && running) {
            s.say(text);
        }
    }

    public static void start(Context c) {
        // A foreground start requires the service to call startForeground soon; onStartCommand
        // does this through notify.
        c.startForegroundService(new Intent(c, VoiceService.class));
    }

    public static void stop(Context c) {
        c.stopService(new Intent(c, VoiceService.class));
    }

    private Object modeListener;
    /**
     * Time of the last command accepted or sent for mapping; dispatch and the ask path use it for
     * a 3 s debounce.
     */
    private long lastCmdAt = 0;
    // Two-step wake: the wake word alone arms a 6s window; the next utterance is the command.
    private volatile long armedUntil = 0;
    // Only one command in flight at a time.
    private volatile boolean sending = false;
    // Remote start waits for a spoken confirmation within 8s.
    private volatile String pendingConfirm = null;
    private volatile long pendingAt = 0;
    /**
     * sendingCmd and sendingAt feed the busy message in run.
     */
    private volatile String sendingCmd = "";
    private volatile long sendingAt = 0;
    /**
     * Tasks posted here run on the main thread, which is where notifications and replies are
     * handled.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private void dispatch(String cmd, String raw) {
        Log.i("ToTeslaVoice", "CMD " + cmd + " ← " + raw);
        long now = System.currentTimeMillis();
        // Example: a command at t = 10.0 s blocks another at 12.5 s, and one at 13.1 s goes
        // through.
        if (now - lastCmdAt < 3000)
            return;
        lastCmdAt = now;
        // Several commands in one utterance: run the first one and say so.
        int vehicles = CarVoiceParser.countVehicleNames(raw);
        // A count above one only adds a spoken warning; the first parsed command still runs.
        if (vehicles > 1) {
            Log.i("ToTeslaVoice", "MULTI " + vehicles + " ← " + raw);
            say(chinese ? "一次说一条，刚才只做了第一条"
                    : (spanish ? "Uno a la vez, solo hice el primero" : "One at a time — I only did the first one"));
        }
        // Refuse blocked commands before the confirmation step.
        String blocked = CarVoiceMessages.getBlockedReason(this, cmd);
        if (blocked != null) {
            say(blocked);
            return;
        }
        // Remote start is not run here. It is held for 8 s until handle hears a confirmation, and
        // only then passed to run.
        if ("remote_start".equals(cmd)) {
            pendingConfirm = cmd;
            pendingAt = now;
            say(chinese ? "要远程启动吗？请说「确认」"
                    : (spanish ? "¿Arranque remoto? Di «confirmar»" : "Remote start? Say \"confirm\""));
            return;
        }
        run(cmd);
    }

    private void run(String cmd) {
        // Re-check at the point of action, not just intake.
        String blocked = CarVoiceMessages.getBlockedReason(this, cmd);
        if (blocked != null) {
            say(blocked);
            return;
        }
        // Never send a second command while one is still in flight.
        if (sending) {
            // Integer seconds left in a 30 s window, never below 1. Example: after 12 s this gives
            // 30 - 12 = 18, and after 40 s it gives max(1, -10) = 1.
            int waitS = (int) Math.max(1, 30 - (System.currentTimeMillis() - sendingAt) / 1000);
            String busyCmd = sendingCmd;
            say(chinese ? "正在连车执行「" + CarVoiceMessages.describeCommand(busyCmd) + "」，最多再等 " + waitS + " 秒"
                    : "Still connecting for \"" + CarVoiceMessages.describeCommand(busyCmd) + "\", up to " + waitS + "s more");
            return;
        }
        sending = true;
        sendingCmd = cmd;
        sendingAt = System.currentTimeMillis();
        say(chinese ? "好的" : (spanish ? "Listo" : "OK"));
        // The command runs on its own thread as CommandTask2 code 1, so a slow car connection does
        // not block the main thread.
        new Thread(new CommandTask2(this, cmd, (byte) 1)).start();
    }

    private void handle(String json) {
        String text;
        try {
            // The recognizer delivers JSON with a "text" field; malformed input is dropped.
            text = new JSONObject(json).optString("text");
        } catch (Exception e) {
            return;
        }

        // Hear nothing while we speak, and for the echo tail after.
        if (this.speaking > 0 || System.currentTimeMillis() < this.quietUntil)
            return;
        long now = System.currentTimeMillis();
        // A confirmation counts only within 8 s of the prompt. Anything else falls through to
        // normal parsing, and the pending command expires on its own.
        if (pendingConfirm != null && now - pendingAt < 8000) {
            boolean yes = false;
            if (text != null && !CarVoiceParser.isNegated(text)) {
                // Spaces, punctuation, the default wake word and vehicle names are stripped, and
                // what remains must exactly equal one of the listed words. For example, a phrase
                // of the wake word followed by "confirm!" reduces to "confirm". A negated phrase
                // never confirms.
                String ok = CarVoiceParser.normalizeTemperature(text.toLowerCase()).replaceAll("[\\s,.!?，。！？、]", "").replace("特斯拉", "").replace("tesla", "");
                for (String vn : CarVoiceParser.vehicleNames) {
                    ok = ok.replace(vn, "");
                }
                yes = Arrays.asList("确认", "确定", "确人", "确认启动", "确定启动", "confirm", "confirmar", "confirma", "yes", "yesconfirm", "si", "sí", "siconfirmo").contains(ok);
            }
            if (yes) {
                String c = pendingConfirm;
                pendingConfirm = null;
                run(c);
                return;
            }
        }
        String cmd = CarVoiceParser.parseCommand(text);
        // Inside the armed window a bare command is retried with the wake word put in front, so
        // the phrase after the wake word needs no name of its own.
        if (cmd == null && now < this.armedUntil && !text.trim().isEmpty())
            cmd = CarVoiceParser.parseCommand((chinese ? "特斯拉 " : "tesla ") + text);
        if (cmd == null) {
            if (text != null) {
                String bare = CarVoiceParser.normalizeTemperature(text.toLowerCase()).replace(" ", "");
                int[] wake = CarVoiceParser.findVehicleName(bare);
                // wake[0] + wake[1] is taken as the end of the matched name. If at most one
                // character follows it, the utterance is just the name, so it arms a 6 s window
                // instead of running anything.
                if (wake != null && bare.substring(wake[0] + wake[1]).length() <= 1) {
                    this.armedUntil = now + 6000;

                    beep();
                    Log.i("ToTeslaVoice", "WAKE");
                    return;
                }
            }

            // Not a known command: ask the server to map the text; the answer comes back in handleRecognized.
            if ((text != null && CarVoiceParser.findVehicleName(CarVoiceParser.normalizeTemperature(text.toLowerCase()).replace(" ", "")) != null || now < this.armedUntil) && now - this.lastCmdAt > 3000 && text != null) {
                String bare2 = CarVoiceParser.normalizeTemperature(text.toLowerCase()).replace(" ", "");
                if (!CarVoiceParser.isNegated(text) && !CarVoiceParser.containsAny(new String[]{"吗", "呢", "么", "吧", "?", "？"}, bare2) && bare2.length() <= 40) {

                    // Setting lastCmdAt here debounces repeated questions while the server call is
                    // in flight.
                    this.lastCmdAt = now;
                    Log.i("ToTeslaVoice", "ASK ← " + text);
                    new Thread(new CommandTask2(this, text, (byte) 2)).start();
                    return;
                }
            }

        } else {
            // A direct match closes the armed window, so the next utterance again needs the wake
            // word.
            this.armedUntil = 0;
            dispatch(cmd, text);
        }
    }

}
