/*
 * Covers the sites list. Sites are added through a dialog, renamed through the same dialog with
 * its fields filled in, and deleted on confirm. A second test checks the messages each failed add
 * shows while nothing is created on disk. openSites sets the sites field that the site() path
 * helper uses, and fill presses the dialog's positive button, so every call makes a save attempt.
 */
package com.bradaria.fcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SitesViewTest {

    private SitesView sites;

    private ListView openSites() {
        MainActivity main = Walk.main();
        main.findViewById(R.id.btn_sites).performClick();
        sites = Walk.next(main, SitesView.class).get();
        return sites.findViewById(R.id.list_sites);
    }

    /** Fills an add or rename dialog and presses its positive button. */
    private static void fill(AlertDialog dialog, String name, String serial, int model) {
        ((EditText) dialog.findViewById(R.id.txt_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.txt_serial)).setText(serial);
        // A negative model keeps the spinner's current selection.
        if (model >= 0) ((Spinner) dialog.findViewById(R.id.spnr_models)).setSelection(model);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles after the click so the dialog's result, or the message it shows, is ready for the
        // check that follows.
        Walk.idle();
    }

    private File site(String path) {
        return new File(sites.getExternalFilesDir(""), "FCD_App/Sites/" + path);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void addRenameAndDeleteASite() throws Exception {
        ListView list = openSites();
        shadowOf(sites).clickMenuItem(R.id.action_addSite);
        fill(Walk.dialog(), "20", "SN-1", 3);
        // The site gets a folder with its name holding "<name>Details.csv" with name, model and
        // serial; spinner index 3 gives TB3_1-0mm.
        assertEquals("20,TB3_1-0mm,SN-1", read(site("20/20Details.csv")));
        assertEquals(Collections.singletonList("20"), Walk.rows(list));

        // A calibration file whose name starts with the site name, used to see how rename treats
        // it.
        Files.write(site("20/20_20260101_0900.csv").toPath(), "09:00".getBytes());
        Walk.longPress(list, 0);
        Walk.popupItem(R.id.rename);
        // The rename dialog opens with the site's current model and serial.
        Spinner models = Walk.dialog().findViewById(R.id.spnr_models);
        assertEquals("TB3_1-0mm", models.getSelectedItem());
        assertEquals("SN-1", ((EditText) Walk.dialog().findViewById(R.id.txt_serial)).getText().toString());
        fill(Walk.dialog(), "South Weir", "SN-2", -1);

        // The rename moves the folder, and each file's prefix becomes the new name without spaces
        // ("SouthWeir_"). The details file is rewritten with the new name and serial, and no old
        // file remains, leaving 2 files.
        assertFalse(site("20").exists());
        assertEquals("09:00", read(site("South Weir/SouthWeir_20260101_0900.csv")));
        assertEquals("South Weir,TB3_1-0mm,SN-2", read(site("South Weir/SouthWeirDetails.csv")));
        assertEquals(2, site("South Weir").list().length);
        assertEquals(Collections.singletonList("South Weir"), Walk.rows(list));

        Walk.longPress(list, 0);
        Walk.popupItem(R.id.delete);
        assertEquals(sites.getString(R.string.deleteSiteMessage), Walk.message());
        // Confirming removes the whole folder, files included, and the row.
        Walk.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(site("South Weir").exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void addChecksShowTheirMessageAndCreateNothing() {
        openSites();
        shadowOf(sites).clickMenuItem(R.id.action_addSite);
        // A valid first add makes the site "Weir", so a later add of that name is a duplicate.
        fill(Walk.dialog(), "Weir", "SN-1", -1);
        shadowOf(sites).clickMenuItem(R.id.action_addSite);
        AlertDialog add = Walk.dialog();

        // The same dialog is reused for every attempt, because a failed check keeps it open.
        fill(add, "", "SN-2", -1);
        assertEquals(sites.getString(R.string.noSiteNameEnteredMessage), Walk.message());
        fill(add, "We/r", "SN-2", -1);
        assertEquals(sites.getString(R.string.invalidCharsMessage), Walk.message());
        fill(add, "Weir", "SN-2", -1);
        assertEquals("A site named Weir already exists. Please choose another name.", Walk.message());
        fill(add, "Dam", "", -1);
        assertEquals(sites.getString(R.string.fieldsLeftBlankMessage), Walk.message());
        // With every model deleted, the spinner has nothing to pick, so an otherwise full add is
        // refused as having blank fields.
        for (File model : new File(sites.getExternalFilesDir(""), "FCD_App/Models").listFiles()) model.delete();
        shadowOf(sites).clickMenuItem(R.id.action_addSite);
        fill(Walk.dialog(), "Dam", "SN-2", -1);
        assertEquals(sites.getString(R.string.fieldsLeftBlankMessage), Walk.message());

        assertTrue(add.isShowing());
        // Only the first site exists on disk; no failed attempt made a folder.
        assertEquals(Arrays.asList("Weir"), Arrays.asList(site("").list()));
    }
}
