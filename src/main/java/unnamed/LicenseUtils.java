/*
 * Licence helpers: the stored code and device id, the requests to the licence server, the rule for
 * accepting its reply, and the check that the installed app is signed with the app's own
 * certificate. Licence fields live in prefs "lic": code, expiry and lastOk (epoch seconds), plan.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.allavik.tesla.ActivationActivity;
import com.allavik.tesla.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Scanner;

import org.json.JSONObject;

public final class LicenseUtils {
    /** SHA-256 of the app's signing certificate, lowercase hex. */
    static final String CERT_SHA256 = "1ae5ea2a554f574ce6cdc687036aa4efe7c188c7590839b6724125f3886b9bbe";

    private LicenseUtils() {}

    public static String getStoredCode(Context ctx) {
        return ctx.getSharedPreferences("lic", 0).getString("code", "");
    }

    public static String getAndroidId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static boolean isSignatureValid(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo == null) return false;
            for (Signature s : info.signingInfo.getApkContentsSigners()) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(s.toByteArray())) {
                    hex.append(String.format("%02x", b));
                }
                if (CERT_SHA256.equals(hex.toString())) return true;
            }
        } catch (Exception e) {
            Log.i("ToTeslaLic", "signature check failed: " + e);
        }
        return false;
    }

    /**
     * A trial with less than two days left posts one reminder that opens the activation screen;
     * the expiry it reminded about is stored so the reminder is not repeated.
     */
    public static void maybeSendTrialReminder(Context ctx) {
        try {
            SharedPreferences lp = ctx.getSharedPreferences("lic", 0);
            long expiry = lp.getLong("expiry", 0);
            long nowS = System.currentTimeMillis() / 1000;
            if (!"trial".equals(lp.getString("plan", "")) || expiry <= nowS || expiry - nowS > 2 * 86400L
                    || lp.getLong("reminded", 0) == expiry) return;
            lp.edit().putLong("reminded", expiry).apply();
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm == null) return;
            boolean zh = CarVoiceMessages.isChinese();
            nm.createNotificationChannel(new NotificationChannel("licence", zh ? "激活" : "Licence", 3));
            PendingIntent pi = PendingIntent.getActivity(ctx, 10, new Intent(ctx, ActivationActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
            nm.notify(9200, new Notification.Builder(ctx, "licence").setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(zh ? "试用快结束了" : "Your trial ends soon")
                    .setContentText(zh ? "点这里激活" : "Tap to activate").setContentIntent(pi)
                    .setAutoCancel(true).build());
        } catch (Exception e) {
            Log.i("ToTeslaLic", "reminder skipped: " + e);
        }
    }

    /** POSTs body to https://service.example/tesla/{path}; replies of 400 and up are read too. */
    public static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://service.example/tesla/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestProperty("content-type", "application/json");
        Analytics.logRequest("/tesla/" + path, body);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    /**
     * One licence request: {device, code (when given), key: value (when given)} to path. An
     * accepting reply is stored and reported as success, a refusal with its reason, a network
     * failure as the network error; the reply is returned, or null after a network failure.
     */
    public static JSONObject exchange(ActivationActivity a, Handler main, ActivationCallback cb, String path,
                                      String code, String key, Object value) {
        JSONObject resp;
        try {
            JSONObject body = new JSONObject().put("device", getAndroidId(a)).putOpt("code", code);
            resp = post(path, key == null ? body : body.put(key, value));
        } catch (Exception e) {
            main.post(new LicenseResultTask(cb, a, (byte) 1));
            return null;
        }
        if (accept(a, resp, code)) {
            main.post(new LicenseResultTask(cb, a, (byte) 0));
        } else {
            String msg = refusal(a, resp);
            main.post(() -> cb.onLicenseResult(false, msg));
        }
        return resp;
    }

    /**
     * Stores the licence only when the server says ok and gives an expiry in the future; the code
     * is the server's when it sends one (a trial), else the one asked about.
     */
    public static boolean accept(Context ctx, JSONObject resp, String code) {
        long expiry = resp.optLong("expiry", 0);
        long nowS = System.currentTimeMillis() / 1000;
        if (!resp.optBoolean("ok") || expiry <= nowS) return false;
        ctx.getSharedPreferences("lic", 0).edit().putString("code", resp.optString("code", code))
                .putLong("expiry", expiry).putLong("lastOk", nowS).putString("plan", resp.optString("plan")).apply();
        return true;
    }

    /** The message for a refusal: the mismatch text for a code bound elsewhere, else the server's reason. */
    public static String refusal(Context ctx, JSONObject resp) {
        String error = resp.optString("error");
        if ("device_mismatch".equals(error)) return ctx.getString(R.string.lic_mismatch);
        return error.isEmpty() ? ctx.getString(R.string.lic_refused) : error;
    }
}
