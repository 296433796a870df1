package com.bradaria.fcapp.host;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the FCD sensor, a device that is not rebuilt here. It speaks the single-letter
 * protocol that Bluetooth.java and CalibrationView write and read: "M" on connecting, "Q" starts a
 * run, "I" stops it, "V" asks for "v" + firmware + type letter, "B" for "b" + volts, "z" for the
 * buzzer letter, and "U", "Z", "F" set the buzzer. While a run is on, each bucket tip sends "d",
 * the tip counter (from 0 at the run's first tip) as two hex digits, a separator and the time since
 * "Q" as four hex digits in 1/300 s. Whoever runs it calls tip() for each tip and sets the settings
 * below; the radio (Radio) puts it in range and links it to the phone through SensorSocket.
 */
public class FcdSensor {

    public volatile String firmware = "1.4";
    /** T, B, D or C: the kind of device, sent after the firmware. */
    public volatile char type = 'T';
    public volatile String volts = "3.7";
    /** U, Z or F. */
    public volatile char buzzer = 'U';

    private final List<String> heard = new ArrayList<>();
    private SensorSocket link;
    private boolean measuring;
    private int tips;
    private long startedAt;

    /** Every letter the phone has sent, in order. */
    public synchronized List<String> heard() {
        return new ArrayList<>(heard);
    }

    /** The phone connects: the link's socket becomes the sensor's. */
    synchronized void linked(SensorSocket socket) {
        link = socket;
    }

    synchronized void receive(String letters) {
        for (char letter : letters.toCharArray()) {
            heard.add(String.valueOf(letter));
            switch (letter) {
                case 'Q':
                    measuring = true;
                    tips = 0;
                    startedAt = System.nanoTime();
                    break;
                case 'I':
                    measuring = false;
                    break;
                case 'V':
                    send("v" + firmware + type);
                    break;
                case 'B':
                    send("b" + volts);
                    break;
                case 'z':
                    send(String.valueOf(buzzer));
                    break;
                case 'U':
                case 'Z':
                case 'F':
                    buzzer = letter;
                    break;
                default:
                    break;
            }
        }
    }

    /** The bucket tips once; only a run in progress reports it. */
    public synchronized void tip() {
        if (!measuring) return;
        long ticks = (System.nanoTime() - startedAt) * 300 / 1_000_000_000L;
        send(String.format("d%02X,%04X", tips++ & 0xFF, ticks & 0xFFFF));
    }

    /** The radio link drops, as when the sensor goes out of range or loses power. */
    public synchronized void dropLink() {
        if (link != null) link.drop();
        link = null;
        measuring = false;
    }

    private void send(String message) {
        if (link != null) link.deliver(message);
    }
}
