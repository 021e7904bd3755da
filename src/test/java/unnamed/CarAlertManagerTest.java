/*
 * Pins CarAlertManager's colour conversions. lstarToArgb maps L* 0.5, 50 and 99.5 to black,
 * 0xFF777777 and white. argbToLuminance maps channel values 10, 128 and 255 to about 0.30, 21.59
 * and 100.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CarAlertManagerTest {

    @Test
    public void lightnessAndLuminanceConvert() {
        assertEquals(0xFF000000, CarAlertManager.lstarToArgb(0.5f));
        assertEquals(0xFF777777, CarAlertManager.lstarToArgb(50f));
        assertEquals(0xFFFFFFFF, CarAlertManager.lstarToArgb(99.5f));
        assertEquals(0.3035f, CarAlertManager.argbToLuminance(10), 1e-3f);
        assertEquals(21.586f, CarAlertManager.argbToLuminance(128), 1e-2f);
        assertEquals(100f, CarAlertManager.argbToLuminance(255), 1e-3f);
    }
}
