/*
 * Turns short command keys such as "lock" or "temp_set:22" into spoken-style labels in Chinese,
 * Spanish or English, and passes each command through a chain of checks before handing it to
 * BleCommands. executeCommand is the central path: it asks getBlockedReason first, then checks the
 * stored license window, then sends the command on to door handling, composite close sequences, a
 * status read or a generic BLE command. It always returns a human-readable string rather than
 * throwing or returning a code. Success is recognized only by text: isDoneMessage looks for a
 * localized " done" suffix, so results and describeCommand labels must keep that shape. The
 * language is always read from the default Locale, with Chinese checked before Spanish.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.allavik.tesla.ble.tble.Tble;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members and is never instantiated; every method reads the language from the
 * default Locale on each call, so a locale change takes effect on the next call.
 */
public abstract class CarVoiceMessages {
    // Spanish labels keyed by command name
    public static final HashMap SPANISH_NAMES = new HashMap<>();

    static {
        // Flat array of alternating pairs: each even index holds a command key and the next odd
        // index holds its Spanish label, so index 0 "trunk" pairs with index 1 "Maletero".
        String[] names = {"trunk", "Maletero", "trunk_close", "Cerrar maletero", "frunk", "Maletero delantero", "unlock",
                "Desbloquear", "lock", "Cerrar coche", "climate_on", "Clima encendido", "climate_off", "Clima apagado",
                "flash", "Luces", "honk", "Claxon", "port_open", "Abrir puerto", "port_close", "Cerrar puerto",
                "door_fl", "Puerta del conductor", "door_fr", "Puerta del pasajero", "door_rl",
                "Puerta trasera izquierda", "door_rr", "Puerta trasera derecha", "door_fl_close",
                "Cerrar puerta del conductor", "door_fr_close", "Cerrar puerta del pasajero", "door_rl_close",
                "Cerrar trasera izquierda", "door_rr_close", "Cerrar trasera derecha", "door_all_close",
                "Cerrar todas las puertas", "remote_start", "Arranque remoto", "seat_fl_on",
                "Calefacción conductor", "seat_fl_off", "Apagar calefacción conductor", "seat_fr_on",
                "Calefacción pasajero", "seat_fr_off", "Apagar calefacción pasajero", "wheel_on",
                "Volante caliente", "wheel_off", "Apagar volante", "defrost_on", "Desempañar", "defrost_off",
                "Apagar desempañador", "sentry_on", "Centinela activado", "sentry_off", "Centinela apagado",
                "window_vent", "Ventilar ventanas", "window_close", "Cerrar ventanas", "charge_start", "Iniciar carga",
                "charge_stop", "Detener carga", "media_next", "Siguiente", "media_prev", "Anterior", "media_toggle",
                "Pausa", "vol_up", "Subir volumen", "vol_down", "Bajar volumen", "keep_dog", "Modo perro", "keep_camp",
                "Modo camping", "keep_off", "Apagar modo clima", "bio_on", "Modo bioarma", "seat_rear_on",
                "Calefacción trasera"};
        // Steps two entries at a time, so the bound must equal the array length: 45 pairs make 90
        // entries. A new pair added without raising the bound is silently skipped. A bound past
        // the length throws ArrayIndexOutOfBoundsException while the class initializes.
        for (int i = 0; i < 90; i += 2) {
            SPANISH_NAMES.put(names[i], names[i + 1]);
        }
    }

