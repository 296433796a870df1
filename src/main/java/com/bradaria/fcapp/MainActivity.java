package com.bradaria.fcapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Entry screen: picks the dialog text size from the layout tag, seeds the default model files and
 * volume preference, requests location permission and opens the sites, setup and info screens.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static so ModelsView can read it; it is set in init, so it holds a value only after
     * MainActivity has been created in this process.
     */
    public static String layoutUsed;
    public final String MODELS_PREFS = "ModelsPrefs";
    final boolean DEBUG_MODE = true;
    SharedPreferences modelsPrefs;
    SharedPreferences.Editor editor;
    Button btn_sites;
    Button btn_setup;
    int dialogTextSize = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
        checkPermission();

    }

    public void init(){
        //Check the layoutUsed in res folder
        LinearLayout llt = findViewById(R.id.activity_main);
        // The tag tells which size variant of the layout was inflated; every variant needs a tag
        // or toString throws NullPointerException.
        layoutUsed = llt.getTag().toString();
        if(DEBUG_MODE) Log.i("DEBUG",layoutUsed);

        btn_sites = findViewById(R.id.btn_sites);
        btn_setup = findViewById(R.id.btn_setup);

        // Any tag other than "normal" or "large" leaves dialogTextSize at 0.
        if(layoutUsed.equals("normal")){
            dialogTextSize = 18;
        }
        else if(layoutUsed.equals("large")){
            dialogTextSize = 22;
        }

        checkModels();

        modelsPrefs = getSharedPreferences(MODELS_PREFS, Context.MODE_PRIVATE);
        // A missing key and an empty string are both treated as unset, so if the volume field in
        // ModelsView is cleared, "653" is restored on the next start.
        if(modelsPrefs.getString("fcdVolume","").equals("")){
            editor = modelsPrefs.edit();
            editor.putString("fcdVolume","653");
            editor.apply();
        }
    }

    //Method to grant the location permission needed to access the devices Bluetooth
    public void checkPermission() {
        // Runtime permission requests exist only from API 23; earlier versions grant them at
        // install.
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is the value checked in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //Ask again unless both location permissions were granted, the request was interrupted
        //(empty results) or the user chose not to be asked again
        if (grantResults.length > 1 && (requestCode != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)
                && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            checkPermission();
        }

    }

    public void openSites(View view){
        // Counts every entry in the Models folder, not only .csv files; sites need at least one.
        if(getNumOfModels()>0) {
            Intent intent = new Intent(this, SitesView.class);
            startActivity(intent);
        }
        else{
            noModelsAlert();
        }
    }

    public void openSetup(View view){
        Intent intent = new Intent(this, ModelsView.class);
        startActivity(intent);
    }

    public void openInfo(View view){
        Intent intent = new Intent(this, InfoView.class);
        startActivity(intent);
    }

    private int getNumOfModels(){
        //Check to see if a models file is present to use
        File file = new File(getExternalFilesDir("").toString() + "/FCD_App/Models");
        // A missing folder counts as zero models.
        if(file.exists()) {
            File[] folder = file.listFiles();
            return folder.length;
        }
        else {
            return 0;
        }
    }



    //Function to check for models and if there is none we will create the Models for the user
    void checkModels(){
        //Checks to see if a models file is present to use
        File file = new File(getExternalFilesDir("").toString()+"/FCD_App/Models");
        // mkdirs also creates the FCD_App parent.
        if(!file.isDirectory()){
            file.mkdirs();
        }
        File[] existingFiles = file.listFiles();
        // Defaults are written only when the folder is empty or cannot be listed, so deleting one
        // model keeps it deleted, but deleting all of them brings every default back on the next
        // start.
        if(existingFiles==null || existingFiles.length==0) {

            // One try block covers every file: the first failure skips all the files after it, and
            // the exception is only logged.
            try {
                //Saves the file to be used
                File file_tb3_0_2mm = new File(getExternalFilesDir("").toString()+"/FCD_App/Models/TB3_0-2mm.csv");
                // false means overwrite rather than append.
                FileOutputStream fos_tb3_0_2mm = new FileOutputStream(file_tb3_0_2mm, false);
                // Contents come from a string resource named after the file, with underscores
                // where the file name has a hyphen, e.g. "tb3_0_2mm" gives TB3_0-2mm.csv. The name
                // without .csv is what ModelsView lists.
                // getBytes() uses the platform default charset, UTF-8 on Android.
                fos_tb3_0_2mm.write(getStringFromFile("tb3_0_2mm").getBytes());
                fos_tb3_0_2mm.close();

                //Saves the file to be used
                File file_tb3_0_5mm= new File(getExternalFilesDir("").toString()+"/FCD_App/Models/TB3_0-5mm.csv");
                FileOutputStream fos_tb3_0_5mm = new FileOutputStream(file_tb3_0_5mm, false);
                fos_tb3_0_5mm.write(getStringFromFile("tb3_0_5mm").getBytes());
                fos_tb3_0_5mm.close();

                //Saves the file to be used
                File file_tb3_1_0mm= new File(getExternalFilesDir("").toString()+"/FCD_App/Models/TB3_1-0mm.csv");
                FileOutputStream fos_tb3_1_0mm = new FileOutputStream(file_tb3_1_0mm, false);
                fos_tb3_1_0mm.write(getStringFromFile("tb3_1_0mm").getBytes());
                fos_tb3_1_0mm.close();

                //Saves the file to be used
                File file_tb3_0_01in= new File(getExternalFilesDir("").toString()+"/FCD_App/Models/TB3_0-01in.csv");
                FileOutputStream fos_tb3_0_01in = new FileOutputStream(file_tb3_0_01in, false);
                fos_tb3_0_01in.write(getStringFromFile("tb3_0_01in").getBytes());
                fos_tb3_0_01in.close();

                //Saves the file to be used
                File file_tb4_0_2mm = new File(getExternalFilesDir("").toString()+"/FCD_App/Models/TB4_0-2mm.csv");
                FileOutputStream fos_tb4_0_2mm = new FileOutputStream(file_tb4_0_2mm, false);
                fos_tb4_0_2mm.write(getStringFromFile("tb4_0_2mm").getBytes());
                fos_tb4_0_2mm.close();

                //Saves the file to be used
                File file_tb4_0_5mm= new File(getExternalFilesDir("").toString()+"/FCD_App/Models/TB4_0-5mm.csv");
                FileOutputStream fos_tb4_0_5mm = new FileOutputStream(file_tb4_0_5mm, false);
                fos_tb4_0_5mm.write(getStringFromFile("tb4_0_5mm").getBytes());
                fos_tb4_0_5mm.close();

                //Saves the file to be used
                File file_tb4_1_0mm= new File(getExternalFilesDir("").toString()+"/FCD_App/Models/TB4_1-0mm.csv");
                FileOutputStream fos_tb4_1_0mm = new FileOutputStream(file_tb4_1_0mm, false);
                fos_tb4_1_0mm.write(getStringFromFile("tb4_1_0mm").getBytes());
                fos_tb4_1_0mm.close();

                //Saves the file to be used
                File file_tb4_0_01in= new File(getExternalFilesDir("").toString()+"/FCD_App/Models/TB4_0-01in.csv");
                FileOutputStream fos_tb4_0_01in = new FileOutputStream(file_tb4_0_01in, false);
                fos_tb4_0_01in.write(getStringFromFile("tb4_0_01in").getBytes());
                fos_tb4_0_01in.close();

                //Saves the file to be used
                File file_tb6_0_2mm = new File(getExternalFilesDir("").toString()+"/FCD_App/Models/TB6_0-2mm.csv");
                FileOutputStream fos_tb6_0_2mm = new FileOutputStream(file_tb6_0_2mm, false);
                fos_tb6_0_2mm.write(getStringFromFile("tb6_0_2mm").getBytes());
                fos_tb6_0_2mm.close();

                //Saves the file to be used
                File file_tb6_0_5mm= new File(getExternalFilesDir("").toString()+"/FCD_App/Models/TB6_0-5mm.csv");
                FileOutputStream fos_tb6_0_5mm = new FileOutputStream(file_tb6_0_5mm, false);
                fos_tb6_0_5mm.write(getStringFromFile("tb6_0_5mm").getBytes());
                fos_tb6_0_5mm.close();

                //Saves the file to be used
                File file_tb6_0_01in= new File(getExternalFilesDir("").toString()+"/FCD_App/Models/TB6_0-01in.csv");
                FileOutputStream fos_tb6_0_01in = new FileOutputStream(file_tb6_0_01in, false);
                fos_tb6_0_01in.write(getStringFromFile("tb6_0_01in").getBytes());
                fos_tb6_0_01in.close();

                //Saves the file to be used
                File file_tb7_0_2mm = new File(getExternalFilesDir("").toString()+"/FCD_App/Models/TB7_0-2mm.csv");
                FileOutputStream fos_tb7_0_2mm = new FileOutputStream(file_tb7_0_2mm, false);
                fos_tb7_0_2mm.write(getStringFromFile("tb7_0_2mm").getBytes());
                fos_tb7_0_2mm.close();

                //Saves the file to be used
                File file_tb7_0_5mm= new File(getExternalFilesDir("").toString()+"/FCD_App/Models/TB7_0-5mm.csv");
                FileOutputStream fos_tb7_0_5mm = new FileOutputStream(file_tb7_0_5mm, false);
                fos_tb7_0_5mm.write(getStringFromFile("tb7_0_5mm").getBytes());
                fos_tb7_0_5mm.close();

                //Saves the file to be used
                File file_tb7_0_01in= new File(getExternalFilesDir("").toString()+"/FCD_App/Models/TB7_0-01in.csv");
                FileOutputStream fos_tb7_0_01in = new FileOutputStream(file_tb7_0_01in, false);
                fos_tb7_0_01in.write(getStringFromFile("tb7_0_01in").getBytes());
                fos_tb7_0_01in.close();

            }
            catch(Exception e1){
                Log.i("Error","Exception in checkModels() - MainActivity.java");
            }
        }
    }

    //***************************Alert Methods*************************************************
    public void noModelsAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(getStringFromFile("ok"), null);

        View view = View.inflate(this,R.layout.alert_standard_title_message,null);
        builder.setView(view);
        TextView alert_title = view.findViewById(R.id.title);
        alert_title.setText(getStringFromFile("error"));
        TextView alert_message = view.findViewById(R.id.message);
        alert_message.setText(getStringFromFile("noModelsCreated"));

        final AlertDialog alert = builder.create();
        alert.show();
        // Set after show(), because the button does not exist before it.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(dialogTextSize);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }
    /**
     * Same lookup as in InfoView: an unknown name throws Resources.NotFoundException.
     */
    public String getStringFromFile(String name) {
        String packageName = this.getPackageName();
        return this.getString(getResources().getIdentifier(name, "string", packageName));
    }
    //******************************************************************************************

}//End of MainActivity class
