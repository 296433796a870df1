package com.bradaria.fcapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the phone's Bluetooth radio, the host's part (no radio is rebuilt), joined to every
 * run here as the shadow of BluetoothAdapter in robolectric.properties. Robolectric's own shadow
 * never ends a discovery; this one ends it as a radio does, after reporting each device in range
 * through ACTION_FOUND. Whoever runs the host sets the devices in range, their names and which are
 * paired; by default the one FCD sensor is in range and paired.
 */
@Implements(BluetoothAdapter.class)
public class Radio extends ShadowBluetoothAdapter {

    public static final String SENSOR_ADDRESS = "00:11:22:AA:BB:CC";
    public static final String SENSOR_NAME = "FCD Sensor";

    private static final Map<String, String> inRange = new LinkedHashMap<>();
    private static final Map<String, String> paired = new LinkedHashMap<>();
    private static FcdSensor sensor;
    private static Application host;
    private volatile boolean discovering;

    /** Each start of the host (each test) finds the radio as it comes: only the sensor in range. */
    private static void asThisHostFindsIt() {
        if (host == RuntimeEnvironment.getApplication()) return;
        host = RuntimeEnvironment.getApplication();
        inRange.clear();
        paired.clear();
        sensor = new FcdSensor();
        inRange.put(SENSOR_ADDRESS, SENSOR_NAME);
        paired.put(SENSOR_ADDRESS, SENSOR_NAME);
    }

    /** The FCD sensor, in range at SENSOR_ADDRESS. */
    public static synchronized FcdSensor sensor() {
        asThisHostFindsIt();
        return sensor;
    }

    public static synchronized void bringInRange(String address, String name, boolean isPaired) {
        asThisHostFindsIt();
        inRange.put(address, name);
        if (isPaired) paired.put(address, name);
    }

    static synchronized FcdSensor sensorAt(String address) {
        asThisHostFindsIt();
        return address.equals(SENSOR_ADDRESS) && inRange.containsKey(address) ? sensor : null;
    }

    private static synchronized Map<String, String> devices(boolean pairedOnly) {
        asThisHostFindsIt();
        return new LinkedHashMap<>(pairedOnly ? paired : inRange);
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Implementation
    protected boolean startDiscovery() {
        discovering = true;
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (Map.Entry<String, String> found : devices(false).entrySet()) {
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device(found.getKey(), found.getValue())));
        }
        discovering = false;
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }

    @Implementation
    protected boolean cancelDiscovery() {
        discovering = false;
        return true;
    }

    @Implementation
    protected boolean isDiscovering() {
        return discovering;
    }

    @Implementation
    protected Set<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (Map.Entry<String, String> device : devices(true).entrySet()) {
            bonded.add(device(device.getKey(), device.getValue()));
        }
        return bonded;
    }

    /** Broadcasts are delivered on the main thread, as the system delivers them. */
    private static void broadcast(Intent intent) {
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
    }
}