    /**
     * Maps the two-letter area codes found in a status reply's "open" array to spoken names. chinese
     * selects Chinese and spanish selects Spanish, and Chinese wins when both are true. "ft" has no
     * Spanish form, so Spanish gets the English "frunk". Unknown codes are returned unchanged, so
     * a new code is spoken raw rather than dropped.
     */
    public static String areaName(boolean chinese, boolean spanish, String str) {
        // Dereferences str so that a null code fails here with a NullPointerException.
        str.getClass();
        switch (str) {
            case "df":
                if (chinese) {
                    return "驾驶门";
                }
                if (spanish) {
                    return "puerta del conductor";
                }
                return "driver door";
            case "ft":
                if (chinese) {
                    return "前备箱";
                }
                return "frunk";
            case "pf":
                if (chinese) {
                    return "副驾门";
                }
                if (spanish) {
                    return "puerta del pasajero";
                }
                return "passenger door";
            case "rt":
                if (chinese) {
                    return "后备箱";
                }
                if (spanish) {
                    return "cajuela";
                }
                return "trunk";
            case "dr":
                if (chinese) {
                    return "左后门";
                }
                if (spanish) {
                    return "puerta trasera izquierda";
                }
                return "rear left door";
            case "pr":
                if (chinese) {
                    return "右后门";
                }
                if (spanish) {
                    return "puerta trasera derecha";
                }
                return "rear right door";
            default:
                return str;
        }
    }

    /**
     * Matches any region of Spanish, such as es-ES or es-MX, because only the language part of the
     * default locale is compared.
     */
    public static boolean isSpanish() {
        return Locale.getDefault().getLanguage().equals("es");
    }

    /**
     * Uses the "events" preferences as one-shot flags: once key str is true, later calls return at
     * once. The flag is set before the background thread starts, so a failed send is never retried
     * for that key.
     */
    public static void recordEventOnce(Context context, String str, String str2) {
        // The application context is handed to the background thread, so the caller's own context,
        // such as an Activity, is not held by the thread.
        Context applicationContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("events", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean(str, false)) {
            return;
        }
        // apply() updates the in-memory preferences immediately and writes to disk asynchronously,
        // so a second call right after this one already sees the flag.
        sharedPreferences.edit().putBoolean(str, true).apply();
        new Thread(new CallbackTask(str, applicationContext, str2, (byte) 7)).start();
    }

    /**
     * Returns a localized reason when the command must not proceed, or null to let executeCommand
     * continue. The door message has only Chinese and English forms.
     */
    public static String getBlockedReason(Context context, String str) {
        // Every "door_" command needs a paired key, so executeCommand can later send door commands
        // without its own pairing check.
        if (str.startsWith("door_") && !BleCommands.isPaired(context)) {
            return isChinese() ? "开车门要先在 App 里点「配对蓝牙钥匙」，人要在车旁" : "Pair the Bluetooth key in the app first";
        }
        // remote_start is refused while isPhoneLocked reports true, meaning the keyguard is up or
        // the screen is off.
        if ("remote_start".equals(str) && isPhoneLocked(context)) {
            return isChinese() ? "远程启动要先解锁手机" : isSpanish() ? "Desbloquea el teléfono para el arranque remoto" : "Unlock your phone for remote start";
        }
        return null;
    }

