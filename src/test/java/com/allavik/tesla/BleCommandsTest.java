/*
 * Runs voice commands end to end against a simulated car: each test passes a command string to
 * CarVoiceMessages.executeCommand off the main thread, then checks the reply and the car's fields.
 * Setup gives each test a live licence, a paired key and the car advertising nearby. Helpers drive
 * the Robolectric main looper while the command blocks on its worker. Fault tests inject GATT
 * failures into the first connection a command opens and count connections to learn which commands
 * are retried. Shared state lives in BleCommands statics such as commandLock and logBuffer, and in
 * the ble and lic preferences.
 */
package com.allavik.tesla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.os.Looper;

import com.allavik.tesla.ble.tble.Car;
import com.allavik.tesla.ble.tble.Tble;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.BleCommands;
import unnamed.CarVoiceMessages;

/** The car over Bluetooth: commands, doors, status and connection faults, against the simulated car. */
@RunWith(RobolectricTestRunner.class)
public class BleCommandsTest {
    /**
     * The reply expected when a failed write or a dropped link on a command that is not retried
     * ends the attempt.
     */
    private static final String DROPPED = "Bluetooth connection dropped — move closer to the car and try again";
    private Application app;
    private SharedPreferences ble;
    private Car car;

    /**
     * Runs before each test: resets the simulated car, then stores a live licence and a paired key
     * for a car advertising at RSSI -50.
     */
    @Before
    public void pairedCar() throws Exception {
        Car.reset();
        app = AppRig.app();
        AppRig.license();
        car = AppRig.pairedCar();
        ble = app.getSharedPreferences("ble", 0);
    }

    /**
     * executeCommand blocks until the car answers, so it runs on a worker while this thread keeps
     * the main looper moving; otherwise callbacks posted to that looper would never run and the
     * call would hang.
     */
    private String say(String cmd) throws Exception {
        return AppRig.offMain(() -> CarVoiceMessages.executeCommand(app, cmd));
    }

    /** Drives the main looper in 100 ms steps until done holds (at most 30 s); a step is skipped while step is false. */
    static void until(BooleanSupplier done, BooleanSupplier step) throws InterruptedException {
        // The deadline is wall-clock, not looper time, and the 5 ms sleep lets the worker
        // progress. When step returns false the looper clock stays put, so timers posted to it do
        // not come due.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (step.getAsBoolean()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Always steps, so the looper advances 100 ms per check until done holds or 30 s pass.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        until(done, () -> true);
    }

