/*
 * Adds the site "Lake Dam" through the sites screen and puts empty calibration files in its
 * folder. It then checks the calibration list's order, title, open, add and delete behaviour.
 * Opening and adding are checked through the intent started and the static
 * SiteFileListView.fileSelected. A second test removes the folder to raise the site-not-found
 * alert.
 */
package com.bradaria.fcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SiteFileListViewTest {

    /**
     * Set by addSite and read by Walk.calibrations to open the list.
     */
    private SitesView sites;

    /** Adds the site "Lake Dam" through the sites screen, with three calibration files. */
    private File addSite() throws Exception {
        sites = Walk.addSite("Lake Dam", "SN-9", 0);
        File site = new File(sites.getExternalFilesDir(""), "FCD_App/Sites/Lake Dam");
        // Created out of order, so the list's newest-first sort is what puts them in order.
        for (String name : new String[] {"LakeDam_20260105_0800", "LakeDam_20260312_1415", "LakeDam_20251230_1700"}) {
            assertTrue(new File(site, name + ".csv").createNewFile());
        }
        return site;
    }

    @Test
    public void listsNewestFirstOpensAddsAndDeletes() throws Exception {
        File site = addSite();
        SiteFileListView files = Walk.calibrations(sites).get();
        ListView list = files.findViewById(R.id.list_files);
        // The rows are the names without ".csv", ordered by the timestamp inside them, newest
        // first.
        assertEquals(Arrays.asList("LakeDam_20260312_1415", "LakeDam_20260105_0800", "LakeDam_20251230_1700"), Walk.rows(list));
        assertEquals("Lake Dam", files.getSupportActionBar().getTitle());

        Walk.tap(list, 1);
        Intent open = shadowOf(files).getNextStartedActivity();
        assertEquals(CalibrationView.class.getName(), open.getComponent().getClassName());
        // Tapping a row starts CalibrationView and puts that row's name in the static
        // fileSelected.
        assertEquals("LakeDam_20260105_0800", SiteFileListView.fileSelected);

        Walk.longPress(list, 2);
        Walk.popupItem(R.id.delete);
        // Backing out of the delete alert leaves the file; the add menu then starts
        // CalibrationView with fileSelected cleared to "".
        Walk.alert().onBackPressed();
        Walk.idle();
        shadowOf(files).clickMenuItem(R.id.action_addSite);
        assertEquals(CalibrationView.class.getName(), shadowOf(files).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SiteFileListView.fileSelected);

        Walk.longPress(list, 2);
        Walk.popupItem(R.id.delete);
        assertEquals(files.getString(R.string.deleteFileMessage), Walk.message());
        // Confirming removes the file on disk and its row.
        Walk.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(site, "LakeDam_20251230_1700.csv").exists());
        assertEquals(Arrays.asList("LakeDam_20260312_1415", "LakeDam_20260105_0800"), Walk.rows(list));
    }

    @Test
    public void aMissingSiteFolderShowsAnErrorThatClosesTheScreen() throws Exception {
        File site = addSite();
        // The folder is emptied first because File.delete fails on a directory that still has
        // entries.
        for (File file : site.listFiles()) file.delete();
        site.delete();

        SiteFileListView files = Walk.calibrations(sites).get();
        assertEquals(files.getString(R.string.siteNotFoundMessage), Walk.message());
        Walk.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(files.isFinishing());
    }
}
