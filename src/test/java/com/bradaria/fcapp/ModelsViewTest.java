/*
 * Walks from the main screen to the models list and exercises it in one pass. It checks that the
 * 14 default models are listed in name order and that typing a volume stores it in ModelsPrefs.
 * Tapping a row opens setup with that model's values, and the add menu opens setup empty. Delete
 * removes the file and row only when confirmed.
 */
package com.bradaria.fcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ModelsViewTest {

    @Test
    public void listsStoresVolumeOpensSetupAndDeletesOnConfirm() {
        MainActivity main = Walk.main();
        main.findViewById(R.id.btn_setup).performClick();
        ModelsView models = Walk.next(main, ModelsView.class).get();
        ListView list = models.findViewById(R.id.list_models);
        // Rows 0 and 13 are the first and last of the default models in name order.
        assertEquals(14, list.getAdapter().getCount());
        assertEquals("TB3_0-01in", Walk.rows(list).get(0));
        assertEquals("TB7_0-5mm", Walk.rows(list).get(13));

        ((EditText) models.findViewById(R.id.txt_fcdVolume)).setText("700");
        assertEquals("700", models.getSharedPreferences("ModelsPrefs", Context.MODE_PRIVATE).getString("fcdVolume", ""));

        // Row 1 is TB3_0-2mm, so setup opens filled from its file with a catch of 200.
        Walk.tap(list, 1);
        SetupView opened = Walk.next(models, SetupView.class).get();
        assertEquals("TB3_0-2mm", ((EditText) opened.findViewById(R.id.txt_model)).getText().toString());
        assertEquals("200", ((EditText) opened.findViewById(R.id.txt_catch)).getText().toString());

        File model = new File(models.getExternalFilesDir(""), "FCD_App/Models/TB3_0-2mm.csv");
        Walk.longPress(list, 1);
        Walk.popupItem(R.id.delete);
        assertEquals(models.getString(R.string.deleteModelMessage), Walk.message());
        // The negative button keeps the file; the add menu then opens a setup with an empty model
        // name.
        Walk.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(model.exists());
        shadowOf(models).clickMenuItem(R.id.action_addSite);
        SetupView added = Walk.next(models, SetupView.class).get();
        assertEquals("", ((EditText) added.findViewById(R.id.txt_model)).getText().toString());

        Walk.longPress(list, 1);
        Walk.popupItem(R.id.delete);
        // Confirming removes both the file and the row, leaving 13.
        Walk.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(model.exists());
        assertEquals(13, list.getAdapter().getCount());
        assertFalse(Walk.rows(list).contains("TB3_0-2mm"));
    }
}
