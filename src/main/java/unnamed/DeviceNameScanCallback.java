/*
 * Scan callback that looks for the car's advertised name. A match records the signal strength in
 * BleCommands.lastRssi, keeps the first device and releases the waiting scan; with a dwell time the
 * scan goes on and each later match refreshes the signal strength.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class DeviceNameScanCallback extends ScanCallback {
    public final String name;
    public final AtomicReference<BluetoothDevice> found;
    public final long dwellMs;
    public final CountDownLatch latch;

    public DeviceNameScanCallback(String name, AtomicReference<BluetoothDevice> found, long dwellMs, CountDownLatch latch) {
        this.name = name;
        this.found = found;
        this.dwellMs = dwellMs;
        this.latch = latch;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        String advertised = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
        if (advertised == null) {
            try {
                advertised = result.getDevice().getName();
            } catch (SecurityException ignored) {
            }
        }
        if (!name.equals(advertised)) return;
        BleCommands.lastRssi = result.getRssi();
        found.compareAndSet(null, result.getDevice());
        latch.countDown();
    }

    @Override
    public final void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult r : results) onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
    }

    @Override
    public final void onScanFailed(int errorCode) {
        BleCommands.log("scan failed " + errorCode);
        latch.countDown();
    }
}
