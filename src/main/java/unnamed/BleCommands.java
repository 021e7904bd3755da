/*
 * Runs voice commands against a car over Bluetooth LE and turns each outcome into a spoken reply
 * in Chinese, Spanish or English. runCommand, runDoorCommand and getStatus each build a task and
 * pass it to execute. On a connection-level failure they retry once, then map the exception
 * message to text. execute admits one session at a time through commandLock. connectAndRun checks
 * permissions and the adapter, fetches the VIN, scans for the car by its derived name, opens GATT
 * and builds a Link with the stored key. Failures travel as short exception message codes that the
 * reply mappers match.
 */
package unnamed;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.allavik.tesla.ble.tble.Link;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public abstract class BleCommands {

    public final static UUID vcsecServiceUuid =
            UUID.fromString("00000211-b2d1-43f0-9b88-960cebf8b91e");
    public final static UUID writeCharUuid =
            UUID.fromString("00000212-b2d1-43f0-9b88-960cebf8b91e");
    public final static UUID readCharUuid =
            UUID.fromString("00000213-b2d1-43f0-9b88-960cebf8b91e");
    public final static UUID cccdUuid =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Holds the log of the current command only. The run methods clear it under the class monitor,
     * which log also holds, so a clear never interleaves with an append.
     */
    public final static StringBuilder logBuffer = new StringBuilder();
    /**
     * After a scan, connectAndRun compares this against the near_rssi threshold; -127 is its value
     * before any reading.
     */
    public static volatile int lastRssi = -127;
    // 全系统只允许一条 BLE 通话。
    public static final java.util.concurrent.Semaphore commandLock =
            new java.util.concurrent.Semaphore(1, true);

    public static volatile boolean isLocked = false;
    /**
     * Returns a reply string instead of throwing, because every failure ends in the outer catch
     * and is mapped to text.
     */
    public static String runCommand(Context context, String command) {
        boolean zh = CarVoiceMessages.isChinese();
        synchronized (BleCommands.class) {
            logBuffer.setLength(0);
        }

        // Presence is verified only for commands that open, start or disarm something, and only
        // while the phone is locked; all other commands skip the RSSI check.
        boolean nearby = ("unlock".equals(command)
                || "remote_start".equals(command)
                || "window_vent".equals(command)
                || "sentry_off".equals(command)
                || "trunk".equals(command)
                || "frunk".equals(command))
                && CarVoiceMessages.isPhoneLocked(context);
        try {
            try {
                // The first attempt builds its task with byte 0, and the retry below builds a
                // fresh task with byte 1.
                execute(context, new CommandTask(command, (byte) 0), nearby);
            } catch (Exception firstFailure) {
                String msg = String.valueOf(firstFailure.getMessage());
                // 连接超时总是重试；断连或写失败只对非媒体/音量/鸣笛/闪灯指令重试。
                boolean transient_ = msg.startsWith("connect_timeout")
                        || (!(command.startsWith("media_")
                            || command.startsWith("vol_")
                            || "honk".equals(command)
                            || "flash".equals(command))
                            && (msg.startsWith("disconnected_") || msg.startsWith("write_")));
                // Only one retry is made, because a failure of the second execute is not caught
                // here and goes to the outer mapping. For example, disconnected_x on media_play is
                // rethrown at once, while connect_timeout on any command is retried.
                if (!transient_) throw firstFailure;
                log("retry after " + msg);
                execute(context, new CommandTask(command, (byte) 1), nearby);
            }

            return CarVoiceMessages.describeCommand(command) + (zh ? " 完成" : (CarVoiceMessages.isSpanish() ? " hecho" : " done"));
        } catch (Exception e) {
            String m = String.valueOf(e.getMessage());
            // A not-paired or unknown-key error clears the stored paired flag before the reply is
            // chosen, so isPaired reports false afterwards.
            if (m.contains("not paired") || m.contains("unknown key")) setPaired(context, false);
            // These checks run in order and the first match wins; messages not matched here fall
            // through to errorMessage.
            if (m.equals("car_not_found"))
                return zh ? "声控要在车旁边用，附近没找到你的车"
                        : CarVoiceMessages.isSpanish() ? "El control por voz funciona junto al auto: no se encontró tu auto" : "Voice control works next to your car — car not found nearby";
            if (m.contains("already_open"))
                return "frunk".equals(command)
                        ? (zh ? "前备箱已经开着" : CarVoiceMessages.isSpanish() ? "El frunk ya está abierto" : "Frunk is already open")
                        : (zh ? "后备箱已经开着" : CarVoiceMessages.isSpanish() ? "La cajuela ya está abierta" : "Trunk is already open");
            if (m.startsWith("state_unknown"))
                return zh ? "读不到后备箱状态，为安全没有动它，请再说一次"
                        : CarVoiceMessages.isSpanish() ? "No pude leer el estado de la cajuela; no la moví por seguridad" : "Couldn't read the trunk state, so it wasn't moved — try again";
            if (m.contains("out of range"))
                return zh ? "这个数值超出范围了，请换一个" : "That value is out of range";
            // For media and volume commands, every failure other than a disconnect gets this
            // reply, including failures that errorMessage would otherwise name.
            if ((command.startsWith("media_") || command.startsWith("vol_")) && !m.startsWith("disconnected_"))
                return zh ? "车里没人时，特斯拉不允许控制音乐和音量" : CarVoiceMessages.isSpanish() ? "Tesla no permite controlar la música sin nadie en el auto" : "Tesla only allows music control with someone in the car";
            return errorMessage(e);
        }
    }

    /**
     * Accepts door_all, door_fr, door_rl, door_rr or any other base, each optionally ending in
     * _close.
     */
    public static String runDoorCommand(Context context, String action) {
        boolean zh = CarVoiceMessages.isChinese();
        boolean close = action.endsWith("_close");
        // Strips the six-character _close suffix, so door_rl_close gives base door_rl, d
        // rear_driver and close true.
        String base = close ? action.substring(0, action.length() - 6) : action;
        final String d;
        if ("door_all".equals(base))           d = "all";
        else if ("door_fr".equals(base))       d = "front_passenger";
        else if ("door_rl".equals(base))       d = "rear_driver";
        else if ("door_rr".equals(base))       d = "rear_passenger";
        else                                   d = "front_driver";
        synchronized (BleCommands.class) {
            logBuffer.setLength(0);
        }
        try {
            // 开门且手机锁屏时要求近场核验。
            boolean nearby = !close && CarVoiceMessages.isPhoneLocked(context);
            try {
                execute(context, new DoorCommand(d, close, (byte) 0), nearby);
            } catch (Exception firstFailure) {
                String msg = String.valueOf(firstFailure.getMessage());
                // Unlike runCommand, this retries all three transient prefixes for every door
                // action.
                if (!(msg.startsWith("disconnected_") || msg.startsWith("connect_timeout")
                        || msg.startsWith("write_"))) throw firstFailure;
                log("retry after " + msg);
                execute(context, new DoorCommand(d, close, (byte) 1), nearby);
            }
            return CarVoiceMessages.describeCommand(action) + (zh ? " 完成" : " done");
        } catch (Exception e) {
            String m = String.valueOf(e.getMessage());
            if (m.contains("not paired") || m.contains("unknown key")) setPaired(context, false);
            return errorMessage(e);
        }
    }

    /**
     * Returns false at the first permission from requiredPermissions that has not been granted.
     */
    public static boolean hasBlePermissions(Context c) {
        for (String p : requiredPermissions()) {
            if (c.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Synchronized so that concurrent callers cannot each generate and store a different key. It
     * prefers the wrapped copy in key_enc, then a plain copy in key, and creates a new key only
     * when neither yields one.
     */
    public static synchronized String getOrCreateKey(Context c) {
        SharedPreferences sp = c.getSharedPreferences("ble", Context.MODE_PRIVATE);
        String enc = sp.getString("key_enc", null);
        if (enc != null) {
            // If unwrapping fails and no plain copy exists, a new key is generated and then
            // overwrites key_enc, replacing the old key.
            try { return decrypt(enc); } catch (Exception e) { log("key unwrap fail " + e); }
        }
        String plain = sp.getString("key", null);
        if (plain == null) {
            try { plain = com.allavik.tesla.ble.tble.Tble.newKey(); }
            catch (Exception fatal) { throw new RuntimeException(fatal); }
        }
        try {
            // Putting key_enc and removing key in one edit means a successful wrap leaves no plain
            // copy behind.
            sp.edit().putString("key_enc", encrypt(plain)).remove("key").apply();
        } catch (Exception e) {
            // Keystore 不可用时明文存着，下次再包。
            log("keystore unavailable, keep plain " + e);
            sp.edit().putString("key", plain).apply();
        }
        return plain;
    }

    /**
     * Static synchronized, so it shares the class monitor with the buffer clears in the run
     * methods. A new SimpleDateFormat is made per call because that formatter is not thread-safe.
     */
    public static synchronized void log(String msg) {
        Log.i("TeslaBle", msg);
        logBuffer.append(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()))
                .append(' ').append(msg).append('\n');
        // Keeps only the newest 1500 characters; for example, at 1620 characters the first 120 are
        // deleted.
        if (logBuffer.length() > 1500) logBuffer.delete(0, logBuffer.length() - 1500);
    }

    /**
     * Maps message codes to a user reply. Exact codes are compared with equals, while key errors
     * are matched with contains because they may be embedded in a longer text.
     */
    public static String errorMessage(Exception e) {
        boolean zh = CarVoiceMessages.isChinese();
        String m = String.valueOf(e.getMessage());
        if (m.equals("no_bt_perm")) return zh ? "请先在 App 里允许蓝牙权限" : "Allow Bluetooth permission in the app";
        if (m.equals("bt_off"))     return zh ? "请打开手机蓝牙" : "Turn on Bluetooth";
        if (m.equals("ble_busy"))   return zh ? "上一条还在跟车通话，请稍等再说一次"
                : (CarVoiceMessages.isSpanish() ? "Aún hablando con el auto, espera un momento" : "Still talking to the car — try again in a moment");
        if (m.equals("car_not_found")) return zh ? "开关车门要在车旁边，附近没找到你的车"
                : CarVoiceMessages.isSpanish() ? "Para las puertas tienes que estar junto al auto" : "Doors only work next to the car — car not found nearby";
        if (m.equals("too_far"))    return zh ? "手机锁着时，要走到车旁再说开门（或先解锁手机）"
                : CarVoiceMessages.isSpanish() ? "Con el teléfono bloqueado, acércate al auto (o desbloquéalo)" : "Phone is locked: walk up to the car first (or unlock your phone)";
        if (m.equals("not_linked") || m.equals("not_picked")) return zh
                ? "请先在 App 里点「配对蓝牙钥匙」（可以直接输入车架号）"
                : "Tap \"Pair Bluetooth key\" in the app first (you can enter your VIN)";
        if (m.contains("not paired") || m.contains("unknown key")) return zh
                ? "蓝牙钥匙还没配好，请在 App 里点「配对蓝牙钥匙」"
                : "Pair the Bluetooth key in the app first";
        // An unmatched message is logged raw and reported with a generic unstable-connection
        // reply.
        log("door fail raw: " + m);
        return zh ? "蓝牙没连稳，请走近车再说一次"
                : (CarVoiceMessages.isSpanish() ? "Bluetooth inestable, acércate al auto e inténtalo otra vez" : "Bluetooth connection dropped — move closer to the car and try again");
    }

    public static boolean isPaired(Context c) {
        return c.getSharedPreferences("ble", Context.MODE_PRIVATE).getBoolean("paired", false);
    }

    /**
     * From API 31 (S), scanning and connecting need their own runtime permissions alongside fine
     * location; earlier versions get only fine location.
     */
    public static String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Returns the device named name, or null on timeout. With dwellMs of zero it waits on latch,
     * which the callback holds, for up to timeoutMs. Otherwise it polls found every 50 ms until
     * the deadline and, after a hit, keeps scanning for dwellMs more.
     */
    public static BluetoothDevice scanForDevice(BluetoothAdapter adapter, String name, long timeoutMs, boolean filtered, long dwellMs)
            throws InterruptedException {
        BluetoothLeScanner s = adapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while Bluetooth is off, so the caller gets no device
        // instead of an exception.
        if (s == null) return null;
        AtomicReference<BluetoothDevice> found = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        ScanCallback cb = new DeviceNameScanCallback(name, found, dwellMs, latch);
        // A filtered scan matches on the advertised device name; a null filter list in the
        // fallback scan reports every advertiser.
        s.startScan(filtered ? Collections.singletonList(
                        new ScanFilter.Builder().setDeviceName(name).build()) : null,
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb);
        try {
            if (dwellMs <= 0) {
                latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            } else {
                long deadline = System.currentTimeMillis() + timeoutMs;
                while (found.get() == null && System.currentTimeMillis() < deadline) Thread.sleep(50);
                if (found.get() != null) Thread.sleep(dwellMs); // 找到后短停，继续收集 RSSI
            }
        } finally {
            // Stopping in finally ends the scan even if the await or sleep is interrupted.
            s.stopScan(cb);
        }
        return found.get();
    }

    public static void setPaired(Context c, boolean paired) {
        c.getSharedPreferences("ble", Context.MODE_PRIVATE).edit().putBoolean("paired", paired).apply();
    }

    /**
     * Produces Base64 of the cipher's 12-byte GCM IV followed by the ciphertext and the 16-byte
     * tag, the layout that decrypt expects. For example, a 64-byte plaintext gives 12 + 64 + 16 =
     * 92 bytes.
     */
    public static String encrypt(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed: the Keystore key requires randomized encryption, so the cipher makes
        // its own IV and getIV returns it.
        c.init(Cipher.ENCRYPT_MODE, getKeystoreKey());
        byte[] iv = c.getIV();
        byte[] ct = c.doFinal(plain.getBytes("UTF-8"));
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        String b64 = Base64.encodeToString(out, Base64.NO_WRAP);
        // Decrypting the result before returning makes getOrCreateKey fall back to storing plain
        // text rather than saving a blob it could not read back.
        if (!plain.equals(decrypt(b64))) throw new Exception("roundtrip");
        return b64;
    }

    /**
     * Never verifies presence. The reply is whatever StatusCommand writes into result[0].
     */
    public static String getStatus(Context context, boolean sleep) {
        boolean zh = CarVoiceMessages.isChinese();
        synchronized (BleCommands.class) {
            logBuffer.setLength(0);
        }
        final String[] result = new String[1];
        LinkCallback task = new StatusCommand(result, sleep, (byte) 0);
        try {
            try {
                execute(context, task, false);
            } catch (Exception firstFailure) {
                String msg = String.valueOf(firstFailure.getMessage());
                if (!(msg.startsWith("connect_timeout") || msg.startsWith("disconnected_")
                        || msg.startsWith("write_"))) throw firstFailure;
                log("retry after " + msg);
                // The retry task writes into the same result array, so the value from whichever
                // attempt succeeded is returned.
                execute(context, new StatusCommand(result, sleep, (byte) 1), false);
            }
            return result[0];
        } catch (Exception e) {
            String m = String.valueOf(e.getMessage());
            if (m.contains("not paired") || m.contains("unknown key")) setPaired(context, false);
            if (m.equals("car_not_found"))
                return zh ? "查车况要在车旁边，附近没找到你的车"
                        : CarVoiceMessages.isSpanish() ? "Para ver el estado debes estar junto al auto" : "Car status works next to your car — car not found nearby";
            return errorMessage(e);
        }
    }

    /**
     * Reverses encrypt: the first 12 bytes are the IV and the rest is ciphertext plus a 128-bit
     * tag. An altered blob, or one made under a different key, fails tag verification and throws.
     */
    public static String decrypt(String b64) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] in = Base64.decode(b64, Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, getKeystoreKey(), new GCMParameterSpec(128, in, 0, 12));
        return new String(c.doFinal(in, 12, in.length - 12), "UTF-8");
    }

    /**
     * Returns the cached VIN when one is present. Otherwise it asks the server and caches the VIN
     * only when the reply has ok set to true.
     */
    public static String fetchVin(Context context) throws Exception {
        SharedPreferences sp = context.getSharedPreferences("ble", Context.MODE_PRIVATE);
        String cached = sp.getString("vin", null);
        if (cached != null) return cached;

        URL url = new URL("https://vin-service.example/tesla/vin");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("content-type", "application/json");
        org.json.JSONObject body = new org.json.JSONObject()
                .put("code", LicenseUtils.getStoredCode(context))
                .put("device", LicenseUtils.getAndroidId(context));
        unnamed.Analytics.logRequest("/tesla/vin", body);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.toString().getBytes("UTF-8"));
        }
        // Error responses are read from the error stream, so the server's JSON error text becomes
        // the exception message.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        // The \A delimiter makes Scanner return the whole body as a single token.
        org.json.JSONObject r;
        try (java.util.Scanner sc = new java.util.Scanner(in, "UTF-8")) {
            r = new org.json.JSONObject(sc.useDelimiter("\\A").next());
        } finally {
            conn.disconnect();
        }
        if (!r.optBoolean("ok")) throw new Exception(r.optString("error"));
        String vin = r.getString("vin");
        sp.edit().putString("vin", vin).apply();
        return vin;
    }

    /**
     * The fair single-permit commandLock serializes every BLE session: a caller waits up to 45
     * seconds, then fails with ble_busy. The permit is released in finally only once acquired,
     * whatever connectAndRun throws.
     */
    public static void execute(Context context, LinkCallback callback, boolean verifyPresence) throws Exception {
        if (!commandLock.tryAcquire(45, java.util.concurrent.TimeUnit.SECONDS))
            throw new Exception("ble_busy");
        try {
            connectAndRun(context, callback, verifyPresence);
        } finally {
            commandLock.release();
        }
    }

    /**
     * Checks go in order: permissions, adapter, VIN, scan, presence, then GATT. Each failure
     * throws a code that the reply mappers recognise.
     */
    public static void connectAndRun(Context context, LinkCallback callback, boolean verifyPresence) throws Exception {
        if (!hasBlePermissions(context)) throw new Exception("no_bt_perm");
        BluetoothManager bm = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
        if (adapter == null || !adapter.isEnabled()) throw new Exception("bt_off");

        String vin = fetchVin(context);
        String name = com.allavik.tesla.ble.tble.Tble.localName(vin);
        log("scan for " + name);
        // When verifying presence, an 800 ms dwell keeps the scan running after the hit, so the
        // RSSI reading is fresh before the check below.
        BluetoothDevice device = scanForDevice(adapter, name, 10000, true, verifyPresence ? 800 : 0);
        if (device == null) {
            log("filtered scan miss, try unfiltered");
            device = scanForDevice(adapter, name, 8000, false, verifyPresence ? 800 : 0);
        }
        if (device == null) throw new Exception("car_not_found");
        log("found rssi=" + lastRssi);
        // 近场核验：RSSI 低于阈值（默认 -78）时拒绝。
        if (verifyPresence && lastRssi < context.getSharedPreferences("ble", Context.MODE_PRIVATE)
                .getInt("near_rssi", -78))
            throw new Exception("too_far");

        // These objects are shared with BleGattCallback and GattTransport. connectGate is awaited
        // for setup, errRef is checked after setup and after any failure, and mtuRef starts at 23,
        // the default ATT MTU, before being passed to the Link.
        AtomicReference<Link> linkRef = new AtomicReference<>();
        Semaphore gate = new Semaphore(0);
        CountDownLatch connectGate = new CountDownLatch(1);
        AtomicReference<String> errRef = new AtomicReference<>();
        int[] mtuRef = {23};
        BluetoothGattCharacteristic[] writeRef = new BluetoothGattCharacteristic[1];
        AtomicBoolean connectStarted = new AtomicBoolean(false);
        AtomicBoolean discoverStarted = new AtomicBoolean(false);
        // This main-looper handler is handed to the callback; its queued messages are removed in
        // finally so none run after the GATT is closed.
        android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());

        BluetoothGatt gatt = device.connectGatt(context, false, new BleGattCallback(h, connectStarted, discoverStarted, errRef,
                connectGate, gate, linkRef, mtuRef, writeRef), BluetoothDevice.TRANSPORT_LE);
        try {
            // Fails with connect_timeout after 15 seconds, a code that all three run methods
            // retry.
            if (!connectGate.await(15, TimeUnit.SECONDS)) {
                throw new Exception("connect_timeout");
            }
            if (errRef.get() != null) {
                throw new Exception(errRef.get());
            }
            // The key is read only after the connection is up. The Link's transport shares gate,
            // gatt, writeRef and errRef with the callback.
            Link link = com.allavik.tesla.ble.tble.Tble.newLink(vin, getOrCreateKey(context),
                    new GattTransport(gate, gatt, writeRef, errRef), mtuRef[0]);
            linkRef.set(link);
            log("link ready mtu=" + mtuRef[0]);
            callback.run(linkRef.get());
            log("op ok");
        } catch (Exception e) {
            log("fail: " + e.getMessage());
            // When a GATT error was recorded and differs from the thrown message, the GATT error
            // is rethrown instead. This lets the retry checks see its code rather than a follow-on
            // failure.
            if (errRef.get() != null && !String.valueOf(e.getMessage()).equals(errRef.get())) {
                throw new Exception(errRef.get());
            }
            throw e;
        } finally {
            // Teardown drops queued main-thread work, closes the link, then disconnects and closes
            // the GATT, and it runs on success and failure alike.
            h.removeCallbacksAndMessages(null);
            if (linkRef.get() != null) linkRef.get().close();
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Creates the AES key under alias ble_wrap on first use, limited to GCM without padding. The
     * key material stays inside the Android Keystore, and later calls load it by alias.
     */
    public static SecretKey getKeystoreKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias("ble_wrap")) {
            KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder("ble_wrap",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
            return kg.generateKey();
        }
        return (SecretKey) ks.getKey("ble_wrap", null);
    }
}