    /**
     * Builds the spoken label for a command key. Order matters: the Spanish map is tried first,
     * then the Spanish temp_set form, then the parameterized prefixes, then the fixed keys.
     * Spanish keys missing from the map fall through to the English text. Any unknown key is
     * returned unchanged.
     */
    public static String describeCommand(String str) {
        String direction;
        boolean isChinese = isChinese();
        if (isSpanish() && SPANISH_NAMES.containsKey(str)) {
            return (String) SPANISH_NAMES.get(str);
        }
        if (isSpanish() && str.startsWith("temp_set:")) {
            return "Temperatura " + str.substring(9) + " grados";
        }
        // The prefix lengths are hard-coded in substring: "charge_limit:" is 13 characters, so
        // "charge_limit:80" gives "80" and then "Charge limit 80%".
        if (str.startsWith("charge_limit:")) {
            if (isChinese) {
                return "充电上限设为百分之 ".concat(str.substring(13));
            }
            return "Charge limit " + str.substring(13) + "%";
        } else if (str.startsWith("charge_amps:")) {
            if (isChinese) {
                return "充电电流设为 " + str.substring(12) + " 安";
            }
            return "Charging " + str.substring(12) + " A";
        } else if (str.startsWith("temp_set:")) {
            // "temp_set:" is 9 characters; a value that is not a number makes Double.parseDouble
            // throw NumberFormatException, and that exception is not caught here.
            String degrees = str.substring(9);
            // Values of 40 and above are taken as Fahrenheit
            if (Double.parseDouble(degrees) >= 40.0d) {
                // With the threshold above, "temp_set:72" reads as "Temp 72°F", while
                // "temp_set:22" falls to the Celsius branch and reads as "Temp 22°C".
                if (isChinese) {
                    return DigitJoiner.join("空调调到华氏 ", degrees, " 度");
                }
                return DigitJoiner.join("Temp ", degrees, "°F");
            } else if (isChinese) {
                return DigitJoiner.join("空调调到 ", degrees, " 度");
            } else {
                return DigitJoiner.join("Temp ", degrees, "°C");
            }
        } else if (str.startsWith("temp_adj:")) {
            String change = str.substring(9);
            if (isChinese) {
                // The Chinese form takes the leading sign as direction and drops that first
                // character, so "temp_adj:-2" gives the "down" wording with "2". English keeps the
                // sign as given, as in "Temp -2°".
                if (change.startsWith("-")) {
                    direction = "空调降 ";
                } else {
                    direction = "空调升 ";
                }
                return direction.concat(change.substring(1)).concat(" 度");
            }
            return DigitJoiner.join("Temp ", change, "°");
        } else {
            // Fixed command keys. close_all and close_lock carry their own Spanish text because
            // they are not in SPANISH_NAMES.
            switch (str) {
                case "trunk":
                    if (isChinese) {
                        return "后备箱";
                    }
                    return "Trunk";
                case "trunk_close":
                    if (isChinese) {
                        return "关后备箱";
                    }
                    return "Close trunk";
                case "frunk":
                    if (isChinese) {
                        return "前备箱";
                    }
                    return "Frunk";
                case "unlock":
                    if (isChinese) {
                        return "解锁";
                    }
                    return "Unlock";
                case "lock":
                    if (isChinese) {
                        return "锁车";
                    }
                    return "Lock";
                case "climate_on":
                    if (isChinese) {
                        return "开空调";
                    }
                    return "Climate on";
                case "climate_off":
                    if (isChinese) {
                        return "关空调";
                    }
                    return "Climate off";
                case "flash":
                    if (isChinese) {
                        return "闪灯";
                    }
                    return "Flash";
                case "honk":
                    if (isChinese) {
                        return "鸣笛";
                    }
                    return "Honk";
                case "port_open":
                    if (isChinese) {
                        return "开充电口";
                    }
                    return "Open port";
                case "port_close":
                    if (isChinese) {
                        return "关充电口";
                    }
                    return "Close port";
                case "door_fl":
                    if (isChinese) {
                        return "开驾驶门";
                    }
                    return "Driver door";
                case "door_fr":
                    if (isChinese) {
                        return "开副驾门";
                    }
                    return "Passenger door";
                case "door_rl":
                    if (isChinese) {
                        return "开左后门";
                    }
                    return "Rear left door";
                case "door_rr":
                    if (isChinese) {
                        return "开右后门";
                    }
                    return "Rear right door";
                case "door_fl_close":
                    if (isChinese) {
                        return "关驾驶门";
                    }
                    return "Close driver door";
                case "door_fr_close":
                    if (isChinese) {
                        return "关副驾门";
                    }
                    return "Close passenger door";
                case "door_rl_close":
                    if (isChinese) {
                        return "关左后门";
                    }
                    return "Close rear left door";
                case "door_rr_close":
                    if (isChinese) {
                        return "关右后门";
                    }
                    return "Close rear right door";
                case "door_all_close":
                    if (isChinese) {
                        return "关闭所有车门";
                    }
                    return "Close all doors";
                case "remote_start":
                    if (isChinese) {
                        return "远程启动";
                    }
                    return "Remote start";
                case "window_vent":
                    if (isChinese) {
                        return "车窗通风";
                    }
                    return "Vent windows";
                case "window_close":
                    if (isChinese) {
                        return "关车窗";
                    }
                    return "Close windows";
                case "charge_start":
                    if (isChinese) {
                        return "开始充电";
                    }
                    return "Start charging";
                case "charge_stop":
                    if (isChinese) {
                        return "停止充电";
                    }
                    return "Stop charging";
                case "charge_max":
                    if (isChinese) {
                        return "充电上限设为充满";
                    }
                    return "Charge to 100%";
                case "charge_std":
                    if (isChinese) {
                        return "标准充电";
                    }
                    return "Standard charge";
                case "media_next":
                    if (isChinese) {
                        return "下一首";
                    }
                    return "Next track";
                case "media_prev":
                    if (isChinese) {
                        return "上一首";
                    }
                    return "Previous track";
                case "media_toggle":
                    if (isChinese) {
                        return "播放/暂停";
                    }
                    return "Play/pause";
                case "vol_up":
                    if (isChinese) {
                        return "音量调大";
                    }
                    return "Volume up";
                case "vol_down":
                    if (isChinese) {
                        return "音量调小";
                    }
                    return "Volume down";
                case "keep_dog":
                    if (isChinese) {
                        return "开狗狗模式";
                    }
                    return "Dog mode on";
                case "keep_camp":
                    if (isChinese) {
                        return "开露营模式";
                    }
                    return "Camp mode on";
                case "keep_on":
                    if (isChinese) {
                        return "开空调保持";
                    }
                    return "Climate keeper on";
                case "keep_off":
                    if (isChinese) {
                        return "关空调保持模式";
                    }
                    return "Climate keeper off";
                case "bio_on":
                    if (isChinese) {
                        return "开生化防御模式";
                    }
                    return "Bioweapon mode on";
                case "bio_off":
                    if (isChinese) {
                        return "关生化防御模式";
                    }
                    return "Bioweapon mode off";
                case "seat_fl_on":
                    if (isChinese) {
                        return "开主驾座椅加热";
                    }
                    return "Driver seat heat on";
                case "seat_fl_off":
                    if (isChinese) {
                        return "关主驾座椅加热";
                    }
                    return "Driver seat heat off";
                case "seat_fr_on":
                    if (isChinese) {
                        return "开副驾座椅加热";
                    }
                    return "Passenger seat heat on";
                case "seat_fr_off":
                    if (isChinese) {
                        return "关副驾座椅加热";
                    }
                    return "Passenger seat heat off";
                case "seat_rear_on":
                    if (isChinese) {
                        return "开后排座椅加热";
                    }
                    return "Rear seat heat on";
                case "seat_rear_off":
                    if (isChinese) {
                        return "关后排座椅加热";
                    }
                    return "Rear seat heat off";
                case "wheel_on":
                    if (isChinese) {
                        return "开方向盘加热";
                    }
                    return "Wheel heat on";
                case "wheel_off":
                    if (isChinese) {
                        return "关方向盘加热";
                    }
                    return "Wheel heat off";
                case "defrost_on":
                    if (isChinese) {
                        return "开除霜";
                    }
                    return "Defrost on";
                case "defrost_off":
                    if (isChinese) {
                        return "关除霜";
                    }
                    return "Defrost off";
                case "sentry_on":
                    if (isChinese) {
                        return "开哨兵模式";
                    }
                    return "Sentry on";
                case "sentry_off":
                    if (isChinese) {
                        return "关哨兵模式";
                    }
                    return "Sentry off";
                case "cop_on":
                    if (isChinese) {
                        return "开车内过热保护";
                    }
                    return "Overheat protection on";
                case "cop_off":
                    if (isChinese) {
                        return "关车内过热保护";
                    }
                    return "Overheat protection off";
                case "seat_cool_fl_on":
                    if (isChinese) {
                        return "开主驾座椅通风";
                    }
                    return "Driver seat cooling on";
                case "seat_cool_fl_off":
                    if (isChinese) {
                        return "关主驾座椅通风";
                    }
                    return "Driver seat cooling off";
                case "seat_cool_fr_on":
                    if (isChinese) {
                        return "开副驾座椅通风";
                    }
                    return "Passenger seat cooling on";
                case "seat_cool_fr_off":
                    if (isChinese) {
                        return "关副驾座椅通风";
                    }
                    return "Passenger seat cooling off";
                case "close_all":
                    if (isChinese) {
                        return "全部关闭";
                    }
                    if (isSpanish()) {
                        return "Cerrar todo";
                    }
                    return "Close everything";
                case "close_lock":
                    if (isChinese) {
                        return "全部关闭并锁车";
                    }
                    if (isSpanish()) {
                        return "Cerrar todo y bloquear";
                    }
                    return "Close everything and lock";
                default:
                    return str;
            }
        }
    }

