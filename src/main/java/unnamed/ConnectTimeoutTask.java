/*
 * The two delayed steps after a GATT connection: kind 0 (300 ms) asks for a larger MTU once, and
 * starts discovery itself if the request is refused; kind 1 (2.5 s) starts discovery when no MTU
 * answer has started it yet.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ConnectTimeoutTask implements Runnable {
    public final BleGattCallback callback;
    public final AtomicBoolean flag;
    public final BluetoothGatt gatt;
    public final byte kind;

    public ConnectTimeoutTask(BleGattCallback callback, AtomicBoolean flag, BluetoothGatt gatt, byte kind) {
        this.callback = callback;
        this.flag = flag;
        this.gatt = gatt;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                if (flag.getAndSet(true)) return;
                BleCommands.log("requestMtu");
                if (!gatt.requestMtu(517)) callback.discoverServices(gatt);
                return;
            default:
                if (!flag.get()) {
                    BleCommands.log("mtu timeout");
                    callback.discoverServices(gatt);
                }
                return;
        }
    }
}
