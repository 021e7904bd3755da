/*
 * Activation screen for a license, built entirely in code: onCreate assembles a centered vertical
 * layout, pre-filling the license field from stored data and, on each resume, the referral field
 * from the clipboard. Activate and trial each disable both buttons, run an activation task on a
 * new thread and route its (ok, msg) callback to a result handler that re-enables them. A success
 * leads to askName, which opens MainActivity, after a wake-name dialog if no wake name is set yet.
 * A failure shows msg in red, and for the mismatch message offers to move the license to this
 * device.
 */
package com.allavik.tesla;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ActivateTask;
import unnamed.ActivationTask;
import unnamed.CallbackTask;
import unnamed.CarVoiceMessages;
import unnamed.LicenseUtils;

public class ActivationActivity extends Activity {

    // Cyber-Arcade 配色
    private static final int BG       = 0xFF0B0B0D;
    private static final int BORDER   = 0xFF2E2F35;
    private static final int FIELD    = 0xFF18191D;
    private static final int TEXT     = 0xFFFFFFFF;
    private static final int MUTED    = 0xFF8A8F99;
    private static final int RED      = 0xFFE82127;
    private static final int ERR      = 0xFFFF5A5F;

    /**
     * Created once in onCreate; the click handlers, the result callbacks and tryPrefillRef read
     * them later, so none of those may run before onCreate.
     */
    private EditText ref;
    private EditText code;
    private Button act;
    private Button trialButton;
    private TextView status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) getActionBar().hide();
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);

        // 单纯居中
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        // fillViewport stretches root to at least the screen height, which gives the weighted
        // spacer below room to push the device line to the bottom.
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dpToPx(28), dpToPx(72), dpToPx(28), dpToPx(40));

        // ② 开头：图标 + 醒目字号的 "HeyCarKey"（Key 绿色）
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        top.addView(logo, new LinearLayout.LayoutParams(dpToPx(52), dpToPx(52)));
        TextView tv = new TextView(this);
        tv.setText(wordmark());
        tv.setTextColor(TEXT);
        tv.setTextSize(34);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams twp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        twp.leftMargin = dpToPx(12);
        tv.setLayoutParams(twp);
        top.addView(tv);
        root.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // ③ 中部品牌色短下划线（细 + 短 + 居中）
        View accent = new View(this);
        accent.setBackground(solid(RED, dpToPx(2)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(46), dpToPx(4));
        lp.topMargin = dpToPx(14); lp.bottomMargin = dpToPx(10);
        root.addView(accent, lp);

        // 提示
        TextView hint = new TextView(this);
        hint.setText(R.string.act_hint);
        hint.setTextSize(15);
        hint.setTextColor(MUTED);
        hint.setGravity(Gravity.CENTER);
        hint.setLineSpacing(dpToPx(4), 1.0f);
        LinearLayout.LayoutParams hlp = matchWrap();
        hlp.topMargin = dpToPx(8);
        hlp.bottomMargin = dpToPx(28);
        root.addView(hint, hlp);

        // 许可码
        code = field("ABCD-EFGH-JKLM", 20);
        String saved = LicenseUtils.getStoredCode(this);
        // A code saved earlier is shown again; the user can edit it before pressing activate.
        if (!saved.isEmpty()) code.setText(saved);
        root.addView(code, matchWrap());

        // 推荐码
        ref = field(getString(R.string.act_ref_hint), 16);
        LinearLayout.LayoutParams rlp = matchWrap();
        rlp.topMargin = dpToPx(14);
        root.addView(ref, rlp);

        // 激活 — 红色主按钮
        act = pillButton(R.string.act_btn, TEXT, pill(RED, 0, 0, dpToPx(28)));
        act.setTypeface(Typeface.DEFAULT_BOLD);
        act.setOnClickListener(v -> doActivate());
        LinearLayout.LayoutParams alp = matchWrap();
        alp.topMargin = dpToPx(30);
        root.addView(act, alp);

        // 免费试用 — 灰色"幽灵"描边按钮（弱于主按钮）
        trialButton = pillButton(R.string.act_trial, TEXT, pill(FIELD, BORDER, dpToPx(1.3f), dpToPx(28)));
        trialButton.setOnClickListener(v -> doTrial());
        LinearLayout.LayoutParams tlp = matchWrap();
        tlp.topMargin = dpToPx(14);
        root.addView(trialButton, tlp);

        // 状态
        status = new TextView(this);
        status.setTextSize(15);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dpToPx(22), 0, 0);
        root.addView(status, matchWrap());

        // ④ 底部整块透明占位：把"设备标识"顶到真正的屏幕底部
        View spacer = new View(this);
        // Zero height with weight 1 takes up all spare vertical space; when the content is taller
        // than the screen it gets none and the page scrolls.
        root.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1f));

        // ④ 底部：设备标识（小字、克制），最底
        TextView devId = new TextView(this);
        devId.setText(getString(R.string.device_id_fmt, LicenseUtils.getAndroidId(this)));
        devId.setTextSize(11);
        devId.setTextColor(0xFF55585F);
        devId.setGravity(Gravity.CENTER);
        devId.setPadding(0, dpToPx(36), 0, 0);
        root.addView(devId, matchWrap());

        scroll.addView(root);
        setContentView(scroll);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on first show and again each time the user comes back, for example after
        // copying a referral link in another app.
        tryPrefillRef();
    }

    // 已设置唤醒名则直接进入主界面，否则先让用户命名
    private void askName() {
        // With a wake name already set the dialog is skipped; otherwise goMain runs only from the
        // dialog's callback.
        if (!VoiceService.wakeName(this).isEmpty()) {
            goMain();
            return;
        }
        VoiceService.renameDialog(this, () -> goMain());
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes this screen, so Back from MainActivity does not return to activation.
        finish();
    }

    private void doActivate() {
        // 归一化输入：只留大写字母和数字，12 位时格式化为 XXXX-XXXX-XXXX
        String raw = Normalizer.normalize(code.getText().toString(), Normalizer.Form.NFKC).toUpperCase()
                .replaceAll("[^A-Z0-9]", "");
        // setAllCaps only changes how the text is displayed, so case is folded here. Example:
        // "abcd efgh jklm" becomes "ABCDEFGHJKLM" (12 characters) and is sent as "ABCD-EFGH-JKLM";
        // NFKC also maps full-width letters and digits to ASCII before the filter.
        String licenseCode = raw.length() == 12
                ? raw.substring(0, 4) + "-" + raw.substring(4, 8) + "-" + raw.substring(8)
                : raw;
        // The check counts the formatted value, so a 12-character code passes at length 14, an
        // 11-character one is sent as typed, and 9 or fewer stop here.
        if (licenseCode.length() < 10) {
            status.setTextColor(ERR);
            status.setText(R.string.act_incomplete);
            return;
        }
        String referral = ref.getText().toString().trim().toUpperCase();
        // Both buttons stay disabled until a result callback re-enables them, so only one request
        // runs at a time.
        act.setEnabled(false);
        trialButton.setEnabled(false);
        status.setTextColor(MUTED);
        status.setText(R.string.act_ing);
        Handler handler = new Handler(Looper.getMainLooper());
        // The task runs off the main thread; the callback updates views, which Android allows only
        // on the main thread, and a main-looper Handler is passed along with it.
        new Thread(new ActivateTask(licenseCode, this, referral, handler,
                (ok, msg) -> onActivateResult(licenseCode, ok, msg))).start();
    }

    private void doTrial() {
        String referral = ref.getText().toString().trim().toUpperCase();
        act.setEnabled(false);
        trialButton.setEnabled(false);
        status.setTextColor(MUTED);
        status.setText(R.string.act_ing);
        Handler handler = new Handler(Looper.getMainLooper());
        // Same flow as doActivate but with no license code, and the referral is kept for the
        // trial_start event.
        new Thread(new ActivationTask(this, referral, handler,
                (ok, msg) -> onTrialResult(referral, ok, msg))).start();
    }

    private void onActivateResult(String licenseCode, boolean ok, String msg) {
        act.setEnabled(true);
        trialButton.setEnabled(true);
        if (ok) {
            Toast.makeText(this, R.string.lic_ok, Toast.LENGTH_LONG).show();
            CarVoiceMessages.recordEventOnce(this, "activated", null);
            Handler handler = new Handler(Looper.getMainLooper());
            // A follow-up task whose result is ignored (empty callback); askName does not wait for
            // it.
            new Thread(new CallbackTask(this, handler, (success, message) -> {}, (byte) 4)).start();
            askName();
            return;
        }
        status.setTextColor(ERR);
        status.setText(msg);
        // 许可码已绑定其他设备：询问是否转移到本机
        if (msg.equals(getString(R.string.lic_mismatch))) {
            new AlertDialog.Builder(this).setMessage(R.string.lic_transfer_ask)
                    .setPositiveButton(R.string.lic_transfer_btn, (dialog, which) -> transferLicense(licenseCode))
                    .setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    private void transferLicense(String licenseCode) {
        Handler handler = new Handler(Looper.getMainLooper());
        // The same task class as the trial, here given the license code. Its result goes to
        // onTransferResult, which leaves the buttons alone because onActivateResult has already
        // re-enabled them.
        new Thread(new ActivationTask(licenseCode, this, handler,
                (ok, msg) -> onTransferResult(ok, msg))).start();
    }

    private void onTransferResult(boolean ok, String msg) {
        if (ok) {
            Toast.makeText(this, R.string.lic_ok, Toast.LENGTH_LONG).show();
            askName();
            return;
        }
        status.setTextColor(ERR);
        status.setText(msg);
    }

    private void onTrialResult(String referral, boolean ok, String msg) {
        act.setEnabled(true);
        trialButton.setEnabled(true);
        if (ok) {
            CarVoiceMessages.recordEventOnce(this, "trial_start", referral);
            Toast.makeText(this, R.string.lic_ok, Toast.LENGTH_LONG).show();
            askName();
            return;
        }
        status.setTextColor(ERR);
        status.setText(msg);
    }

    private void tryPrefillRef() {
        try {
            if (ref == null) return;
            // Never overwrites a referral the user has typed or that an earlier resume filled in.
            if (!ref.getText().toString().trim().isEmpty()) return;
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm == null) return;
            if (!cm.hasPrimaryClip()) return;
            ClipData cd = cm.getPrimaryClip();
            if (cd == null || cd.getItemCount() == 0) return;
            CharSequence txt = cd.getItemAt(0).getText();
            if (txt == null) return;
            String s = txt.toString();
            if (s == null) return;
            String trimmed = s.trim();
            // Very long clipboard text is skipped without scanning it.
            if (trimmed.length() > 2000) return;
            String upper = trimmed.toUpperCase();
            String referral = null;
            // The character class leaves out I, O, 0 and 1, so only a bare six-character code from
            // that set is taken as is; case was already folded, so "abc234" matches.
            if (upper.matches("[A-HJ-NP-Z2-9]{6}")) {
                referral = upper;
            } else {
                // 只匹配 ?REF= / &REF= 形式，推荐码后面不能紧跟字母/数字
                Matcher m = Pattern.compile("[?&]REF=([A-HJ-NP-Z2-9]{6})(?![A-Z0-9])").matcher(upper);
                // Example: text ending in "?ref=abc234" becomes "?REF=ABC234" and yields ABC234,
                // while "?REF=ABC2345" is rejected by the lookahead because another character
                // follows.
                if (m.find()) referral = m.group(1);
            }
            if (referral != null) {
                ref.setText(referral);
                String toast = CarVoiceMessages.isChinese()
                        ? "已自动填入推荐码 " + referral
                        : "Referral code filled in: " + referral;
                Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ignored) {}
    }

    // ===== 视图工具 =====

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private GradientDrawable solid(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    // 全圆角矩形（pill）按钮 + 旋涟；fill=填充色，stroke=边色，sw=边宽，radius=圆角
    private Drawable pill(int fill, int stroke, int sw, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radius);      // 最小边 ≥ 2*radius 即完全半圆胶囊
        // The activate button passes width 0 and gets no border; the trial button gets a border
        // about 1.3 dp wide.
        if (sw > 0) d.setStroke(sw, stroke);
        // The same shape serves as content and as ripple mask, so the press ripple stays inside
        // the rounded outline.
        return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), d, d);
    }

    private Button pillButton(int textRes, int textColor, Drawable bg) {
        Button b = new Button(this);
        b.setText(textRes);
        b.setAllCaps(false);
        b.setTextSize(17);
        b.setTextColor(textColor);
        b.setBackground(bg);
        // Removing the state list animator drops the default Button press elevation and shadow,
        // leaving the flat pill.
        b.setStateListAnimator(null);
        b.setMinimumHeight(dpToPx(54));
        b.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
        return b;
    }

    private EditText field(String hint, int textSizeSp) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(MUTED);
        e.setTextColor(TEXT);
        e.setTextSize(textSizeSp);
        e.setGravity(Gravity.CENTER);
        // The visible-password variation together with NO_SUGGESTIONS keeps the keyboard from
        // autocorrecting or suggesting words for codes.
        e.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        e.setAllCaps(true);
        e.setBackground(solidWithStroke(FIELD, BORDER, dpToPx(1), dpToPx(14)));
        e.setPadding(dpToPx(18), dpToPx(16), dpToPx(18), dpToPx(16));
        return e;
    }

    private GradientDrawable solidWithStroke(int fill, int stroke, int strokeWidth, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radius);
        d.setStroke(strokeWidth, stroke);
        return d;
    }

    private int dpToPx(float dp) {
        // Rounded to whole pixels: at density 2.75, 28 dp gives 77 px and 1.3 dp gives 3.575,
        // which rounds to 4 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // ===== 开头字标 "HeyCarKey"（Key 绿色）=====
    public static CharSequence wordmark() {
        SpannableString s = new SpannableString("HeyCarKey");
        // Indices 6 to 9 (end exclusive) color the last three characters of the nine-character
        // word green.
        s.setSpan(new ForegroundColorSpan(0xFF2EA843), 6, 9, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