    // Valid before expiry, with the last successful check no older than a week and at most 10 minutes ahead
    public static boolean isLicenseActive(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("lic", 0);
        long j = sharedPreferences.getLong("expiry", 0L);
        long j2 = sharedPreferences.getLong("lastOk", 0L);
        // Stored expiry and lastOk are compared in whole seconds since the epoch, so the
        // milliseconds are divided down to match.
        long currentTimeMillis = System.currentTimeMillis() / 1000;
        // 604800 is seven days and 600 is ten minutes, in seconds. A lastOk of 0 skips the
        // freshness test, while the default expiry of 0 always fails. For example, now=1,000,000,
        // expiry=1,100,000 and lastOk=500,000 give a gap of 500,000, which is within 604,800, so
        // the license is active.
        if (j > currentTimeMillis && (j2 == 0 || (currentTimeMillis - j2 <= 604800 && currentTimeMillis + 600 >= j2))) {
            return true;
        }
        return false;
    }

    /**
     * Accepts null and returns false for it. The suffix must include its leading space, so a
     * result such as "Unlock done" counts as success, while text merely containing "done"
     * elsewhere does not.
     */
    public static boolean isDoneMessage(String str) {
        if (str == null || (!str.endsWith(" 完成") && !str.endsWith(" hecho") && !str.endsWith(" done"))) {
            return false;
        }
        return true;
    }

