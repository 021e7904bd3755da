/*
 * Writes the car link's chunks to the GATT write characteristic, one at a time: each write waits
 * for BleGattCallback to release the gate from onCharacteristicWrite (or on disconnect), then
 * reports any GATT error recorded meanwhile. Its own errors start with "write_", which the
 * command runner retries.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import com.allavik.tesla.ble.tble.Transport;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class GattTransport implements Transport {
    public final Semaphore gate;
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic[] writeRef;
    public final AtomicReference<String> errRef;

    public GattTransport(Semaphore gate, BluetoothGatt gatt, BluetoothGattCharacteristic[] writeRef, AtomicReference<String> errRef) {
        this.gate = gate;
        this.gatt = gatt;
        this.writeRef = writeRef;
        this.errRef = errRef;
    }

    @Override
    public final void write(byte[] chunk) throws Exception {
        if (errRef.get() != null) throw new Exception(errRef.get());
        BluetoothGattCharacteristic ch = writeRef[0];
        if (ch == null) throw new Exception("write_nochar");
        boolean accepted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            accepted = gatt.writeCharacteristic(ch, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
        } else {
            ch.setValue(chunk);
            accepted = gatt.writeCharacteristic(ch);
        }
        if (!accepted) throw new Exception("write_rejected");
        if (!gate.tryAcquire(10, TimeUnit.SECONDS)) throw new Exception("write_timeout");
        if (errRef.get() != null) throw new Exception(errRef.get());
    }
}
