/*
 * The API 33 form of a GATT descriptor write.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public final class DescriptorWriter {

    private DescriptorWriter() {}

    public static int write(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value) {
        return gatt.writeDescriptor(descriptor, value);
    }
}
