/*
 * Converts between perceived lightness and packed ARGB colours, and fetches security alerts from a
 * remote endpoint to show as system notifications. fetchCarAlerts sends the stored code and device
 * id as JSON, reads an alerts array back and posts one notification per entry on a shared
 * high-importance channel. Each notification's text is picked by alert kind and app language.
 * startAlertThread launches a daemon AlertThreadTask at most once while started stays true,
 * guarded by the class lock. The colour helpers share only the white point and need no setup.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;

import com.allavik.tesla.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CarAlertManager {
    /**
     * Set under the class lock by startAlertThread and never cleared by the code here; once true,
     * later calls return at once.
     */
    public static boolean started;
    public static final float[][] forwardMatrix = {{0.401288f, 0.650173f, -0.051461f}, {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f}};
    public static final float[][] inverseMatrix = {{1.8620678f, -1.0112547f, 0.14918678f}, {0.38752654f, 0.62144744f, -0.00897398f},
            {-0.0158415f, -0.03412294f, 1.0499644f}};
    /**
     * Reference white in XYZ with Y scaled to 100; lstarToArgb multiplies its relative values by
     * these three.
     */
    public static final float[] whitePoint = {95.047f, 100.0f, 108.883f};
    public static final float[][] rgbToXyzMatrix = {{0.41233894f, 0.35762063f, 0.18051042f}, {0.2126f, 0.7152f, 0.0722f},
            {0.01932141f, 0.11916382f, 0.9503448f}};

    /**
     * Inverts the CIE L* curve into XYZ and hands the result to XyzColorConverter. Example: L* 50
     * gives y = 66/116 ≈ 0.569 and a cube of ≈ 0.184, so XYZ ≈ (17.51, 18.42, 20.06). The three
     * inputs differ only by the white point, apart from float rounding at the L* 8 boundary.
     */
    public static int lstarToArgb(float lstar) {
        // Values outside 1..99 map to fixed colours: below 1 gives opaque black (0xFF000000),
        // above 99 gives opaque white (all bits set).
        if (lstar < 1.0f) {
            return Color.BLACK;
        }
        if (lstar > 99.0f) {
            return Color.WHITE;
        }
        float y = (lstar + 16.0f) / 116.0f;
        // Y uses the cubic branch above L* 8 and the linear branch at or below it.
        float relativeY = lstar > 8.0f ? y * y * y : lstar / 903.2963f;
        boolean cubic = true;
        float t = y * y * y;
        // The same split as for Y, but tested on the cube instead of on L*; x and z both take this
        // value.
        if (t > 0.008856452f) {
            t = (y * y) * y;
        } else {
            cubic = false;
        }
        float x = cubic ? t : ((116.0f * y) - 16.0f) / 903.2963f;
        if (!cubic) {
            t = ((116.0f * y) - 16.0f) / 903.2963f;
        }
        return XyzColorConverter.toArgb(x * whitePoint[0], relativeY * whitePoint[1], t * whitePoint[2]);
    }

    /**
     * Constant result: 0.5689655 cubed ≈ 0.18419, times 100 ≈ 18.42.
     */
    public static float getLumaEpsilon() {
        return ((float) Math.pow(0.5689655172413793d, 3.0d)) * 100.0f;
    }

    /**
     * Linearises one 0–255 sRGB channel and scales it to 0–100. Example: 10 → 0.0392 / 12.92 ≈
     * 0.30; 128 → ((0.502 + 0.055) / 1.055)^2.4 ≈ 21.59; 255 → 100.
     */
    public static float argbToLuminance(int channel) {
        float r = channel / 255.0f;
        float linear = r <= 0.04045f ? r / 12.92f : (float) Math.pow((0.055f + r) / 1.055f, 2.4f);
        return 100.0f * linear;
    }

    /**
     * Makes one blocking network request, so it has to run off the main thread. It returns quietly
     * when no code is stored or the reply has no alerts array; network and parse failures
     * propagate as IOException or JSONException.
     */
    public static void fetchCarAlerts(final Context ctx) throws IOException, JSONException {
        String code = LicenseUtils.getStoredCode(ctx);
        if (code.isEmpty()) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("https://service.example/tesla/alerts").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("content-type", "application/json");
        JSONObject body = new JSONObject().put("code", code).put("device", LicenseUtils.getAndroidId(ctx));
        // The body is logged before it is sent, so a request that later fails is still logged.
        Analytics.logRequest("/tesla/alerts", body);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body.toString().getBytes("UTF-8"));
        } catch (Throwable writeError) {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable closeError) {
                    writeError.addSuppressed(closeError);
                }
            }
            throw writeError;
        }
        out.close();
        // Replies with status 400 and up are read from the error stream and parsed the same way. A
        // body without alerts ends the call quietly, and a body that is not JSON throws
        // JSONException.
        boolean ok = connection.getResponseCode() < 400;
        InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter makes next() return the whole stream as one token; an empty body makes
        // it throw NoSuchElementException.
        String resp;
        try (Scanner sc = new Scanner(in, "UTF-8")) {
            resp = sc.useDelimiter("\\A").next();
        } finally {
            connection.disconnect();
        }
        JSONArray alerts = new JSONObject(resp).optJSONArray("alerts");
        if (alerts == null) {
            return;
        }
        int n = 0;
        while (n < alerts.length()) {
            JSONObject alert = alerts.getJSONObject(n);
            // Language flags are read again for each alert; any language other than Chinese or
            // Spanish gets the English text.
            boolean zh = CarVoiceMessages.isChinese();
            boolean es = CarVoiceMessages.isSpanish();
            String kind = alert.optString("kind");
            String place = alert.optString("place");
            // unknown kinds are shown as they are
            String text = kind;
            if (kind.equals("wrong_phone")) {
                text = zh ? "有一台别的手机拿你的激活码尝试控车，已拦截。如果不是你换了手机，请联系 support@service.example" : es ? "Otro teléfono intentó controlar tu auto con tu código. Bloqueado." : "Another phone tried to control your car with your code. Blocked.";
            }
            if (kind.equals("car_relinked")) {
                text = zh ? "你的车被另一个激活码连接（需要特斯拉车主账号登录），本机已断开。如果不是你操作，请立即修改特斯拉账号密码。" : es ? "Tu auto se vinculó a otro código (con tu cuenta Tesla). Si no fuiste tú, cambia tu contraseña de Tesla ya." : "Your car was linked to another code (Tesla account login). If this wasn't you, change your Tesla password now.";
            }
            if (kind.equals("bad_signature")) {
                text = zh ? "有人用偷来的激活码和设备号远程控车，已拦截。你的车是安全的。" : es ? "Alguien intentó controlar tu auto con datos robados. Bloqueado, tu auto está seguro." : "Someone tried to control your car with stolen credentials. Blocked — your car is safe.";
            }
            String message = text;
            // An empty place adds nothing; otherwise it goes on its own line after a label that is
            // Chinese or English.
            if (!place.isEmpty()) {
                message = message + (zh ? "\n来源：" : "\nFrom: ") + place;
            }
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) {
                // Creating a channel whose id already exists leaves a single channel, so repeating
                // this for every alert still gives one channel. Importance 4 is the platform's
                // high level.
                NotificationChannel channel = new NotificationChannel("security", zh ? "车辆安全警报" : "Car security alerts", NotificationManager.IMPORTANCE_HIGH);
                nm.createNotificationChannel(channel);
                // Tapping opens MainActivity as a new task, which a non-activity context needs.
                // The pending intent is immutable, and every alert shares request code 9.
                PendingIntent pi = PendingIntent.getActivity(ctx, 9, new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
                Notification notification = new Notification.Builder(ctx, "security").setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle(zh ? "\u26a0\ufe0f 有人试图控制你的车" : es ? "\u26a0\ufe0f Intento de control de tu auto" : "\u26a0\ufe0f Someone tried to control your car").setContentText(message).setStyle(new Notification.BigTextStyle().bigText(message)).setCategory("alarm").setContentIntent(pi).setAutoCancel(true).build();
                // Non-negative alert ids map into 1000..100999, and an alert with the same id
                // replaces its earlier notification. Example: id 123456 → 23456 + 1000 = 24456; a
                // missing id reads as 0 → 1000.
                nm.notify((alert.optInt("id") % 100000) + 1000, notification);
            }
            n++;
        }
    }

    /**
     * Synchronized on the class, so two racing calls cannot both see started as false.
     */
    public static synchronized void startAlertThread(ContextWrapper cw) {
        if (started) {
            return;
        }
        started = true;
        // Uses the application context so the thread does not keep the caller alive; as a daemon
        // thread it does not hold up JVM shutdown.
        Context ctx = cw.getApplicationContext();
        Thread thread = new Thread(new AlertThreadTask(ctx, (byte) 0));
        thread.setDaemon(true);
        thread.start();
    }
}
