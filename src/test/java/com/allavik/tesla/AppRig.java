package com.allavik.tesla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.allavik.tesla.ble.tble.Car;
import com.allavik.tesla.ble.tble.Tble;
import com.allavik.tesla.host.CarRig;

import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.robolectric.RuntimeEnvironment;

/** Shared test setup: what a licensed, paired user has, and a way to run blocking app code. */
public final class AppRig {
    public static final String VIN = "5YJS0000000000000";

    private AppRig() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A live licence, as an accepting licence server would have stored it. */
    public static void license() {
        long now = System.currentTimeMillis() / 1000;
        app().getSharedPreferences("lic", 0).edit().putString("code", "ABCD-EFGH-JKLM")
                .putLong("expiry", now + 86400).putLong("lastOk", now).putString("plan", "monthly").commit();
    }

    /** Installs the test signing certificate, whose fingerprint LicenseUtils holds. */
    public static void sign() throws Exception {
        try (InputStream in = AppRig.class.getResourceAsStream("/signing.der")) {
            PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
            info.signingInfo = new SigningInfo();
            shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(in.readAllBytes())});
        }
    }

    /** The car advertising nearby, its VIN stored and this phone's key paired with it. */
    public static Car pairedCar() throws Exception {
        Car car = CarRig.advertise(app(), VIN, -50);
        String key = Tble.newKey();
        car.keys.add(key);
        app().getSharedPreferences("ble", 0).edit().putString("vin", VIN).putString("key", key)
                .putBoolean("paired", true).commit();
        return car;
    }

    /** Runs work on another thread while this (main) thread drives the main looper, as Android would. */
    public static <T> T offMain(Callable<T> work) throws Exception {
        Future<T> f = Executors.newSingleThreadExecutor().submit(work);
        long end = System.currentTimeMillis() + 60000;
        while (!f.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        return f.get();
    }
}
