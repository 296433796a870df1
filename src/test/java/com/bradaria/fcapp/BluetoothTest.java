/*
 * Drives the calibration screen against the fake paired sensor from Radio. Each test walks from
 * the main screen to a new calibration for the site "Pond" and picks a device in the device
 * dialog. It then checks the screen's labels, buttons and saved file, along with the command
 * letters the sensor recorded in heard(). newCalibration sets the calibration field that every
 * other helper reads, so it must run first. Tips and link loss are injected through the sensor,
 * and the tests wait on the UI to reflect them rather than asserting at once.
 */
package com.bradaria.fcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.bradaria.fcapp.host.FcdSensor;
import com.bradaria.fcapp.host.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * JUnit builds a new test instance per test method, so each test fetches its own sensor here.
     * Its settings can then be changed before the screen opens, and its recorded commands checked
     * afterwards.
     */
    private final FcdSensor sensor = Radio.sensor();
    /**
     * Only newCalibration assigns this; text, click and tests read it and fail on null if it has
     * not run.
     */
    private CalibrationView calibration;

    /** A new calibration for the site "Pond", walked to from the main screen. */
    private void newCalibration() {
        // Adds the site with serial SN-3 and model spinner index 0, then opens its calibration
        // list. The action_addSite menu id is reused on that list to start a new calibration.
        SiteFileListView files = Walk.calibrations(Walk.addSite("Pond", "SN-3", 0)).get();
        shadowOf(files).clickMenuItem(R.id.action_addSite);
        calibration = Walk.next(files, CalibrationView.class).get();
    }

    /** Picks a device in the device dialog and waits until the sensor's name shows. */
    private void connect(int row) throws Exception {
        Walk.idle();
        Walk.tap((ListView) Walk.dialog().findViewById(R.id.lv), row);
        // Connecting completes after the tap rather than during it, so the test waits for the
        // device label to show the sensor name instead of asserting straight away.
        Walk.until(() -> text(R.id.btDevice).equals(Radio.SENSOR_NAME));
    }

    private String text(int view) {
        return ((TextView) calibration.findViewById(view)).getText().toString();
    }

    private void click(int button) {
        calibration.findViewById(button).performClick();
        Walk.idle();
    }

    /**
     * Presses start, then feeds tips one at a time, waiting after each until the tip label reads
     * the running count (1, 2, ...), and finally presses stop.
     */
    private void run(int tips) throws Exception {
        click(R.id.btn_start);
        for (int i = 1; i <= tips; i++) {
            sensor.tip();
            String count = String.valueOf(i);
            // count is a new local on each pass because the lambda can only capture an effectively
            // final value.
            Walk.until(() -> text(R.id.lbl_measuredTips).equals(count));
        }
        click(R.id.btn_stop);
    }

    private ListView tests() {
        return calibration.findViewById(R.id.list_tests);
    }

    @Test
    public void measuresWithThePairedSensor() throws Exception {
        newCalibration();
        connect(0);
        // Connecting on its own sends exactly one command, "M".
        assertEquals(Collections.singletonList("M"), sensor.heard());
        assertTrue(calibration.findViewById(R.id.btn_start).isEnabled());

        run(2);
        // One start/stop cycle adds "Q" then "I"; the two tips add no commands of their own.
        assertEquals(Arrays.asList("M", "Q", "I"), sensor.heard());
        assertEquals(Collections.singletonList("T1: 2"), Walk.rows(tests()));
        // The tip label is back to "0" once stop is pressed.
        assertEquals("0", text(R.id.lbl_measuredTips));
        // run(0) leaves the list as it was, so a stop with no tips stores no row; the following
        // run(3) becomes T2.
        run(0);
        run(3);
        assertEquals(Arrays.asList("T1: 2", "T2: 3"), Walk.rows(tests()));

        // Deleting the first row renumbers what is left: "T2: 3" becomes "T1: 3".
        Walk.tap(tests(), 0);
        click(R.id.delete);
        assertEquals(calibration.getString(R.string.delete_test_message), Walk.message());
        Walk.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("T1: 3"), Walk.rows(tests()));

        // Disconnecting disables start and puts the no-device text back in the device label.
        click(R.id.disconnect);
        assertFalse(calibration.findViewById(R.id.btn_start).isEnabled());
        assertEquals(calibration.getString(R.string.noDevice), text(R.id.btDevice));

        click(R.id.btn_save);
        // The file is named after the action bar title and sits in the site's folder.
        File saved = new File(calibration.getExternalFilesDir(""), "FCD_App/Sites/Pond/" + calibration.getSupportActionBar().getTitle() + ".csv");
        // The header line ends with the volume 653 and CRLF, and is followed by the single
        // surviving test row.
        assertTrue(new String(Files.readAllBytes(saved.toPath())).endsWith(",653\r\nT1: 3"));
    }

    @Test
    public void unpairedDevicesAreNotConnectedAndCanBeHidden() {
        // An unpaired device is put in range before the screen opens, so it is listed as row 1,
        // after the paired sensor.
        Radio.bringInRange("00:11:22:33:44:55", "Other", false);
        newCalibration();
        Dialog dialog = Walk.dialog();
        ListView devices = dialog.findViewById(R.id.lv);
        assertEquals("Other\r\n00:11:22:33:44:55", Walk.rows(devices).get(1));

        // Tapping the unpaired device shows the not-paired message, keeps start disabled and sends
        // no command.
        Walk.tap(devices, 1);
        assertEquals(calibration.getString(R.string.notPaired), Walk.message());
        assertFalse(calibration.findViewById(R.id.btn_start).isEnabled());
        assertEquals(Collections.emptyList(), sensor.heard());

        ((Switch) dialog.findViewById(R.id.pairedSwitch)).setChecked(true);
        // With the paired-only switch on, only the paired sensor is left; its row is the name with
        // a "(Paired) " suffix, then CRLF, then the address.
        assertEquals(Collections.singletonList("FCD Sensor (Paired) \r\n" + Radio.SENSOR_ADDRESS), Walk.rows(devices));
    }

    @Test
    public void aDroppedLinkReconnectsToTheSameSensor() throws Exception {
        newCalibration();
        connect(0);
        sensor.dropLink();
        Thread.sleep(300);
        // After 300 ms of real time, the main looper queue must hold fewer than five messages, so
        // the reconnect wait does not keep posting to it.
        assertTrue(((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).internalGetSize() < 5);

        // While the ProgressDialog shows, the device label reads no-device; once it closes, the
        // sensor name is back.
        Walk.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog reconnecting = ShadowDialog.getLatestDialog();
        assertTrue(reconnecting.isShowing());
        assertEquals(calibration.getString(R.string.noDevice), text(R.id.btDevice));
        Walk.until(() -> !reconnecting.isShowing());
        assertEquals(Radio.SENSOR_NAME, text(R.id.btDevice));
        // Reconnecting sends a second "M", the same command as the first connect.
        assertEquals(Arrays.asList("M", "M"), sensor.heard());
    }

    @Test
    public void settingsShowTheSensorAndSetItsBuzzer() throws Exception {
        // The sensor's values are set before the screen opens, so they are what the settings
        // dialog shows after connecting.
        sensor.firmware = "2.3";
        sensor.type = 'B';
        sensor.volts = "3.9";
        sensor.buzzer = 'F';
        newCalibration();
        // Closing the device dialog with its negative button leaves the screen unconnected, so
        // settings shows the no-connection message instead.
        Walk.press(AlertDialog.BUTTON_NEGATIVE);
        shadowOf(calibration).clickMenuItem(R.id.action_settings);
        assertEquals(calibration.getString(R.string.noConnectionMessage), Walk.message());
        Walk.press(AlertDialog.BUTTON_POSITIVE);

        // Refresh opens the device dialog again, so connect can pick row 0.
        shadowOf(calibration).clickMenuItem(R.id.action_refresh);
        connect(0);
        shadowOf(calibration).clickMenuItem(R.id.action_settings);
        Dialog settings = Walk.dialog();
        Button full = settings.findViewById(R.id.buzzer_full);
        // The buzzer buttons are restyled only after the sensor's replies arrive. The test waits
        // until "full" has the border, which matches buzzer 'F'.
        Walk.until(() -> shadowOf(full.getBackground()).getCreatedFromResId() == R.drawable.button_border);
        assertEquals("v2.3", ((TextView) settings.findViewById(R.id.versionNum)).getText().toString());
        assertEquals(calibration.getString(R.string.versionDevice_CMCbt),
                ((TextView) settings.findViewById(R.id.lbl_versionDeviceName)).getText().toString());
        assertEquals("3.9V", ((TextView) settings.findViewById(R.id.battVoltage)).getText().toString());
        // Opening settings adds "V", "B" and "z" after the connect's "M".
        assertEquals(Arrays.asList("M", "V", "B", "z"), sensor.heard());

        // Pressing off sets the sensor's buzzer to 'Z' and moves the border from the full button
        // to the off button.
        settings.findViewById(R.id.buzzer_off).performClick();
        assertEquals('Z', sensor.buzzer);
        assertEquals(R.drawable.button_border, shadowOf(settings.findViewById(R.id.buzzer_off).getBackground()).getCreatedFromResId());
        assertFalse(shadowOf(full.getBackground()).getCreatedFromResId() == R.drawable.button_border);
    }
}
