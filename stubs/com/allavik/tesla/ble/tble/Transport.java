/*
 * Stand-in for the transport interface of the car's BLE protocol library (package
 * com.allavik.tesla.ble.tble): the app hands the library one, and the library writes every piece
 * of a framed request through it, each at most mtu - 3 bytes.
 */
package com.allavik.tesla.ble.tble;

public interface Transport {
    void write(byte[] chunk) throws Exception;
}
