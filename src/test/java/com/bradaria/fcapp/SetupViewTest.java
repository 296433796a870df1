/*
 * Opens the setup screen from the models list, either empty or filled from an existing model. The
 * tests check the live figures, the model file written on save and the checks that block a save.
 * openSetup sets the models controller, which the file helper models() and the return to the list
 * rely on. assertModel reads a saved file and compares its theoretical volume numerically, since
 * that value is written unrounded.
 */
package com.bradaria.fcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetupViewTest {

    /**
     * Set by openSetup; models() and Walk.back use it later.
     */
    private ActivityController<ModelsView> models;

    private SetupView openSetup(int row) {
        MainActivity main = Walk.main();
        main.findViewById(R.id.btn_setup).performClick();
        models = Walk.next(main, ModelsView.class);
        // A negative row means adding a new model through the menu; otherwise the existing row is
        // tapped.
        if (row < 0) shadowOf(models.get()).clickMenuItem(R.id.action_addSite);
        else Walk.tap((ListView) models.get().findViewById(R.id.list_models), row);
        return Walk.next(models.get(), SetupView.class).get();
    }

    private static void type(SetupView setup, int field, String text) {
        ((EditText) setup.findViewById(field)).setText(text);
    }

    private static String text(SetupView setup, int view) {
        return ((TextView) setup.findViewById(view)).getText().toString();
    }

    private File models(String name) {
        return new File(models.get().getExternalFilesDir(""), "FCD_App/Models/" + name);
    }

    /** The theoretical mL is written unrounded, so it is compared to 7 places. */
    private void assertModel(String name, String fields, double theoretical) throws Exception {
        // Splits the file's single line into the expected fixed prefix, the theoretical value and
        // the final comma. For example, "8,in,0.2,mm,5," followed by 6.4858557... and ",".
        String line = new String(Files.readAllBytes(models(name + ".csv").toPath()));
        assertTrue(line, line.startsWith(fields) && line.endsWith(","));
        assertEquals(theoretical, Double.parseDouble(line.substring(fields.length(), line.length() - 1)), 1e-7);
    }

    @Test
    public void newModelShowsLiveFiguresAndIsSaved() throws Exception {
        SetupView setup = openSetup(-1);
        type(setup, R.id.txt_model, "Gauge A");
        type(setup, R.id.txt_catch, "8");
        ((RadioButton) setup.findViewById(R.id.radio_inchCatch)).setChecked(true);
        type(setup, R.id.txt_bucket, "0.2");
        type(setup, R.id.txt_tolerance, "5");
        // pi * (8 * 25.4 / 2)^2 * 0.2 / 1000 = 6.486 mL; 653 mL over that, plus and minus 5 %
        assertEquals("6.49 mL", text(setup, R.id.txt_theoretical));
        assertEquals("95.6 - 105.7", text(setup, R.id.txt_tips));
        // A blank bucket size leaves the tips range as "N/A".
        type(setup, R.id.txt_bucket, "");
        assertEquals("N/A", text(setup, R.id.txt_tips));
        type(setup, R.id.txt_bucket, "0.2");

        setup.findViewById(R.id.btn_save).performClick();

        assertTrue(setup.isFinishing());
        assertModel("Gauge A", "8,in,0.2,mm,5,", 6.4858557);
    }

    @Test
    public void editedModelIsReadBackAndRenamingDropsTheOldFile() throws Exception {
        SetupView setup = openSetup(0);
        assertEquals("TB3_0-01in", text(setup, R.id.txt_model));
        // TB3_0-01in uses an inch bucket: pi * (8 * 25.4 / 2)^2 * (0.01 * 25.4) / 1000 ≈ 8.237 mL,
        // shown as 8.24 mL.
        assertTrue(((RadioButton) setup.findViewById(R.id.radio_inchBucket)).isChecked());
        assertEquals("8.24 mL", text(setup, R.id.txt_theoretical));

        type(setup, R.id.txt_model, "TB4_0-2mm");
        setup.findViewById(R.id.btn_save).performClick();
        // Renaming onto another model's name is refused with a message naming it, and the screen
        // stays open.
        assertEquals("A model named TB4_0-2mm already exists. Please choose another name.", Walk.message());
        assertFalse(setup.isFinishing());

        type(setup, R.id.txt_model, "TB3 imperial");
        type(setup, R.id.txt_tolerance, "4");
        setup.findViewById(R.id.btn_save).performClick();

        // A rename saves under the new name and removes the old file; the new tolerance of 4 does
        // not change the theoretical 8.237 mL.
        assertFalse(models("TB3_0-01in.csv").exists());
        assertModel("TB3 imperial", "8,in,0.01,in,4,", 8.2370368);
        Walk.back(models);
        assertTrue(Walk.rows((ListView) models.get().findViewById(R.id.list_models)).contains("TB3 imperial"));
    }

    @Test
    public void saveChecksShowTheirMessageAndWriteNothing() {
        SetupView setup = openSetup(-1);
        // The folder listing before any save attempt, compared at the end to show nothing was
        // written.
        String[] before = models("").list();
        type(setup, R.id.txt_catch, "200");
        type(setup, R.id.txt_bucket, "0.2");
        type(setup, R.id.txt_tolerance, "3");

        // Each save below fixes the previous problem, so the messages show the order of the
        // checks: no name, invalid characters, existing name, then blank fields.
        setup.findViewById(R.id.btn_save).performClick();
        assertEquals(setup.getString(R.string.noModelNameEnteredMessage), Walk.message());

        type(setup, R.id.txt_model, "a:b");
        setup.findViewById(R.id.btn_save).performClick();
        assertEquals(setup.getString(R.string.invalidCharsMessage), Walk.message());

        type(setup, R.id.txt_model, "TB4_0-2mm");
        setup.findViewById(R.id.btn_save).performClick();
        assertEquals("A model named TB4_0-2mm already exists. Please choose another name.", Walk.message());

        type(setup, R.id.txt_model, "Gauge B");
        type(setup, R.id.txt_bucket, "");
        setup.findViewById(R.id.btn_save).performClick();
        assertEquals(setup.getString(R.string.fieldsLeftBlankMessage), Walk.message());

        assertFalse(setup.isFinishing());
        // None of the failed saves added, removed or renamed a file.
        assertEquals(Arrays.asList(before), Arrays.asList(models("").list()));
    }
}
