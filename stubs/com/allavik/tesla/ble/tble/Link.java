/*
 * Stand-in for the session object of the car's BLE protocol library (package
 * com.allavik.tesla.ble.tble). Each operation writes one framed request through the Transport, as
 * the real library does (2-byte big-endian length + UTF-8 JSON, in pieces of at most mtu - 3
 * bytes); the answer then comes from the simulated Car for the link's VIN, not over the air.
 */
package com.allavik.tesla.ble.tble;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Link {
    private final Car car;
    private final String key;
    private final Transport transport;
    private final int mtu;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean aborted;
    private volatile boolean closed;

    Link(Car car, String key, Transport transport, int mtu) {
        this.car = car;
        this.key = key;
        this.transport = transport;
        this.mtu = mtu;
    }

    /** Bytes from the car's indication characteristic; the simulated car answers directly, so they are only kept. */
    public void feed(byte[] data) {
        synchronized (received) {
            received.write(data, 0, data.length);
        }
    }

    /** Everything fed so far. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** The connection dropped: a pending operation and every later one fail at once. */
    public void abort() {
        aborted = true;
    }

    public void close() throws Exception {
        closed = true;
    }

    public void command(String key) throws Exception {
        send(new JSONObject().put("op", "command").put("key", key));
        synchronized (car) {
            car.command(key);
        }
    }

    /** door: all, front_driver, front_passenger, rear_driver or rear_passenger. */
    public void door(String door, boolean close) throws Exception {
        send(new JSONObject().put("op", "door").put("door", door).put("close", close));
        synchronized (car) {
            car.door(door, close);
        }
    }

    /** The car's state as a JSON object; with sleep set, a sleeping infotainment is not woken. */
    public String status(boolean sleep) throws Exception {
        send(new JSONObject().put("op", "status").put("sleep", sleep));
        synchronized (car) {
            return car.status(sleep);
        }
    }

    /** Adds this link's key to the car's keys. */
    public void pair() throws Exception {
        check();
        write(new JSONObject().put("op", "pair"));
        synchronized (car) {
            car.keys.add(key);
        }
    }

    /** Writes the request; the car refuses a key it has not paired. */
    private void send(JSONObject request) throws Exception {
        check();
        write(request);
        synchronized (car) {
            if (!car.keys.contains(key)) throw new Exception("not paired");
        }
    }

    private void write(JSONObject request) throws Exception {
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[body.length + 2];
        frame[0] = (byte) (body.length >> 8);
        frame[1] = (byte) body.length;
        System.arraycopy(body, 0, frame, 2, body.length);
        int piece = mtu - 3;
        for (int i = 0; i < frame.length; i += piece) {
            transport.write(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + piece)));
            check();
        }
    }

    private void check() throws Exception {
        if (aborted) throw new Exception("aborted");
        if (closed) throw new Exception("closed");
    }
}
