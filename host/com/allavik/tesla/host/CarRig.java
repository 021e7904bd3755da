/*
 * The device's part for the car over Bluetooth, on Robolectric's shadows: it grants the Bluetooth
 * permissions, turns the adapter on and makes the simulated car (stubs/ tble Car) advertise under
 * Tble.localName(vin) with the car's GATT service (write characteristic, indicate characteristic
 * with its CCCD). A connect to it is answered as connected, for that connection alone, on the main
 * looper, which whoever drives the looper (the launcher or a test) then runs.
 */
package com.allavik.tesla.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.allavik.tesla.ble.tble.Car;
import com.allavik.tesla.ble.tble.Tble;

import java.nio.charset.StandardCharsets;

import unnamed.BleCommands;

public final class CarRig {

    private CarRig() {}

    /** Makes the car with this VIN advertise at the given signal strength, and returns it. */
    public static Car advertise(Application app, String vin, int rssi) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A0:B1:C2:D3:E4:F5");
        byte[] name = Tble.localName(vin).getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0));
        Handler main = new Handler(Looper.getMainLooper());
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(carService());
            main.post(() -> shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED));
        });
        return Car.of(vin);
    }

    private static BluetoothGattService carService() {
        BluetoothGattService service = new BluetoothGattService(BleCommands.vcsecServiceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleCommands.writeCharUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic indicate = new BluetoothGattCharacteristic(BleCommands.readCharUuid,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        indicate.addDescriptor(new BluetoothGattDescriptor(BleCommands.cccdUuid,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(indicate);
        return service;
    }
}
