/*
 * Builds MainActivity from scratch to check its first start. It writes the default model files to
 * external storage, stores the default volume in ModelsPrefs and asks for both location
 * permissions. A second test checks how the results of that request decide whether it is asked
 * again. Each test uses its own activity, so no state carries across.
 */
package com.bradaria.fcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartWritesDefaultsAndSitesNeedAModel() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        File models = new File(main.getExternalFilesDir(""), "FCD_App/Models");
        String[] names = models.list();
        Arrays.sort(names);
        // The first start writes 14 model files; TB3_0-01in sorts first by name.
        assertEquals(14, names.length);
        assertEquals("TB3_0-01in.csv", names[0]);
        // A model line holds catch size, unit, bucket size, unit, tolerance percent, theoretical
        // mL and a trailing comma: pi * (200 / 2)^2 * 0.2 / 1000 = 2 pi = 6.283185... mL.
        assertEquals("200,mm,0.2,mm,3,6.283185307179587,",
                new String(Files.readAllBytes(new File(models, "TB3_0-2mm.csv").toPath())));
        assertEquals("653", main.getSharedPreferences("ModelsPrefs", Context.MODE_PRIVATE).getString("fcdVolume", ""));
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        // The permission request's intent is drained here, so the null check below concerns only
        // the sites button.
        shadowOf(main).getNextStartedActivity(); // the permission request

        // With every model deleted, the sites button opens no screen and shows the no-models
        // alert.
        for (File model : models.listFiles()) model.delete();
        main.findViewById(R.id.btn_sites).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.noModelsCreated), ((TextView) alert.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void locationIsAskedAgainOnlyWhileTheUserMayStillBeAsked() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request intent is kept so results can be delivered against it.
        Intent request = shadowOf(main).getNextStartedActivity();
        Intent denied = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // A cancelled result, then a denial while no rationale is due, both start nothing new.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, denied);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Once the rationale is due for fine location, the same denial makes the activity ask
        // again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, denied);
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }
}
