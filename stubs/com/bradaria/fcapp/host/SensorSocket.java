package com.bradaria.fcapp.host;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the RFCOMM link to the FCD sensor (part of the FCD sensor's stand-in), joined as the
 * shadow of BluetoothSocket in robolectric.properties. RadioDevice makes a fresh one for each
 * connect attempt, as a device does. What the phone writes goes to the sensor; each of the sensor's
 * messages comes back whole in one read. A dropped or closed link fails the phone's reads and
 * writes with IOException, as a lost Bluetooth link does.
 */
@Implements(BluetoothSocket.class)
public class SensorSocket extends ShadowBluetoothSocket {

    private static final byte[] LOST = new byte[0];

    private final BlockingQueue<byte[]> toPhone = new LinkedBlockingQueue<>();
    private volatile FcdSensor sensor;
    private volatile boolean linked;
    private volatile boolean closed;
    private byte[] unread = new byte[0];

    /** The sensor that answers at the device's address, or null when none does. */
    void answeredBy(FcdSensor sensor) {
        this.sensor = sensor;
    }

    void deliver(String message) {
        toPhone.offer(message.getBytes());
    }

    void drop() {
        linked = false;
        toPhone.offer(LOST);
    }

    @Implementation
    protected void connect() throws IOException {
        if (closed || sensor == null) throw new IOException("read failed, socket might closed or timeout");
        linked = true;
        sensor.linked(this);
    }

    @Implementation
    protected boolean isConnected() {
        return linked && !closed;
    }

    @Implementation
    protected void close() {
        closed = true;
        drop();
    }

    @Implementation
    protected InputStream getInputStream() {
        return fromSensor;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return toSensor;
    }

    private final InputStream fromSensor = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            if (unread.length == 0) {
                try {
                    unread = toPhone.take();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
            if (unread == LOST) {
                toPhone.offer(LOST);
                unread = new byte[0];
                throw new IOException("bt socket closed, read return: -1");
            }
            int count = Math.min(length, unread.length);
            System.arraycopy(unread, 0, buffer, offset, count);
            unread = Arrays.copyOfRange(unread, count, unread.length);
            return count;
        }
    };

    private final OutputStream toSensor = new OutputStream() {
        @Override
        public void write(int letter) throws IOException {
            write(new byte[] {(byte) letter}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            if (!isConnected()) throw new IOException("Broken pipe");
            sensor.receive(new String(bytes, offset, length));
        }
    };
}