    public static boolean isPhoneLocked(Context context) {
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        // Counts as locked when the keyguard is showing or the screen is not interactive; a system
        // service that returns null is treated as not locked.
        if ((keyguardManager == null || !keyguardManager.isKeyguardLocked()) && (powerManager == null || powerManager.isInteractive())) {
            return false;
        }
        return true;
    }

    /**
     * Synchronized on the class, so commands from any thread run one at a time. The composite
     * close calls this method recursively, which works because Java monitors are reentrant.
     */
    public static synchronized String executeCommand(Context context, String str) {
        String blockedReason = getBlockedReason(context, str);
        if (blockedReason != null) {
            return blockedReason;
        }
        // status skips the license check here, but getCarStatus repeats that check, so a status
        // request still reports an inactive license.
        if (!"status".equals(str) && !isLicenseActive(context)) {
            if (isChinese()) {
                return "激活已失效，请在 App 里激活（$200 一次买断，终身使用）";
            }
            if (isSpanish()) {
                return "Licencia inactiva: actívala en la app";
            }
            return "License not active — activate in the app";
        } else if (str.startsWith("door_")) {
            // Door commands go straight to runDoorCommand. They skip the Tble.supported and
            // pairing checks below, because getBlockedReason has already required pairing for
            // them.
            return BleCommands.runDoorCommand(context, str);
        } else {
            if ("close_all".equals(str) || "close_lock".equals(str)) {
                StringBuilder sb = new StringBuilder();
                boolean isPaired = BleCommands.isPaired(context);
                boolean doorsClosed = false;
                // doorsClosed is true when no key is paired, in which case the door step is skipped and
                // counted as success, or when door_all_close reports done. Only a door close that
                // was attempted and failed adds "doors " to the failure list.
                if (!isPaired || isDoneMessage(BleCommands.runDoorCommand(context, "door_all_close"))) {
                    doorsClosed = true;
                }
                if (!doorsClosed) {
                    sb.append(isChinese() ? "车门 " : "doors ");
                }
                // Each step goes back through executeCommand, so it passes the same license,
                // support and pairing checks. Each step that fails adds its label plus a space to
                // sb.
                for (String step : new String[]{"trunk_close", "window_close"}) {
                    String result = executeCommand(context, step);
                    Log.i("ToTeslaVoice", "STEP " + step + " → " + result);
                    if (!isDoneMessage(result)) {
                        sb.append(describeCommand(step));
                        sb.append(' ');
                    }
                }
                if ("close_lock".equals(str)) {
                    // Before locking, waits five seconds only when a paired door close succeeded.
                    // An interrupt cuts the wait short, and the lock is sent anyway.
                    if (doorsClosed && BleCommands.isPaired(context)) {
                        try {
                            Thread.sleep(5000L);
                        } catch (InterruptedException unused) {
                        }
                    }
                    if (!isDoneMessage(executeCommand(context, "lock"))) {
                        sb.append(describeCommand("lock"));
                        sb.append(' ');
                    }
                }
                boolean isChinese = isChinese();
                // An empty sb means every step succeeded, so the result is the command's own label
                // plus the done suffix, for example "Close everything done", which itself passes
                // isDoneMessage. Otherwise Spanish gets the English "Closed, except: " text
                // followed by the trimmed failure labels.
                if (sb.length() == 0) {
                    String describeCommand = describeCommand(str);
                    String suffix;
                    if (isChinese) {
                        suffix = " 完成";
                    } else if (isSpanish()) {
                        suffix = " hecho";
                    } else {
                        suffix = " done";
                    }
                    return describeCommand + suffix;
                } else if (isChinese) {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("已关闭，但这几项没成功：");
                    sb2.append(sb.toString().trim());
                    return sb2.toString();
                } else {
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("Closed, except: ");
                    sb3.append(sb.toString().trim());
                    return sb3.toString();
                }
            } else if ("status".equals(str)) {
                return getCarStatus(context);
            } else {
                boolean isChinese = isChinese();
                // Relative temperature changes are refused before the support check and always
                // answered with a prompt for an exact value.
                if (str.startsWith("temp_adj:")) {
                    if (isChinese) {
                        return "请直接说调到多少度，比如「空调调到 22 度」";
                    }
                    if (isSpanish()) {
                        return "Di la temperatura exacta, por ejemplo «temperatura 22»";
                    }
                    return "Say an exact temperature, e.g. \"set temp to 72\"";
                }
                // Commands for which Tble.supported is false get their label plus a not-supported
                // suffix; Spanish falls through to the English suffix.
                if (!Tble.supported(str)) {
                    if (isChinese) {
                        StringBuilder sb4 = new StringBuilder();
                        sb4.append(describeCommand(str));
                        sb4.append("暂不支持");
                        return sb4.toString();
                    }
                    StringBuilder sb5 = new StringBuilder();
                    sb5.append(describeCommand(str));
                    sb5.append(" isn't supported yet");
                    return sb5.toString();
                } else if (!BleCommands.isPaired(context)) {
                    if (isChinese) {
                        return "第一次用要在车旁配对蓝牙钥匙：App 里点「配对蓝牙钥匙」，再把钥匙卡放到中控读卡位";
                    }
                    if (isSpanish()) {
                        return "Primero empareja la llave Bluetooth junto al auto (en la app)";
                    }
                    return "First, pair the Bluetooth key next to your car (in the app)";
                } else {
                    // The first success ever sends a "first_cmd" event with the command as its
                    // detail; recordEventOnce's stored flag makes later successes send nothing.
                    String runCommand = BleCommands.runCommand(context, str);
                    if (isDoneMessage(runCommand)) {
                        recordEventOnce(context, "first_cmd", str);
                    }
                    return runCommand;
                }
            }
        }
    }