    /** Says cmd; the first connection it opens gets fault, and with hold the main looper waits while it is the newest. */
    private String faulty(String cmd, List<BluetoothGatt> gatts, Consumer<BluetoothGatt> fault, boolean hold) throws Exception {
        // Connections are appended to gatts, so index n is the first one this command opens; with
        // 2 earlier connections, n = 2 and the fault goes to gatts.get(2).
        int n = gatts.size();
        // A one-element array, because a lambda can capture only effectively final locals; it
        // makes the fault fire once although the step runs every 5 ms.
        boolean[] applied = {false};
        Future<String> f = Executors.newSingleThreadExecutor().submit(() -> CarVoiceMessages.executeCommand(app, cmd));
        until(f::isDone, () -> {
            // Before the new connection appears, and after a retry adds another, the looper runs
            // normally; only while exactly one new connection exists is it inspected.
            if (gatts.size() != n + 1) return true;
            BluetoothGatt g = gatts.get(n);
            // The fault waits until connectGatt has registered its callback, since the drop fault
            // calls that callback directly.
            if (!applied[0] && shadowOf(g).getGattCallback() != null) {
                applied[0] = true;
                fault.accept(g);
            }
            // With hold, the looper is not stepped while this connection is the newest, so nothing
            // posted for it is delivered and the command's own timeout has to end the attempt.
            return !hold;
        });
        // until returns when the future is done or after 30 s; the 1 s bound turns a hang into a
        // TimeoutException.
        return f.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void commandsReachTheCar() throws Exception {
        // These states let every listed command change something: unlocked so lock acts, plugged
        // so charging can start, occupied so media commands are accepted.
        car.locked = false;
        car.plugged = true;
        car.occupied = true;
        String[][] runs = {{"lock", "Lock done"}, {"trunk", "Trunk done"}, {"frunk", "Frunk done"},
                {"climate_on", "Climate on done"}, {"window_vent", "Vent windows done"},
                {"charge_start", "Start charging done"}, {"seat_fl_on", "Driver seat heat on done"},
                {"media_next", "Next track done"}, {"temp_set:72", "Temp 72°F done"}};
        // The command is the assertion message, so a failure names the command that replied
        // wrongly.
        for (String[] r : runs) assertEquals(r[0], r[1], say(r[0]));
        assertTrue(car.locked && car.climate && car.windowsOpen && car.charging && car.seatFl);
        // Trunk and frunk appear in car.open as "rt" and "ft".
        assertEquals(Set.of("rt", "ft"), car.open);
        assertEquals(1, car.track);
        // The temperature is given in °F and stored in °C: (72 − 32) × 5 / 9 = 22.2.
        assertEquals(22.2, car.target, 0.1);
    }

    /** Presence on a locked phone, the car's refusals, and a key the car does not know. */
    @Test
    public void commandRules() throws Exception {
        // With the keyguard locked and near_rssi at -40, a car heard at -50 falls below the
        // threshold, so opening commands are refused while closing and locking still go through.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        ble.edit().putInt("near_rssi", -40).commit();
        String far = "Phone is locked: walk up to the car first (or unlock your phone)";
        assertEquals(far, say("unlock"));
        assertEquals(far, say("door_fl"));
        assertTrue(car.locked && car.open.isEmpty());
        assertEquals("Close driver door done", say("door_fl_close"));
        assertEquals("Lock done", say("lock"));
        // Without near_rssi the car at -50 counts as near, so unlock works even with the phone
        // still locked.
        ble.edit().remove("near_rssi").commit();
        assertEquals("Unlock done", say("unlock"));
        assertFalse(car.locked);

        // Refusals come back as replies and leave the car alone: the open trunk is not reopened, a
        // limit of 30 is rejected and the limit stays 80, and volume needs occupied, which this
        // test leaves unset.
        car.open.add("rt");
        assertEquals("Trunk is already open", say("trunk"));
        assertEquals("That value is out of range", say("charge_limit:30"));
        assertEquals(80, car.chargeLimit);
        assertEquals("Tesla only allows music control with someone in the car", say("vol_up"));

        // Once the car's keys are cleared it rejects the phone, and paired is stored as false; the
        // true default means a missing entry would fail the check too. The next lock then gets a
        // different reply, while door_fl gets the first one again.
        car.keys.clear();
        assertEquals("Pair the Bluetooth key in the app first", say("lock"));
        assertFalse(car.locked);
        assertFalse(ble.getBoolean("paired", true));
        assertEquals("First, pair the Bluetooth key next to your car (in the app)", say("lock"));
        assertEquals("Pair the Bluetooth key in the app first", say("door_fl"));
        assertEquals(Set.of("rt"), car.open);
    }

    @Test
    public void doorsMove() throws Exception {
        // The doors map to "df", "pf", "dr" and "pr"; closing one removes only its entry, and
        // door_all_close empties the set.
        assertEquals("Driver door done", say("door_fl"));
        assertEquals("Passenger door done", say("door_fr"));
        assertEquals("Rear left door done", say("door_rl"));
        assertEquals("Rear right door done", say("door_rr"));
        assertEquals(Set.of("df", "pf", "dr", "pr"), car.open);
        assertEquals("Close rear left door done", say("door_rl_close"));
        assertEquals(Set.of("df", "pf", "pr"), car.open);
        assertEquals("Close all doors done", say("door_all_close"));
        assertTrue(car.open.isEmpty());
    }

    @Test
    public void statusIsOneSentence() throws Exception {
        // The reply lists the fields in a fixed order and rounds the inside temperature: 19.6
        // becomes 20°C.
        car.plugged = car.charging = car.sentry = true;
        car.open.add("rt");
        car.inside = 19.6;
        car.battery = 64;
        car.rangeKm = 310;
        assertEquals("Battery 64%, range 310 km, charging, inside 20°C, locked, open: trunk, sentry on", say("status"));
    }

    /** A sleeping car is not woken; status needs pairing and a live licence. */
    @Test
    public void statusRules() throws Exception {
        // A sleeping car still reports lock and door state but no battery, and asleep stays true,
        // so status does not wake it.
        car.asleep = true;
        car.locked = false;
        car.open.add("df");
        assertEquals("unlocked, open: driver door (couldn't read battery)", say("status"));
        assertTrue(car.asleep);
        // With pairing and then the licence both gone, the licence reply wins, so the licence is
        // checked first.
        BleCommands.setPaired(app, false);
        assertEquals("First, pair the Bluetooth key next to your car", say("status"));
        app.getSharedPreferences("lic", 0).edit().clear().commit();
        assertEquals("License not active — activate in the app", say("status"));
    }

    /** Each fault gets its reply; a connect timeout is always retried once, a dropped write or link not for media, volume, honk and flash. */
    @Test
    public void connectionFaults() throws Exception {
        // With BLUETOOTH_CONNECT denied, lock gets the permission reply; granting it back lets the
        // rest of the test reach the car.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("Allow Bluetooth permission in the app", say("lock"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // gatts is the device shadow's live list, so connections opened by later commands are
        // added to it.
        List<BluetoothGatt> gatts = shadowOf(BleCommands.scanForDevice(adapter, Tble.localName(AppRig.VIN), 0, true, 0))
                .getBluetoothGatts();
        // writeFails makes each characteristic write on that connection return GATT_FAILURE; drops
        // reports a disconnect with status 8 through the connection's own callback.
        Consumer<BluetoothGatt> writeFails = g -> shadowOf(g).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        Consumer<BluetoothGatt> drops = g -> shadowOf(g).getGattCallback()
                .onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED);
        car.locked = false;
        car.occupied = true;
        // The counts show the retry rule: lock after a failed write opens a second connection and
        // succeeds (2), honk adds one and gives up (3), window_vent after a drop adds two (5), and
        // media_next after a drop adds one (6).
        assertEquals("Lock done", faulty("lock", gatts, writeFails, false));
        assertEquals(2, gatts.size());
        assertTrue(car.locked);
        assertEquals(DROPPED, faulty("honk", gatts, writeFails, false));
        assertEquals(3, gatts.size());
        assertEquals("Vent windows done", faulty("window_vent", gatts, drops, false));
        assertEquals(5, gatts.size());
        assertEquals(DROPPED, faulty("media_next", gatts, drops, false));
        assertEquals(6, gatts.size());
        // Neither the honk nor the track change reached the car.
        assertEquals(0, car.honks + car.track);
        // The car does not answer the first connect: 15 s, then one retry.
        assertEquals("Next track done", faulty("media_next", gatts, g -> {}, true));
        // Two connections, so an unanswered connect is retried even for media_next.
        assertEquals(8, gatts.size());

        // A second caller waits for the running session (ble_busy only after 45 s).
        BleCommands.commandLock.acquire();
        long start = System.currentTimeMillis();
        Executors.newSingleThreadScheduledExecutor().schedule((Runnable) BleCommands.commandLock::release, 500, TimeUnit.MILLISECONDS);
        assertEquals("Flash done", say("flash"));
        assertTrue(System.currentTimeMillis() - start >= 500);
        // errorMessage turns an exception whose message is ble_busy into the busy reply.
        assertEquals("Still talking to the car — try again in a moment", BleCommands.errorMessage(new Exception("ble_busy")));

        // A disabled adapter gets its own reply.
        shadowOf(adapter).setEnabled(false);
        assertEquals("Turn on Bluetooth", say("lock"));
    }

    /** No advertisement for the stored VIN: a filtered, then an unfiltered scan (10 s + 8 s). */
    @Test
    public void carNotFound() throws Exception {
        // The simulated car does not advertise this VIN, so both scans miss, and logBuffer records
        // the switch from the filtered to the unfiltered scan.
        ble.edit().putString("vin", "5YJ3E1EA7KF317000").commit();
        assertEquals("Voice control works next to your car — car not found nearby", say("lock"));
        assertTrue(BleCommands.logBuffer.toString().contains("filtered scan miss, try unfiltered"));
    }
}
