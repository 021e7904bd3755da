/*
 * Stand-in for the entry class of the car's BLE protocol library (package
 * com.allavik.tesla.ble.tble), which cannot be had here: keys, the car's advertised name, links
 * and the list of command keys a link can carry out. The links it makes talk to a simulated Car.
 */
package com.allavik.tesla.ble.tble;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

public final class Tble {
    /** Plain command keys a Link carries out; temp_set:, charge_limit: and charge_amps: take a value. */
    static final Set<String> KEYS = new HashSet<>(Arrays.asList(
            "trunk", "trunk_close", "frunk", "unlock", "lock", "climate_on", "climate_off", "flash", "honk",
            "port_open", "port_close", "remote_start", "window_vent", "window_close", "charge_start",
            "charge_stop", "charge_max", "charge_std", "media_next", "media_prev", "media_toggle", "vol_up",
            "vol_down", "keep_dog", "keep_camp", "keep_on", "keep_off", "bio_on", "bio_off", "seat_fl_on",
            "seat_fl_off", "seat_fr_on", "seat_fr_off", "seat_rear_on", "seat_rear_off", "wheel_on", "wheel_off",
            "defrost_on", "defrost_off", "sentry_on", "sentry_off", "cop_on", "cop_off", "seat_cool_fl_on",
            "seat_cool_fl_off", "seat_cool_fr_on", "seat_cool_fr_off"));

    private Tble() {
    }

    /** A new private key: Base64 of an EC P-256 key in PKCS#8 form. */
    public static String newKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return Base64.getEncoder().encodeToString(g.generateKeyPair().getPrivate().getEncoded());
    }

    /** The car's advertised name: "S" + hex of the first 8 bytes of SHA-1(vin) + "C". */
    public static String localName(String vin) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-1").digest(vin.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder("S");
        for (int i = 0; i < 8; i++) sb.append(String.format("%02x", h[i] & 0xff));
        return sb.append('C').toString();
    }

    /** Opens a link to the car with this VIN; a key that is not an EC PKCS#8 key is refused. */
    public static Link newLink(String vin, String key, Transport t, int mtu) throws Exception {
        KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
        return new Link(Car.of(vin), key, t, mtu);
    }

    public static boolean supported(String cmdKey) {
        return KEYS.contains(cmdKey) || cmdKey.startsWith("temp_set:")
                || cmdKey.startsWith("charge_limit:") || cmdKey.startsWith("charge_amps:");
    }
}