    /**
     * The toast is shown on the calling thread, so this needs a thread with a Looper, normally the
     * main thread. The command itself runs on a new thread, together with a Handler bound to the
     * main looper. Duration 0 is Toast.LENGTH_SHORT.
     */
    public static void showAndRunCommand(Context context, String str) {
        Context applicationContext = context.getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        Toast.makeText(applicationContext, describeCommand(str) + "…", Toast.LENGTH_SHORT).show();
        new Thread(new CallbackTask(applicationContext, str, handler, (byte) 6)).start();
    }

    /**
     * Runs the same license and pairing checks as executeCommand, then reads the status and speaks
     * it as one sentence. Any reply that is not a JSON object is returned as is, so error text
     * from getStatus reaches the user unchanged.
     */
    public static String getCarStatus(Context context) {
        StringBuilder sb;
        String batterySuffix;
        StringBuilder rangePart;
        StringBuilder openPart;
        String separator;
        StringBuilder insidePart;
        StringBuilder batteryPart;
        boolean isChinese = isChinese();
        boolean isSpanish = isSpanish();
        String phrase;
        if (!isLicenseActive(context)) {
            if (isChinese) {
                return "激活已失效，请在 App 里激活（$200 一次买断，终身使用）";
            }
            if (isSpanish) {
                return "Licencia inactiva: actívala en la app";
            }
            return "License not active — activate in the app";
        } else if (!BleCommands.isPaired(context)) {
            if (isChinese) {
                return "第一次用要在车旁配对蓝牙钥匙：App 里点「配对蓝牙钥匙」";
            }
            if (isSpanish) {
                return "Primero empareja la llave Bluetooth junto al auto";
            }
            return "First, pair the Bluetooth key next to your car";
        } else {
            String readStatus = BleCommands.getStatus(context, true);
            // A null reply returns null, and any reply not starting with "{" is passed through
            // untouched.
            if (readStatus == null || !readStatus.startsWith("{")) {
                return readStatus;
            }
            try {
                // A reply of {"battery":80,"range_km":320,"locked":true,"open":["rt"]} in English
                // becomes "Battery 80%, range 320 km, locked, open: trunk". Each present field
                // adds its own trailing separator, and the lock state is always written.
                JSONObject jSONObject = new JSONObject(readStatus);
                StringBuilder reply = new StringBuilder();
                if (jSONObject.has("battery")) {
                    if (isChinese) {
                        batteryPart = new StringBuilder();
                        batteryPart.append("电量百分之");
                    } else if (isSpanish) {
                        batteryPart = new StringBuilder();
                        batteryPart.append("Batería ");
                    } else {
                        batteryPart = new StringBuilder();
                        batteryPart.append("Battery ");
                    }
                    // optInt gives 0 when the value cannot be read as a number, so a malformed
                    // battery field is spoken as 0%.
                    batteryPart.append(jSONObject.optInt("battery"));
                    if (isChinese) {
                        batterySuffix = "，";
                    } else {
                        batterySuffix = "%, ";
                    }
                    batteryPart.append(batterySuffix);
                    reply.append(batteryPart.toString());
                }
                if (jSONObject.has("range_km")) {
                    if (isChinese) {
                        rangePart = new StringBuilder();
                        rangePart.append("续航约 ");
                    } else if (isSpanish) {
                        rangePart = new StringBuilder();
                        rangePart.append("autonomía ");
                    } else {
                        rangePart = new StringBuilder();
                        rangePart.append("range ");
                    }
                    rangePart.append(jSONObject.optInt("range_km"));
                    if (isChinese) {
                        phrase = " 公里，";
                    } else {
                        phrase = " km, ";
                    }
                    rangePart.append(phrase);
                    reply.append(rangePart.toString());
                }
                // Only the exact string "Charging" adds the charging phrase; any other value, or
                // no value, adds nothing.
                if ("Charging".equals(jSONObject.optString("charging"))) {
                    if (isChinese) {
                        reply.append("正在充电，");
                    } else if (isSpanish) {
                        reply.append("cargando, ");
                    } else {
                        reply.append("charging, ");
                    }
                }
                if (jSONObject.has("inside")) {
                    if (isChinese) {
                        insidePart = new StringBuilder();
                        insidePart.append("车内 ");
                    } else if (isSpanish) {
                        insidePart = new StringBuilder();
                        insidePart.append("interior ");
                    } else {
                        insidePart = new StringBuilder();
                        insidePart.append("inside ");
                    }
                    // The cabin temperature is rounded to the nearest whole degree and always
                    // labelled Celsius in English and Spanish.
                    insidePart.append(Math.round(jSONObject.optDouble("inside")));
                    if (isChinese) {
                        phrase = " 度，";
                    } else {
                        phrase = "°C, ";
                    }
                    insidePart.append(phrase);
                    reply.append(insidePart.toString());
                }
                // A missing "locked" field reads as false, so the car is then reported as
                // unlocked.
                if (jSONObject.optBoolean("locked")) {
                    if (isChinese) {
                        reply.append("已锁车");
                    } else if (isSpanish) {
                        reply.append("bloqueado");
                    } else {
                        reply.append("locked");
                    }
                } else {
                    if (!isChinese) {
                        if (isSpanish) {
                            phrase = "desbloqueado";
                        } else {
                            phrase = "unlocked";
                        }
                    } else {
                        phrase = "没锁车";
                    }
                    reply.append(phrase);
                }
                JSONArray optJSONArray = jSONObject.optJSONArray("open");
                if (optJSONArray != null && optJSONArray.length() > 0) {
                    if (isChinese) {
                        openPart = new StringBuilder();
                        openPart.append("，");
                        openPart.append("开着的有：");
                    } else if (isSpanish) {
                        openPart = new StringBuilder();
                        openPart.append(", ");
                        openPart.append("abierto: ");
                    } else {
                        openPart = new StringBuilder();
                        openPart.append(", ");
                        openPart.append("open: ");
                    }
                    reply.append(openPart.toString());
                    // A separator goes before every entry except the first, and each code is
                    // translated by areaName, so ["df","rt"] becomes "driver door, trunk".
                    for (int i = 0; i < optJSONArray.length(); i++) {
                        if (i > 0) {
                            if (isChinese) {
                                separator = "、";
                            } else {
                                separator = ", ";
                            }
                        } else {
                            separator = "";
                        }
                        reply.append(separator);
                        reply.append(areaName(isChinese, isSpanish, optJSONArray.optString(i)));
                    }
                }
                if (jSONObject.optBoolean("sentry")) {
                    if (isChinese) {
                        reply.append("，哨兵开着");
                    } else if (isSpanish) {
                        reply.append(", centinela activo");
                    } else {
                        reply.append(", sentry on");
                    }
                }
                // A "partial" flag appends a note that the battery reading is missing; the battery
                // and range parts are simply absent in that case.
                if (jSONObject.optBoolean("partial")) {
                    if (isChinese) {
                        reply.append("（车机没叫醒，电量没读到）");
                    } else if (isSpanish) {
                        reply.append(" (no pude leer la batería)");
                    } else {
                        reply.append(" (couldn't read battery)");
                    }
                }
                return reply.toString();
            } catch (Exception unused) {
                if (isChinese) {
                    sb = new StringBuilder();
                    sb.append("车况读取出错");
                } else if (isSpanish) {
                    sb = new StringBuilder();
                    sb.append("Error al leer el estado");
                } else {
                    sb = new StringBuilder();
                    sb.append("Couldn't read car status");
                }
                return sb.toString();
            }
        }
    }

    /**
     * Matches any Chinese region, since only the language code "zh" is compared; every caller
     * tests this before isSpanish.
     */
    public static boolean isChinese() {
        return Locale.getDefault().getLanguage().equals("zh");
    }
}
