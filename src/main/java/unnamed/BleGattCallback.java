/*
 * Drives one GATT connection through connection, MTU negotiation, service discovery and
 * notification subscription, and reports progress to a waiting caller through objects the caller
 * passes in and keeps sharing. doneLatch is counted down once subscription finishes or any step
 * fails, and failureReason keeps the first failure text. writeSemaphore is released after every
 * characteristic write and on disconnect, so a blocked writer always wakes. Incoming notification
 * bytes go to the Link held in linkRef. The mtu and characteristicHolder one-element arrays act as
 * out-parameters the caller reads after the latch opens.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;

import com.allavik.tesla.ble.tble.Link;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class BleGattCallback extends BluetoothGattCallback {
    /**
     * Used only to post the two delayed tasks once the link reports connected.
     */
    public final Handler handler;

    public final AtomicBoolean firstStepDone;

    public final AtomicBoolean discoveryStarted;

    public final AtomicReference<String> failureReason;

    public final CountDownLatch doneLatch;

    public final Semaphore writeSemaphore;

    public final AtomicReference<Link> linkRef;

    /**
     * Slot 0 holds the negotiated MTU; it is only written while discovery has not started, so the
     * logged value matches the one discovery began with.
     */
    public final int[] mtu;

    /**
     * Slot 0 receives the write characteristic once discovery finds the expected service.
     */
    public final BluetoothGattCharacteristic[] characteristicHolder;

    public BleGattCallback(Handler handler, AtomicBoolean firstStepDone, AtomicBoolean discoveryStarted, AtomicReference<String> failureReason, CountDownLatch doneLatch, Semaphore writeSemaphore, AtomicReference<Link> linkRef, int[] mtu, BluetoothGattCharacteristic[] characteristicHolder) {
        this.handler = handler;
        this.firstStepDone = firstStepDone;
        this.discoveryStarted = discoveryStarted;
        this.failureReason = failureReason;
        this.doneLatch = doneLatch;
        this.writeSemaphore = writeSemaphore;
        this.linkRef = linkRef;
        this.mtu = mtu;
        this.characteristicHolder = characteristicHolder;
    }

    public final void discoverServices(BluetoothGatt gatt) {
        // getAndSet lets only the first caller start discovery; every later call returns at once.
        if (this.discoveryStarted.getAndSet(true)) {
            return;
        }
        BleCommands.log("discoverServices mtu=" + this.mtu[0]);
        if (!gatt.discoverServices()) {
            // only the first failure reason is kept
            // compareAndSet succeeds only while the slot is empty; if another thread stored a
            // reason first, get() is non-null and the loop ends, keeping that reason.
            do {
                if (this.failureReason.compareAndSet(null, "discover_rejected")) {
                    break;
                }
            } while (this.failureReason.get() == null);
            // No discovery callback will follow a rejected request, so the waiter is released
            // here.
            this.doneLatch.countDown();
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // On API 33 and above the three-argument overload at the end feeds the link, so this one
        // does nothing there and bytes are not fed twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            byte[] value = characteristic.getValue();
            Link link = this.linkRef.get();
            if (link != null && value != null) {
                link.feed(value);
            }
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Status 0 is GATT_SUCCESS; any other status is recorded as a reason built from the
        // "write_" prefix and the status.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            String reason = DigitJoiner.join(status, "write_");
            do {
                if (this.failureReason.compareAndSet(null, reason)) {
                    break;
                }
            } while (this.failureReason.get() == null);
        }
        // Released whether or not the write succeeded, so the next write is never left waiting.
        this.writeSemaphore.release();
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        BleCommands.log("conn state=" + newState + " status=" + status);
        // newState 2 is STATE_CONNECTED; two delayed tasks are posted, at 300 ms with
        // firstStepDone and at 2500 ms with discoveryStarted.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            this.handler.postDelayed(new ConnectTimeoutTask(this, this.firstStepDone, gatt, (byte) 0), 300L);
            this.handler.postDelayed(new ConnectTimeoutTask(this, this.discoveryStarted, gatt, (byte) 1), 2500L);
        } else {
            // Any other state counts as failure: the reason is recorded, then the latch, the
            // semaphore and the link are all released so no waiter stays blocked.
            String reason = DigitJoiner.join(status, "disconnected_");
            do {
                if (this.failureReason.compareAndSet(null, reason)) {
                    break;
                }
            } while (this.failureReason.get() == null);
            this.doneLatch.countDown();
            this.writeSemaphore.release();
            Link link = this.linkRef.get();
            if (link != null) {
                link.abort();
            }
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        BleCommands.log("subscribed status=" + status);
        // The status is only logged; the latch opens even when the subscription write failed.
        this.doneLatch.countDown();
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        BleCommands.log("mtu " + mtu + " status=" + status);
        // The MTU is stored only on success, but discovery is started either way so a failed
        // negotiation does not stall the sequence.
        if (status == BluetoothGatt.GATT_SUCCESS && !this.discoveryStarted.get()) {
            this.mtu[0] = mtu;
        }
        discoverServices(gatt);
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BleCommands.log("services status=" + status + " n=" + gatt.getServices().size());
        BluetoothGattService service = gatt.getService(BleCommands.vcsecServiceUuid);
        // Both the write and the read characteristic must exist; otherwise the connection fails
        // with "no_service".
        if (service != null && service.getCharacteristic(BleCommands.writeCharUuid) != null && service.getCharacteristic(BleCommands.readCharUuid) != null) {
            this.characteristicHolder[0] = service.getCharacteristic(BleCommands.writeCharUuid);
            BluetoothGattCharacteristic readCharacteristic = service.getCharacteristic(BleCommands.readCharUuid);
            gatt.setCharacteristicNotification(readCharacteristic, true);
            BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(BleCommands.cccdUuid);
            // use indications when the characteristic supports them
            byte[] enableValue = (readCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            // Without a CCCD descriptor no onDescriptorWrite will arrive, so the latch is counted
            // down directly.
            if (descriptor == null) {
                this.doneLatch.countDown();
                return;
            }
            // API 33 takes the value as an argument to the descriptor write; older levels need the
            // value set on the descriptor first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                DescriptorWriter.write(gatt, descriptor, enableValue);
                return;
            } else {
                descriptor.setValue(enableValue);
                gatt.writeDescriptor(descriptor);
                return;
            }
        }
        // Unlike the other paths this overwrites any earlier reason instead of keeping the first
        // one.
        this.failureReason.set("no_service");
        this.doneLatch.countDown();
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        Link link = this.linkRef.get();
        if (link != null && value != null) {
            link.feed(value);
        }
    }
}
