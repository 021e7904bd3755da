/*
 * Part of the stand-in for the car's BLE protocol library (package com.allavik.tesla.ble.tble):
 * the car itself cannot be had here, so each VIN has one simulated car that the stand-in Links
 * act on. Tests and the launcher read and set its public state (under its lock while a link may
 * be running). Area codes as in status replies: df, pf, dr, pr (doors), ft (frunk), rt (trunk).
 */
package com.allavik.tesla.ble.tble;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Car {
    private static final Map<String, Car> CARS = new HashMap<>();
    private static final List<String> AREAS = Arrays.asList("df", "pf", "dr", "pr", "ft", "rt");
    private static final List<String> DOORS = Arrays.asList("front_driver", "front_passenger", "rear_driver", "rear_passenger");
    /** Commands the always-awake body controller carries out without waking the infotainment. */
    private static final List<String> BODY = Arrays.asList("lock", "unlock", "trunk", "trunk_close", "frunk", "remote_start");

    public final String vin;
    /** Keys the car accepts (the text Tble.newKey gives). */
    public final Set<String> keys = new HashSet<>();
    /** Open areas: df, pf, dr, pr, ft, rt. */
    public final Set<String> open = new HashSet<>();
    public boolean locked = true;
    public boolean windowsOpen;
    public boolean climate;
    /** Cabin temperature and climate target, °C. */
    public double inside = 20;
    public double target = 21;
    /** Climate keeper: off, on, dog or camp. */
    public String keeper = "off";
    public boolean defrost;
    public boolean bio;
    public boolean cop;
    public boolean seatFl;
    public boolean seatFr;
    public boolean seatRear;
    public boolean seatCoolFl;
    public boolean seatCoolFr;
    public boolean wheel;
    public boolean sentry;
    /** Keyless driving enabled by remote_start. */
    public boolean driveEnabled;
    public boolean portOpen;
    public boolean plugged;
    public boolean charging;
    public int chargeLimit = 80;
    public int chargeAmps = 32;
    public int maxAmps = 48;
    public int battery = 80;
    public int rangeKm = 400;
    /** Infotainment asleep: a status read that may not wake it has no battery or range. */
    public boolean asleep;
    /** Someone in the car: media and volume commands need it. */
    public boolean occupied;
    public boolean playing;
    public int track;
    public int volume = 5;
    public int honks;
    public int flashes;

    private Car(String vin) {
        this.vin = vin;
    }

    public static synchronized Car of(String vin) {
        return CARS.computeIfAbsent(vin, Car::new);
    }

    /** Forgets every simulated car. */
    public static synchronized void reset() {
        CARS.clear();
    }

    void command(String key) throws Exception {
        if (!BODY.contains(key)) asleep = false;
        if (key.startsWith("temp_set:")) {
            // 40 and above is Fahrenheit, as the app reads it.
            double t = number(key.substring(9));
            double c = t >= 40 ? (t - 32) * 5 / 9 : t;
            if (!(c >= 15 && c <= 28)) throw new Exception("out of range");
            target = c;
            return;
        }
        if (key.startsWith("charge_limit:")) {
            double v = number(key.substring(13));
            if (!(v >= 50 && v <= 100)) throw new Exception("out of range");
            chargeLimit = (int) v;
            return;
        }
        if (key.startsWith("charge_amps:")) {
            double v = number(key.substring(12));
            if (!(v >= 1 && v <= maxAmps)) throw new Exception("out of range");
            chargeAmps = (int) v;
            return;
        }
        if ((key.startsWith("media_") || key.startsWith("vol_")) && !occupied) throw new Exception("user not present");
        switch (key) {
            case "trunk": opens("rt"); break;
            case "trunk_close": open.remove("rt"); break;
            case "frunk": opens("ft"); break;
            case "unlock": locked = false; break;
            case "lock": locked = true; break;
            case "climate_on": climate = true; break;
            case "climate_off": climate = false; keeper = "off"; defrost = false; break;
            case "flash": flashes++; break;
            case "honk": honks++; break;
            case "port_open": portOpen = true; break;
            case "port_close": portOpen = false; break;
            case "remote_start": driveEnabled = true; break;
            case "window_vent": windowsOpen = true; break;
            case "window_close": windowsOpen = false; break;
            case "charge_start":
                if (!plugged) throw new Exception("not plugged in");
                charging = true;
                break;
            case "charge_stop": charging = false; break;
            case "charge_max": chargeLimit = 100; break;
            case "charge_std": chargeLimit = 90; break;
            case "media_next": track++; break;
            case "media_prev": track = Math.max(0, track - 1); break;
            case "media_toggle": playing = !playing; break;
            case "vol_up": volume = Math.min(11, volume + 1); break;
            case "vol_down": volume = Math.max(0, volume - 1); break;
            case "keep_dog": keeper = "dog"; climate = true; break;
            case "keep_camp": keeper = "camp"; climate = true; break;
            case "keep_on": keeper = "on"; climate = true; break;
            case "keep_off": keeper = "off"; break;
            case "bio_on": bio = true; climate = true; break;
            case "bio_off": bio = false; break;
            case "seat_fl_on": seatFl = true; break;
            case "seat_fl_off": seatFl = false; break;
            case "seat_fr_on": seatFr = true; break;
            case "seat_fr_off": seatFr = false; break;
            case "seat_rear_on": seatRear = true; break;
            case "seat_rear_off": seatRear = false; break;
            case "wheel_on": wheel = true; break;
            case "wheel_off": wheel = false; break;
            case "defrost_on": defrost = true; climate = true; break;
            case "defrost_off": defrost = false; break;
            case "sentry_on": sentry = true; break;
            case "sentry_off": sentry = false; break;
            case "cop_on": cop = true; break;
            case "cop_off": cop = false; break;
            case "seat_cool_fl_on": seatCoolFl = true; break;
            case "seat_cool_fl_off": seatCoolFl = false; break;
            case "seat_cool_fr_on": seatCoolFr = true; break;
            case "seat_cool_fr_off": seatCoolFr = false; break;
            default: throw new Exception("unsupported command " + key);
        }
    }

    void door(String door, boolean close) throws Exception {
        List<String> doors = "all".equals(door) ? DOORS : Arrays.asList(door);
        for (String d : doors) {
            int i = DOORS.indexOf(d);
            if (i < 0) throw new Exception("unsupported door " + d);
            if (close) open.remove(AREAS.get(i));
            else open.add(AREAS.get(i));
        }
    }

    String status(boolean sleep) throws Exception {
        if (!sleep) asleep = false;
        JSONObject s = new JSONObject();
        if (asleep) {
            s.put("partial", true);
        } else {
            s.put("battery", battery).put("range_km", rangeKm)
                    .put("charging", charging ? "Charging" : plugged ? "Stopped" : "Disconnected")
                    .put("inside", inside).put("sentry", sentry);
        }
        JSONArray a = new JSONArray();
        for (String area : AREAS) {
            if (open.contains(area)) a.put(area);
        }
        return s.put("locked", locked).put("open", a).toString();
    }

    private void opens(String area) throws Exception {
        if (open.contains(area)) throw new Exception("already_open");
        open.add(area);
    }

    private static double number(String s) throws Exception {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Exception("out of range");
        }
    }
}
