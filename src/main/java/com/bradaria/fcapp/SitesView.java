package com.bradaria.fcapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class SitesView extends AppCompatActivity {
    public ArrayAdapter<String> adapter;
    public ArrayAdapter<String> spinnerArrayAdapter;
    final boolean DEBUG_MODE = true;

    public ArrayList<String> siteList = new ArrayList<String>();
    /**
     * Static so that SiteFileListView can read the chosen site through getSiteSelected after this
     * activity starts it.
     */
    public static String siteSelected = "";
    public boolean rootFolderExists = false;
    /**
     * Matched as substrings, so a name containing any of these anywhere is rejected. "." is
     * included, so site names never contain a dot.
     */
    final String[] ReservedChars = {".", ",", "|", "\\", "/", "?", "*", "<", "\"", ":", ";", "+", ">", "'", "\""};
    int dialogTextSize=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sites_view);
        init();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void init() {
        checkForRootFolder();
        if(!rootFolderExists) //If the FCD_App/Sites folder doesn't exist, create it.
        {
            File dir = new File(getExternalFilesDir("").toString() + "/FCD_App/Sites");
            // mkdirs also creates FCD_App when it is missing, and does nothing if the path already
            // exists.
            dir.mkdirs();
        }
        if (MainActivity.layoutUsed.equals("normal")){
            // Layouts other than "normal" and "large" leave the dialog button text size at 0.
            dialogTextSize=18;
        }
        else if (MainActivity.layoutUsed.equals("large")){
            dialogTextSize=22;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_view_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_addSite:
                addSite();
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getSiteFolders appends to siteList, so the list must be cleared first or every resume
        // would duplicate the entries.
        siteList.clear();
        getSiteFolders();
        populateListView();
        adapter.notifyDataSetChanged();
    }

    private void checkForRootFolder(){ //Checks to see if a FCD_App/Sites folder exists in the external files directory
        File extStorageDir = new File(getExternalFilesDir("").toString());
        File[] list = extStorageDir.listFiles();

        if(list != null) {
            for (File file : list) {
                if (file.isDirectory()) {
                    if (file.toString().equals(getExternalFilesDir("").toString() + "/FCD_App/Sites")) {
                        rootFolderExists = true;
                    }
                }
            }
        }
    }

    private void populateListView() {
        // A new adapter is made on every resume. The other methods refresh through this field, so
        // it always points at the adapter shown in the list.
        adapter = new ArrayAdapter<String>(SitesView.this, R.layout.list_item, siteList);
        final ListView list = findViewById(R.id.list_sites);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                siteSelected = list.getItemAtPosition(position).toString();
                Intent intent = new Intent(SitesView.this, SiteFileListView.class);
                startActivity(intent);
            }

        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup's handler reads siteSelected only when an item is tapped, so assigning
                // it after show() is still in time.
                showPopup(view);
                siteSelected = list.getItemAtPosition(position).toString();
                return true;
            }
        });
    }

    /**
     * Adds the name of each subfolder of Sites, without clearing the list first, then sorts
     * case-insensitively.
     */
    private void getSiteFolders() {

        File extStorageDir = new File(getExternalFilesDir("").toString() + "/FCD_App/Sites");
        File[] list = extStorageDir.listFiles();
        if(list != null) {
            for (File file : list) {
                if (file.isDirectory()) {
                    String folder = file.toString();
                    // Keeps only the last path segment, so "/.../Sites/North Weir" becomes "North
                    // Weir".
                    folder = folder.substring(folder.lastIndexOf("/") + 1);
                    siteList.add(folder);
                }
            }
        }
        Collections.sort(siteList, String.CASE_INSENSITIVE_ORDER);
    }

    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.site_pop_up_menu, popup.getMenu());
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.rename:
                        renameSite(SitesView.siteSelected);
                        return true;
                    case R.id.delete:
                        deleteSite(SitesView.siteSelected);
                        return true;
                    default:
                        return true;
                }
            }
        });
    }

    public void addSite() {
        //Prepare alert
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setPositiveButton(getStringFromFile("add"), null);
        dialogBuilder.setNegativeButton(getStringFromFile("cancel"), null);

        //Set custom View
        View view = View.inflate(this, R.layout.alert_add_site, null);
        dialogBuilder.setView(view);
        final EditText txt_name = view.findViewById(R.id.txt_name);
        final EditText txt_serial = view.findViewById(R.id.txt_serial);

        final Spinner spnr_models = view.findViewById(R.id.spnr_models); //Models spinner on the dialog

        //Create and show
        final AlertDialog alert = dialogBuilder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(dialogTextSize);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(dialogTextSize);

        Log.i("DEBUG", "TEST SIZE IS: "+dialogTextSize);
        //On positive button click
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String site_name = txt_name.getText().toString();
                if(site_name.equals("")) { //Site name field blank
                    genericPopup("error", "noSiteNameEnteredMessage", "");
                } else if(site_name.length() > 100) { //Site name too long
                    genericPopup("error", "siteNameTooLongMessage", "");
                } else if(checkInvalidChars(site_name)) { //Site name contains invalid characters
                    genericPopup("invalidCharsTitle", "invalidCharsMessage", "");
                } else if(siteNameExists(site_name)) { //Site name already exists
                    showExistingNameAlert(site_name);
                } else if(txt_serial.getText().toString().equals("") || spnr_models.getSelectedItem() == null) { //Serial field is blank or no model to choose
                    genericPopup("fieldsLeftBlankTitle", "fieldsLeftBlankMessage", ""); //Field Left Blank
                } else { //At this point, no validation errors occurred, proceed to adding the site
                    File dir = new File(getExternalFilesDir("").toString() + "/FCD_App/Sites/" + site_name); //Create site folder
                    dir.mkdirs();

                    // The folder is created before the details file is written. If the write
                    // returns an error string, the dialog stays open and the list is not
                    // refreshed.
                    String addResultsStr = writeDetailsFile(site_name, spnr_models.getSelectedItem().toString(), txt_serial.getText().toString());
                    if(addResultsStr.equals("")) { //If there are no errors writing to file (An error string will be returned if it could not write to file), clear the list and refill it with the site folders remaining (Including the new Site).
                        siteList.clear();
                        getSiteFolders();
                        adapter.notifyDataSetChanged();

                        alert.dismiss(); //Close the dialog
                    }
                }
            }
        });
        //The negative button will just close the dialog
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        loadModelsSpinner(spnr_models);
    }

    private void renameSite(final String oldSiteName){
        final File oldSiteFolder = new File(getExternalFilesDir("").toString() + "/FCD_App/Sites/" + oldSiteName);
        String siteFolderStr = oldSiteFolder.toString();
        final String oldFolderName = siteFolderStr.substring(siteFolderStr.lastIndexOf("/") + 1);

        //Prepare alert
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setPositiveButton(getStringFromFile("save"), null);
        dialogBuilder.setNegativeButton(getStringFromFile("cancel"), null);

        //Set custom View
        View view = View.inflate(this, R.layout.alert_add_site, null);
        dialogBuilder.setView(view);
        TextView dialogText = view.findViewById(R.id.title);
        dialogText.setText(getStringFromFile("renameSite"));
        final EditText txt_name = view.findViewById(R.id.txt_name);
        final EditText txt_serial = view.findViewById(R.id.txt_serial);

        final Spinner spnr_models = view.findViewById(R.id.spnr_models); //Models spinner on the dialog

        //Create and show
        final AlertDialog alert = dialogBuilder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(dialogTextSize);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(dialogTextSize);

        //On positive button click
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String site_name = txt_name.getText().toString();
                if(site_name.equals("")) { //Site name field blank
                    genericPopup("error", "noSiteNameEnteredMessage", "");
                }
                else if(site_name.length() > 100) { //Site name too long
                    genericPopup("error", "siteNameTooLongMessage", "");
                }
                else if(checkInvalidChars(site_name)) { //Site name contains invalid characters
                    genericPopup("invalidCharsTitle", "invalidCharsMessage", "");
                }
                //Site name already exists and does not match the current site name
                else if(siteNameExists(site_name) && !site_name.equals(oldSiteName)) {
                    showExistingNameAlert(site_name);
                }
                else if(txt_serial.getText().toString().equals("") || spnr_models.getSelectedItem() == null) { //Serial field is blank or no model to choose
                    genericPopup("fieldsLeftBlankTitle", "fieldsLeftBlankMessage", ""); //Field Left Blank
                }
                else { //At this point, no validation errors occurred, proceed to saving
                    File dir = new File(getExternalFilesDir("").toString() + "/FCD_App/Sites/" + site_name);

                    oldSiteFolder.renameTo(dir); //Rename the existing site folder with the one just renamed

                    //Go through all files in the renamed site folder and rename them to the same name as the folder
                    for (File file : dir.listFiles()) {
                        String oldFileName = file.getName();
                        String oldSiteNameRemoval = oldFolderName.replace(" ", "");
                        // Only the leading site name is replaced, so the same letters elsewhere in
                        // the name (the date, "Details") stay as they are.
                        String newFileName = oldFileName.startsWith(oldSiteNameRemoval) ? site_name.replace(" ", "") + oldFileName.substring(oldSiteNameRemoval.length()) : oldFileName;
                        File file2 = new File(getExternalFilesDir("").toString() + "/FCD_App/Sites/" + site_name + "/" + newFileName);
                        file.renameTo(file2);
                        File details = new File(getExternalFilesDir("").toString() + "/FCD_App/Sites/" + site_name + "/" + oldSiteNameRemoval + "Details.csv");
                        // This runs after the rename in the same pass. The old-named details file
                        // only remains here when both names are the same once spaces are removed,
                        // for example "NorthWeir" and "North Weir".
                        details.delete(); //Remove the old details file, then create a new one with the new site name

                        //Create new details.csv file in this site folder
                        writeDetailsFile(site_name, spnr_models.getSelectedItem().toString(), txt_serial.getText().toString());
                    }

                    siteList.clear();
                    getSiteFolders();
                    adapter.notifyDataSetChanged();

                    alert.dismiss();
                }
            }
        });
        //The negative button will just close the dialog
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        loadModelsSpinner(spnr_models);
        setFields(oldSiteName, txt_name, spnr_models, txt_serial); //Sets all of the fields to their saved values
    }

    public void loadModelsSpinner(Spinner spnr_models)
    {
        //Prepare the spinner
        spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_selected_item_small, getModels());
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_items_small);
        spnr_models.setAdapter(spinnerArrayAdapter);
    }

    private ArrayList<String> getModels() {
        ArrayList<String> modelsList = new ArrayList<>();
        File extStorageDir = new File(getExternalFilesDir("").toString() + "/FCD_App/Models");
        File[] list = extStorageDir.listFiles();
        if(list != null) {
            for (File file : list) {
                // Any file whose name ends with ".csv" counts as a model. The last four characters
                // are removed, so "ModelA.csv" is listed as "ModelA".
                if (file.getName().endsWith(".csv")) {
                    String model = file.toString();
                    model = model.substring(model.lastIndexOf("/") + 1, model.length()-4);
                    modelsList.add(model);
                }
            }
        }
        Collections.sort(modelsList, String.CASE_INSENSITIVE_ORDER);
        return modelsList;
    }

    /** Writes the details.csv file, which stores the site name, model, and serial number
     *
     * @param site_name The name of the site
     * @param model The name of the model
     * @param serial The entered serial number
     * @return Returns either an empty string if there was no error or returns the error message if
     * there was a problem writing the file
     */
    public String writeDetailsFile(String site_name, String model, String serial) {
        String site_name_real = site_name.replace(" ", "");
        try {
            // The details file sits in the site folder, which keeps its spaces, but its own name
            // drops them: site "North Weir" gives "Sites/North Weir/NorthWeirDetails.csv".
            // setFields and renameSite build the same path, so all three must change together.
            File detailsFile = new File(getExternalFilesDir("").toString() + "/FCD_App/Sites/" + site_name + "/" + site_name_real + "Details.csv");
            FileOutputStream fos = new FileOutputStream(detailsFile, false); //Prepare FileOutputStream. false = overwrite the file contents

            // The file holds one line, "name,model,serial", with no line ending. This is why
            // commas are reserved in site names: a comma would shift the fields that newRowData
            // splits out.
            fos.write((site_name+",").getBytes()); //Write site name to the file
            fos.write((model+",").getBytes());
            fos.write((serial).getBytes());

            fos.close(); //Close the FileOutputStream

            return "";
        }
        catch(Exception ex) {
            Log.i("ERROR", "Exception in writeDetailsFile() - SitesView.java");
            return ex.toString(); //Return the error string
        }
    }

    public void setFields(String site_name, EditText txt_name, Spinner spnr_models, EditText txt_serial){

        String site_name_real = site_name.replace(" ", "");
        File file = new File(getExternalFilesDir("").toString() + "/FCD_App/Sites/" + site_name + "/" + site_name_real + "Details.csv");
        // Any failure here, such as a missing file or fewer than three fields, is only logged. The
        // dialog then opens with whatever fields were already set.
        try {
            FileInputStream is = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String old_line = reader.readLine();
            reader.close();

            ArrayList<String> rowData = newRowData(old_line);

            txt_name.setText(rowData.get(0));
            String model = rowData.get(1); //Set default selection to one original model
            if(!model.equals(null))
                spnr_models.setSelection(spinnerArrayAdapter.getPosition(model));
            txt_serial.setText(rowData.get(2));
        } catch (Exception e) {
            Log.i("ERROR", "Exception in setFields() - SitesView.java");
        }
    }

    private void deleteSite(final String site){
        //Prepare alert
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setPositiveButton(getStringFromFile("delete"), null);
        dialogBuilder.setNegativeButton(getStringFromFile("cancel"), null);

        //Set custom View
        View view = View.inflate(this, R.layout.alert_standard_title_message, null);
        dialogBuilder.setView(view);
        TextView dialogText = view.findViewById(R.id.title);
        dialogText.setText(getStringFromFile("deleteSite")); //Set the text in the title area of the dialog
        TextView dialogMessageText = view.findViewById(R.id.message);
        dialogMessageText.setText(getStringFromFile("deleteSiteMessage"));

        //Create and show
        final AlertDialog alert = dialogBuilder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(dialogTextSize);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(dialogTextSize);

        //On positive button click
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(getExternalFilesDir("").toString() + "/FCD_App/Sites/" + site); //Look for the folder named [site] and return the path
                File[] contents = file.listFiles();
                // Only files directly in the site folder are deleted. File.delete on a directory
                // succeeds only once it is empty.
                for (File f : contents) { //Loop through each file within the site folder and delete them
                    f.delete();
                }
                file.delete(); //Delete the folder itself
                siteList.clear();
                getSiteFolders();
                adapter.notifyDataSetChanged();

                alert.dismiss();
            }
        });
        //The negative button will just close the dialog
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
    }

    /** Presents a popup to the user with a specific title and message
     *
     * @param title A string representing the title
     * @param message A string representing the message
     * @param spaces Not used
     */
    public void genericPopup(String title, String message, String spaces) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setPositiveButton(getStringFromFile("ok"), null);

        //Set custom View
        View view = View.inflate(this, R.layout.alert_standard_title_message, null);
        dialogBuilder.setView(view);
        TextView dialogText = view.findViewById(R.id.title);
        dialogText.setText(getStringFromFile(title));
        TextView dialogMessageText = view.findViewById(R.id.message);
        dialogMessageText.setText(getStringFromFile(message));

        //Create and show
        final AlertDialog alert = dialogBuilder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(dialogTextSize);
        //Set the Ok button to close the alert.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
    }

    /** Checks to see if a site name already exists
     *
     * @param siteName The string representing the site name
     * @return True if the site name already exists, false if it doesn't exist
     */
    public boolean siteNameExists(String siteName) {
        // Checks against the adapter's current contents, i.e. the folders found at the last
        // refresh, not the disk itself.
        for(int itr=0; itr<adapter.getCount(); itr++) {
            // The match is exact and case-sensitive, so "weir" is accepted when "Weir" exists,
            // even though the list sorts them side by side.
            if(adapter.getItem(itr).equals(siteName)) { //Compare the site names
                return true;
            }
        }
        return false;
    }

    public void showExistingNameAlert(String fileName) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setPositiveButton(getStringFromFile("ok"), null);

        //Set custom View
        View view = View.inflate(this, R.layout.alert_standard_title_message, null);
        dialogBuilder.setView(view);
        TextView dialogText = view.findViewById(R.id.title);
        dialogText.setText(getStringFromFile("existingSiteNameTitle"));
        TextView dialogMessageText = view.findViewById(R.id.message);
        // The site name is placed between two resource strings, so any spacing around it must come
        // from those strings.
        dialogMessageText.setText(getStringFromFile("existingSiteNameMessage1") + fileName + getStringFromFile("existingSiteNameMessage2"));

        //Create and show
        final AlertDialog alert = dialogBuilder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(dialogTextSize);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
    }

    /** Checks to see if a site name contains any invalid characters
     *
     * @param site_name The site name to check for invalid chars
     * @return True if the site name contains any invalid characters, false if not
     */
    public boolean checkInvalidChars(String site_name) {
        for (String reservedChar : ReservedChars) {
            if (site_name.contains(reservedChar)){
                return true;
            }
        }
        return false;
    }

    public ArrayList<String> newRowData(String old_line){
        // String.split drops trailing empty strings, so "Weir,M1," gives two entries, not three,
        // and reading index 2 in setFields throws.
        ArrayList<String> returnData = new ArrayList<String>(Arrays.asList(old_line.split(",")));

        for (int x=0; x<returnData.size(); x++){
            if (returnData.get(x).equals("\r\n")) {
                returnData.remove(x);
            }
        }
        return returnData;
    }

    /**
     * stringID is a resource name, not text. A name with no matching string resource gives
     * identifier 0, and getString then throws Resources.NotFoundException.
     */
    public String getStringFromFile(String stringID) { //Gets a string from resources\values\strings.xml
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(stringID, "string", packageName);
        return getString(resId);
    }

    public static String getSiteSelected() {
        return siteSelected;
    }
}
