/*
 * Covers the calibration screen reached from a site's calibration list. One test fills a new
 * calibration from the site's details file, its model and the stored volume. Another raises the
 * alerts shown when any of those is missing. A third reads a saved calibration file back in a
 * locked state that edit unlocks. openSite sets the files controller and the site folder that
 * newCalibration and the tests share, so it runs first in each test. The CSV files are read and
 * written directly on disk to check the exact formats the screen writes and parses.
 */
package com.bradaria.fcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CalibrationViewTest {

    /**
     * A controller rather than the activity, so a test can pause and resume the list screen.
     */
    private ActivityController<SiteFileListView> files;
    private File site;

    /** Adds the site "Lake" with model TB3_0-2mm and serial SN-5, and opens its calibrations list. */
    private void openSite() {
        // Spinner index 1 selects TB3_0-2mm, the model checked further down.
        SitesView sites = Walk.addSite("Lake", "SN-5", 1);
        site = new File(sites.getExternalFilesDir(""), "FCD_App/Sites/Lake");
        files = Walk.calibrations(sites);
    }

    private CalibrationView newCalibration() {
        shadowOf(files.get()).clickMenuItem(R.id.action_addSite);
        return Walk.next(files.get(), CalibrationView.class).get();
    }

    private static String text(CalibrationView calibration, int view) {
        return ((TextView) calibration.findViewById(view)).getText().toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void newCalibrationShowsTheSiteAndIsWrittenOnFinish() throws Exception {
        openSite();
        // The time is captured just before the screen opens, so the date, time and title checks
        // hold as long as the minute does not change in between.
        Calendar now = Calendar.getInstance();
        CalibrationView calibration = newCalibration();

        assertEquals(DateFormat.getDateFormat(calibration).format(now.getTime()), text(calibration, R.id.lbl_date));
        assertEquals(String.format("%tH:%<tM", now), text(calibration, R.id.lbl_time));
        // The title is the site name, then yyyyMMdd, then HHmm, joined by underscores; the same
        // name is used for the saved file.
        String name = String.format("Lake_%tY%<tm%<td_%<tH%<tM", now);
        assertEquals(name, calibration.getSupportActionBar().getTitle());
        assertEquals("TB3_0-2mm", ((Spinner) calibration.findViewById(R.id.spnr_models)).getSelectedItem());
        assertEquals("SN-5", text(calibration, R.id.txt_serial));
        assertEquals("653 mL", text(calibration, R.id.lbl_fcdVolume));
        // 653 mL over 6.283 mL a tip, less and plus the model's 3 %
        assertEquals("100.8 - 107.0", text(calibration, R.id.lbl_calcTips));

        // A new calibration opens the device dialog at once, listing only the paired sensor.
        ListView devices = Walk.dialog().findViewById(R.id.lv);
        assertEquals(Collections.singletonList("FCD Sensor (Paired) \r\n00:11:22:AA:BB:CC"), Walk.rows(devices));
        Walk.press(AlertDialog.BUTTON_NEGATIVE);

        ((EditText) calibration.findViewById(R.id.txt_serial)).setText("SN-6");
        ((EditText) calibration.findViewById(R.id.txt_notes)).setText("calm, dry");
        File saved = new File(site, name + ".csv");
        // A directory with the target file's name makes the write fail, so save keeps the screen
        // open and shows the saving-problem toast.
        assertTrue(saved.mkdir());
        calibration.findViewById(R.id.btn_save).performClick();
        assertFalse(calibration.isFinishing());
        assertEquals(calibration.getString(R.string.probSavingCalibrationMessage), ShadowToast.getTextOfLatestToast());

        // With the blocking directory gone, the same save succeeds and finishes the screen.
        assertTrue(saved.delete());
        calibration.findViewById(R.id.btn_save).performClick();

        assertTrue(calibration.isFinishing());
        // The line holds time, date, model, the quoted serial, the quoted notes (so their comma
        // survives), the tips range, the volume and CRLF; no test row follows because none was
        // measured.
        assertEquals(text(calibration, R.id.lbl_time) + "," + text(calibration, R.id.lbl_date)
                + ",TB3_0-2mm,\"SN-6\",\"calm, dry\",100.8 - 107.0,653\r\n", read(saved));
        // Saving also rewrites the site's details file with the new serial SN-6.
        assertEquals("Lake,TB3_0-2mm,SN-6", read(new File(site, "LakeDetails.csv")));
    }

    @Test
    public void missingDataShowsItsAlert() throws Exception {
        openSite();
        File details = new File(site, "LakeDetails.csv");
        // Without the details file, the alert appears, but accepting it leaves the screen open for
        // input.
        assertTrue(details.delete());
        CalibrationView calibration = newCalibration();
        assertEquals(calibration.getString(R.string.detailsNotFoundMessage), Walk.message());
        Walk.press(Walk.alert(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(calibration.isFinishing());
        ((EditText) calibration.findViewById(R.id.txt_serial)).setText("SN-7");
        // Home alone writes the details file, with no save press. The model recorded is
        // TB3_0-01in, the first model in the list, together with the typed serial.
        shadowOf(calibration).clickMenuItem(android.R.id.home);
        assertTrue(calibration.isFinishing());
        assertEquals("Lake,TB3_0-01in,SN-7", read(details));

        // The site now names TB3_0-01in, so removing that model file brings up the model alert,
        // whose positive button closes the screen.
        File model = new File(calibration.getExternalFilesDir(""), "FCD_App/Models/TB3_0-01in.csv");
        assertTrue(model.delete());
        calibration = newCalibration();
        assertEquals(calibration.getString(R.string.modelNotFoundMessage), Walk.message());
        Walk.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(calibration.isFinishing());

        // A blank stored volume brings up the volume alert, which also closes the screen.
        calibration.getSharedPreferences("ModelsPrefs", Context.MODE_PRIVATE).edit().putString("fcdVolume", "").commit();
        files.pause().resume();
        calibration = newCalibration();
        assertEquals(calibration.getString(R.string.fcdVolumeNotFoundMessage), Walk.message());
        Walk.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(calibration.isFinishing());
    }

    @Test
    public void savedCalibrationIsReadBackLockedAndUnlockedByEdit() throws Exception {
        openSite();
        // The file's first line is the header the screen parses back; the second line holds the
        // test rows, separated by commas.
        Files.write(new File(site, "Lake_20260704_0930.csv").toPath(),
                "09:30,04/07/2026,TB3_0-2mm,\"SN-5\",\"windy, wet\",100.8 - 107.0,653\r\nT1: 104,T2: 103".getBytes());
        Walk.back(files);
        // The file written above is the only calibration, so it appears as row 0.
        Walk.tap((ListView) files.get().findViewById(R.id.list_files), 0);
        CalibrationView calibration = Walk.next(files.get(), CalibrationView.class).get();

        assertEquals("09:30", text(calibration, R.id.lbl_time));
        assertEquals("04/07/2026", text(calibration, R.id.lbl_date));
        assertEquals("windy, wet", text(calibration, R.id.txt_notes));
        assertEquals("100.8 - 107.0", text(calibration, R.id.lbl_calcTips));
        assertEquals(Arrays.asList("T1: 104", "T2: 103"), Walk.rows((ListView) calibration.findViewById(R.id.list_tests)));
        // An opened file is locked: serial and model are disabled, edit is visible and settings is
        // hidden.
        assertFalse(calibration.findViewById(R.id.txt_serial).isEnabled());
        assertFalse(calibration.findViewById(R.id.spnr_models).isEnabled());
        Menu menu = shadowOf(calibration).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_edit).isVisible());
        assertFalse(menu.findItem(R.id.action_settings).isVisible());

        // Confirming edit enables the fields, hides edit and opens the device dialog with its
        // single row.
        shadowOf(calibration).clickMenuItem(R.id.action_edit);
        assertEquals(calibration.getString(R.string.editMessage), Walk.message());
        Walk.press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(calibration.findViewById(R.id.txt_serial).isEnabled());
        assertTrue(calibration.findViewById(R.id.txt_notes).isEnabled());
        assertFalse(menu.findItem(R.id.action_edit).isVisible());
        assertEquals(1, Walk.rows((ListView) Walk.dialog().findViewById(R.id.lv)).size());
    }
}
