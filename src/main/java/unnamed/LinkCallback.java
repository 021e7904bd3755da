/*
 * One operation run on a connected car link inside a BLE session.
 */
package unnamed;

import com.allavik.tesla.ble.tble.Link;

public interface LinkCallback {
    void run(Link link) throws Exception;
}
