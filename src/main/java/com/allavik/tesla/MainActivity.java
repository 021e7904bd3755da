/*
 * The launcher screen, built in code: one control per job that nothing else starts. Activation,
 * voice on/off, the wake name (behind the phone's credential check), pairing the Bluetooth key by
 * VIN, car status, the overlay button, auto mode, mileage logging with its summary line, the
 * dashboard and the mic test. Toggles show their stored state and are refreshed on each resume.
 */
package com.allavik.tesla;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unnamed.BleCommands;
import unnamed.CarVoiceMessages;
import unnamed.DialogConfirmClickListener;
import unnamed.TripSummary;

public class MainActivity extends Activity {
    /**
     * The language is chosen once, when the activity instance is created; t picks between each
     * pair of texts with it.
     */
    private final boolean zh = CarVoiceMessages.isChinese();
    private Button voice;
    private Button wake;
    private Button auto;
    private Button miles;
    private TextView summary;
    /** Set when the overlay control opened the accessibility settings; the next resume shows the button. */
    private boolean openedAccessibility;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 60, 40, 40);
        add(root, t("激活", "Activation"), v -> startActivity(new Intent(this, ActivationActivity.class)));
        // The voice, wake, auto and mileage buttons start empty; refresh fills their texts on
        // every resume, which follows onCreate.
        voice = add(root, "", v -> toggleVoice());
        // The credential check's answer comes back through onActivityResult, which opens the
        // rename dialog only on success.
        wake = add(root, "", v -> VoiceService.confirmIdentity(this));
        add(root, t("配对蓝牙钥匙", "Pair Bluetooth key"), v -> pairDialog());
        add(root, t("车况", "Car status"), v -> CarVoiceMessages.showAndRunCommand(this, "status"));
        add(root, t("悬浮按钮", "Overlay button"), v -> toggleOverlay());
        auto = add(root, "", v -> flip("auto"));
        miles = add(root, "", v -> toggleMiles());
        summary = new TextView(this);
        root.addView(summary);
        add(root, t("仪表盘", "Dashboard"), v -> startActivity(new Intent(this, DashboardActivity.class)));
        add(root, t("麦克风测试", "Mic test"), v -> startActivity(new Intent(this, MicTestActivity.class)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared only once the service instance exists. Otherwise it stays set and a
        // later resume tries again.
        if (openedAccessibility && DasherAccessibilityService.INSTANCE != null) {
            openedAccessibility = false;
            DasherAccessibilityService.INSTANCE.showFab();
        }
        refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VoiceService.REQ_AUTH && resultCode == RESULT_OK) {
            // refresh is passed on, so the masked wake name shown is updated after the rename.
            VoiceService.renameDialog(this, this::refresh);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Request 1 is the voice start, which goes on once the microphone is granted.
        if (requestCode == 1 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            // Calling toggleVoice again now finds the microphone granted and starts voice. Only
            // the first result, the microphone, is checked; the notification result is ignored.
            toggleVoice();
        }
        // Request 2 is the mileage log, which starts once location is granted.
        DasherAccessibilityService service = DasherAccessibilityService.INSTANCE;
        if (requestCode == 2 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && service != null) {
            // The mileage preference was already turned on in toggleMiles. Here only the running
            // service is told, and when there is none, the stored preference alone stays on.
            service.setMileLog(true);
        }
    }

    private void refresh() {
        // Each toggle reads key "on" in its own preferences file, and is off when it was never
        // stored.
        voice.setText(t("声控：", "Voice: ") + onOff(prefs("voice").getBoolean("on", false)));
        wake.setText(t("唤醒名：", "Wake name: ") + VoiceService.maskedName(this));
        auto.setText(t("自动模式：", "Auto mode: ") + onOff(prefs("auto").getBoolean("on", false)));
        miles.setText(t("记里程：", "Mileage log: ") + onOff(prefs("miles").getBoolean("on", false)));
        List<String> rows = new ArrayList<>();
        File csv = new File(getFilesDir(), "miles.csv");
        // A missing file or a failed read leaves the rows empty, and the summary is formatted from
        // whatever rows were read.
        try {
            if (csv.exists()) rows = Files.readAllLines(csv.toPath());
        } catch (Exception ignored) {}
        summary.setText(TripSummary.formatSummary(TripSummary.sumTrips(rows, null), zh));
    }

    private void toggleVoice() {
        // There are three cases. When voice is on, it is stopped and stored off. When the
        // microphone is not granted, it is requested under code 1 and the preference stays off
        // until the grant calls back. Otherwise voice is started and stored on.
        if (prefs("voice").getBoolean("on", false)) {
            VoiceService.stop(this);
            prefs("voice").edit().putBoolean("on", false).apply();
        } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // From Android 13 on, notification posting is asked for together with the microphone.
            requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}
                    : new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        } else {
            VoiceService.start(this);
            prefs("voice").edit().putBoolean("on", true).apply();
        }
        refresh();
    }

    private void toggleOverlay() {
        DasherAccessibilityService service = DasherAccessibilityService.INSTANCE;
        if (service != null) {
            service.toggleFab();
            return;
        }
        openedAccessibility = true;
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    private void toggleMiles() {
        // The preference is flipped before any permission request, so it reads on even while
        // location is still being asked for.
        boolean on = flip("miles");
        if (on && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        }
        DasherAccessibilityService service = DasherAccessibilityService.INSTANCE;
        if (service != null) service.setMileLog(on);
    }

    private boolean flip(String name) {
        boolean on = !prefs(name).getBoolean("on", false);
        // flip stores and shows the new state and returns it.
        prefs(name).edit().putBoolean("on", on).apply();
        refresh();
        return on;
    }

    /** Asks for the VIN; the dialog stays open until onCodeDialogConfirm accepts it. */
    private void pairDialog() {
        // The dialog opens whether or not the Bluetooth permissions are granted yet.
        if (!BleCommands.hasBlePermissions(this)) requestPermissions(BleCommands.requiredPermissions(), 3);
        EditText input = new EditText(this);
        input.setHint(t("车架号（17 位）", "VIN (17 characters)"));
        input.setSingleLine(true);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(t("配对蓝牙钥匙", "Pair Bluetooth key"))
                .setView(input)
                .setPositiveButton(t("配对", "Pair"), null)
                .setNegativeButton(t("取消", "Cancel"), null)
                .show();
        // The positive button's listener is set after show because getButton returns the button
        // only then. Replacing the dialog's own handler keeps a click from closing it, so the
        // dialog stays open until it is dismissed on a valid VIN.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new DialogConfirmClickListener(dialog, input, this, true, true));
    }

    /**
     * A VIN is 17 characters of digits and capitals without I, O and Q. A bad one keeps the dialog
     * open with an error; a good one is stored, the dialog closes, and the key is added to the car.
     */
    public static void onCodeDialogConfirm(MainActivity activity, EditText input, boolean enforceLength, boolean enforceFormat,
                                           AlertDialog dialog, View view) {
        // Input is trimmed and upper-cased before the checks; for example "  ab12 " becomes
        // "AB12", which fails the length rule when it is enforced. The character class excludes I,
        // O and Q.
        String vin = input.getText().toString().trim().toUpperCase();
        if ((enforceLength && vin.length() != 17) || (enforceFormat && !vin.matches("[A-HJ-NPR-Z0-9]+"))) {
            input.setError(activity.t("车架号是 17 位字母和数字（没有 I、O、Q）", "A VIN is 17 letters and digits (no I, O or Q)"));
            return;
        }
        // The VIN is stored before pairing is tried, so it is kept even when pairing fails.
        activity.prefs("ble").edit().putString("vin", vin).apply();
        dialog.dismiss();
        // Toasts use the application context, since the activity may be gone when the pairing
        // thread ends.
        Context app = activity.getApplicationContext();
        Toast.makeText(app, activity.t("正在配对…", "Pairing…"), Toast.LENGTH_SHORT).show();
        // Pairing runs off the main thread. The paired flag is set only when execute returns
        // without throwing, and the outcome toast is posted back to the UI thread.
        new Thread(() -> {
            String reply;
            try {
                BleCommands.execute(app, link -> link.pair(), false);
                BleCommands.setPaired(app, true);
                reply = activity.t("蓝牙钥匙已配好", "Bluetooth key paired");
            } catch (Exception e) {
                reply = BleCommands.errorMessage(e);
            }
            // The lambda needs an effectively final copy, because reply is assigned in two
            // branches.
            String shown = reply;
            activity.runOnUiThread(() -> Toast.makeText(app, shown, Toast.LENGTH_LONG).show());
        }).start();
    }

    private Button add(LinearLayout root, String text, View.OnClickListener click) {
        Button button = new Button(this);
        // Button texts are shown as written, not upper-cased.
        button.setAllCaps(false);
        button.setText(text);
        button.setOnClickListener(click);
        root.addView(button);
        return button;
    }

    private SharedPreferences prefs(String name) {
        // Each name is a separate private preferences file.
        return getSharedPreferences(name, MODE_PRIVATE);
    }

    private String onOff(boolean on) {
        return on ? t("开", "on") : t("关", "off");
    }

    private String t(String chinese, String english) {
        return zh ? chinese : english;
    }
}
