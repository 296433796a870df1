/*
 * Lists the .csv model files in the app's external FCD_App/Models folder by name without the
 * extension, sorted case-insensitively, and reloads them on each onResume. A tap stores the name
 * in the static modelSelected and opens SetupView; the add action opens it with an empty
 * selection. A long press stores the name and shows a popup whose delete item asks for
 * confirmation, removes the file and refreshes the list. A text field writes its value to the
 * "ModelsPrefs" preferences on every edit, the same file MainActivity seeds with a default.
 * MainActivity.layoutUsed is static and set in MainActivity.init, so that must run before this
 * activity is created.
 */
package com.bradaria.fcapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ModelsView extends AppCompatActivity {

    final boolean DEBUG_MODE = true;
    final String[] ReservedChars = {".", "|", "\\", "?", "*", "<", "\"", ":", ";", "+", ">", "'", "\""};
    public final String MODELS_PREFS = "ModelsPrefs";
    /**
     * Static, so the value outlives this activity instance and can be read from other classes; an
     * empty string is what is stored when no model is picked.
     */
    public static String modelSelected = "";
    /**
     * The adapter is built on this same list object, so clearing and refilling it followed by
     * notifyDataSetChanged updates the shown rows.
     */
    public ArrayList<String> modelList = new ArrayList<>();
    /**
     * Only checkForRootFolder sets this, and nothing here resets it to false.
     */
    public boolean rootFolderExists = false;
    public EditText txt_fcdVolume;
    public ArrayAdapter<String> adapter;
    SharedPreferences modelsPrefs;
    SharedPreferences.Editor editor;
    /**
     * Stays 0 when the layout tag is neither "normal" nor "large".
     */
    int dialogTextSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_view);
        // Keeps the soft keyboard closed when the screen opens, even though the volume field is
        // editable.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        init();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void init() {

        modelsPrefs = getSharedPreferences(MODELS_PREFS, Context.MODE_PRIVATE);


        checkForRootFolder();
        //Create a folder to hold the models and allow the user to save there own models
        if (!rootFolderExists) {
            // mkdirs creates FCD_App and Models together if both are absent.
            File file = new File(getExternalFilesDir("").toString() + "/FCD_App/Models");
            file.mkdirs();
        }

        //Determines what layout is being used
        if (MainActivity.layoutUsed.equals("normal")) {
            // 18 for the normal layout and 22 for large, the same values MainActivity uses.
            dialogTextSize = 18;
        } else if (MainActivity.layoutUsed.equals("large")) {
            dialogTextSize = 22;
        }

        txt_fcdVolume = findViewById(R.id.txt_fcdVolume);
        // Empty when nothing was saved yet; MainActivity.init writes "653" when the stored value
        // is empty.
        txt_fcdVolume.setText(modelsPrefs.getString("fcdVolume", ""));
        // The watcher is attached after setText, so filling the field from preferences does not
        // save it straight back.
        txt_fcdVolume.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change saves the whole current text, e.g. typing 7 after "653" stores
                // "6537"; clearing the field stores "".
                saveFCDVolume();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_view_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_addSite:
                // A long press leaves its model selected; the add action starts an empty setup.
                modelSelected = "";
                Intent intent = new Intent(this, SetupView.class);
                startActivity(intent);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any selection is cleared when this screen comes back to the front.
        modelSelected = "";
        //Make sure the list array is clear and populate the list;
        modelList.clear();
        // getModelFiles only appends, so without the clear above each resume would list every
        // model again.
        getModelFiles();
        // A new adapter is created on every resume, and the notify call below acts on that fresh
        // adapter.
        populateListView();
        adapter.notifyDataSetChanged();

    }

    public void saveFCDVolume() {
        editor = modelsPrefs.edit();
        editor.putString("fcdVolume", txt_fcdVolume.getText().toString());
        editor.apply();
    }

    //Method used to check for the root folder "Models".
    private void checkForRootFolder() {
        // listFiles gives null when the path is not a readable directory, hence the check.
        File[] filesInRoot = new File(getExternalFilesDir("").toString()).listFiles();
        if (filesInRoot != null) {
            for (File file : filesInRoot) {
                if (file.isDirectory()) {
                    if (file.toString().equals(getExternalFilesDir("").toString() + "/FCD_App/Models")) {
                        rootFolderExists = true;
                    }
                }
            }
        }
    }

    private void populateListView() {
        adapter = new ArrayAdapter<String>(this, R.layout.list_item, modelList);
        final ListView list = findViewById(R.id.list_models);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is the display name from modelList, without path or ".csv".
                modelSelected = list.getItemAtPosition(i).toString();
                Intent intent = new Intent(ModelsView.this, SetupView.class);
                startActivity(intent);
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup's delete handler reads modelSelected only when the item is tapped, by
                // which time the line below has set it.
                showPopup(view);
                modelSelected = list.getItemAtPosition(position).toString();
                return true;
            }
        });
    }

    private void getModelFiles() {
        File[] filesInDir = new File(getExternalFilesDir("").toString()+"/FCD_App/Models").listFiles();
        if(filesInDir!=null) {
            for (File file : filesInDir) {
                // Only .csv files are listed; MainActivity.getNumOfModels counts every entry in
                // the folder.
                if (file.getName().endsWith(".csv")) {
                    String currentFile = file.toString();

                    //We will strip off the path and the .csv extension only leaving the name we want to show
                    String file_Name = currentFile.substring(currentFile.lastIndexOf("/") + 1);
                    // Drops the last four characters, ".csv", e.g. ".../Models/TB3_0-2mm.csv"
                    // gives "TB3_0-2mm.csv" and then "TB3_0-2mm".
                    String dispName = file_Name.substring(0, file_Name.length() - 4);

                    modelList.add(dispName);
                }
            }

        }
        // Case-insensitive order, so a name in lower case sorts beside the same name in capitals.
        Collections.sort(modelList, String.CASE_INSENSITIVE_ORDER);
    }

    //Method used to show the popup when a model is selected. Allows for deleting file.
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.model_pop_up_menu, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        // Uses modelSelected as it stands at tap time, the name set by the long
                        // press.
                        deleteModel(modelSelected);
                        break;
                }
                return true;
            }
        });


    }

    //Method that asks for confirmation and then deletes the model's .csv file.
    private void deleteModel(final String modelToDelete) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Both buttons start with null listeners; each is replaced after show(), so neither closes
        // the dialog by itself.
        builder.setPositiveButton(getStringFromFile("delete"), null);
        builder.setNegativeButton(getStringFromFile("cancel"), null);

        View view = View.inflate(this, R.layout.alert_standard_title_message, null);
        builder.setView(view);
        TextView alert_title = view.findViewById(R.id.title);
        alert_title.setText(getStringFromFile("deleteModelTitle"));
        TextView alert_message = view.findViewById(R.id.message);
        alert_message.setText(getStringFromFile("deleteModelMessage"));

        final AlertDialog alert = builder.create();
        alert.show();
        // With a dialogTextSize of 0 the button text is set to size 0.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(dialogTextSize);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(dialogTextSize);

        //Delete the model file
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds ".csv" back to the display name, the reverse of the stripping in
                // getModelFiles.
                File file = new File(getExternalFilesDir("").toString() + "/FCD_App/Models/" + modelToDelete + ".csv");
                file.delete();
                // The list is rebuilt from the folder rather than the deleted name being removed
                // from it, so it matches what is left on disk.
                modelList.clear();
                getModelFiles();
                adapter.notifyDataSetChanged();
                alert.dismiss();
            }
        });
        //Exit this alert box
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }

    /**
     * Resolves a string resource by name, e.g. "delete" to R.string.delete; an unknown name gives
     * identifier 0 and getString then throws Resources.NotFoundException.
     */
    public String getStringFromFile(String name) {
        String packageName = this.getPackageName();
        return this.getString(getResources().getIdentifier(name, "string", packageName));
    }


}//End of Model View Class
