package com.bradaria.fcapp.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Stand-in for a remote Bluetooth device as the radio sees it (part of the radio's stand-in),
 * joined as the shadow of BluetoothDevice in robolectric.properties. Robolectric's own shadow hands
 * out one shared socket that cannot connect again once closed; here each connect attempt gets a
 * fresh socket, answered by the FCD sensor when the sensor is in range at this address.
 */
@Implements(BluetoothDevice.class)
public class RadioDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((SensorSocket) Shadow.extract(socket)).answeredBy(Radio.sensorAt(device.getAddress()));
        return socket;
    }
}
