/*
 * Backs a form for creating or editing a model, stored as a one-line comma-separated file named
 * after the model in FCD_App/Models under the app's external files directory. The static
 * ModelsView.modelSelected picks the mode: when it is empty a new model is started, otherwise that
 * model's file is loaded into the fields. Text and unit listeners recompute a theoretical volume
 * and a min–max tips range on every edit, using a volume held in shared preferences. Saving
 * validates the name and fields in a fixed order, then writes the file and closes the screen.
 */
package com.bradaria.fcapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;

public class SetupView extends AppCompatActivity
{
    Button save, cancel;
    EditText txt_model;
    EditText txt_catch, txt_bucket, txt_tolerance;
    TextView txt_theoretical;
    TextView txt_tips;
    RadioGroup radioGroup_catch, radioGroup_bucket;

    /**
     * Any of these substrings in a model name blocks saving, because the name becomes the file
     * name.
     */
    final String[] ReservedChars = {".", ",", "|", "\\", "?", "*", "<", "\"", ":", ";", "+", ">", "'", "\""};

    final boolean DEBUG_MODE = true;
    /**
     * Set by checkForRootFolder before init decides whether to create the Models folder.
     */
    public boolean rootFolderExists = false;

    /**
     * Last computed theoretical volume in mL. It is shared by calculateTips, which treats 0 as "no
     * result", and by saveFile, which writes it as the sixth field.
     */
    double theoreticalSize = 0;
    /**
     * Name the edited model had when loaded. saveSetup and saveFile compare against it to allow
     * keeping the same name and to delete the old file after a rename.
     */
    String initialModelName = "";

    public ArrayList<String> modelList = new ArrayList<>();

    /**
     * Button text size for the dialogs: 18 for the "normal" layout, 22 for "large", and left at 0
     * for any other layout value.
     */
    int dialogTextSize = 0;

    /**
     * True only when no model was selected on entry. Such a model never takes the rename path and
     * never deletes an old file.
     */
    boolean newModel = false;

    public final String MODELS_PREFS = "ModelsPrefs";
    SharedPreferences modelsPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_view);

        // The keyboard stays hidden when the screen opens, so it does not cover the form until a
        // field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        init();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void init()
    {
        // This preferences file supplies the "fcdVolume" value that calculateTips divides by the
        // theoretical size.
        modelsPrefs = getSharedPreferences(MODELS_PREFS, Context.MODE_PRIVATE);

        // mkdirs also creates the FCD_App parent if it is missing.
        checkForRootFolder();
        //Create root folder for models files
        if (!rootFolderExists)
            new File(getExternalFilesDir("").toString() + "/FCD_App/Models").mkdirs();

        // MainActivity.layoutUsed is static state set elsewhere; it is only read here to size
        // dialog buttons.
        if (MainActivity.layoutUsed.equals("normal"))
            dialogTextSize = 18;
        else if (MainActivity.layoutUsed.equals("large"))
            dialogTextSize = 22;

        //Initialise and set field values to 0 or selected model
        txt_model = findViewById(R.id.txt_model);
        txt_catch = findViewById(R.id.txt_catch);
        // Catch and bucket each need a value to compute a volume. Once either field is empty, the
        // volume is reset to 0 so calculateTips and saveFile do not use a stale result.
        txt_catch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (!txt_catch.getText().toString().equals("") && !txt_bucket.getText().toString().equals(""))
                {
                    calculateTheoretical();
                    calculateTips();
                }
                else
                {
                    txt_theoretical.setText("0.00 ml");
                    theoreticalSize = 0;
                    txt_tips.setText("N/A");
                }
            }
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        txt_bucket = findViewById(R.id.txt_bucket);
        txt_bucket.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (!txt_catch.getText().toString().equals("") && !txt_bucket.getText().toString().equals(""))
                {
                    calculateTheoretical();
                    calculateTips();
                }
                else
                {
                    txt_theoretical.setText("0.00 ml");
                    theoreticalSize = 0;
                    txt_tips.setText("N/A");
                }
            }
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        txt_tolerance = findViewById(R.id.txt_tolerance);
        txt_tolerance.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Unlike the other two watchers, tolerance only affects the tips range, so the
                // theoretical volume is left as it is.
                if (!txt_catch.getText().toString().equals("") && !txt_bucket.getText().toString().equals("") && !txt_tolerance.getText().toString().equals(""))
                    calculateTips();
                else
                    txt_tips.setText("N/A");
            }
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        txt_theoretical = findViewById(R.id.txt_theoretical);
        txt_tips = findViewById(R.id.txt_tips);

        //Get save and cancel buttons
        save = findViewById(R.id.btn_save);
        cancel = findViewById(R.id.btn_cancel);

        //Set units listener for catch size
        radioGroup_catch = findViewById(R.id.radioGroup_catch);
        // Checking mm by default means both groups start with a selection, so
        // calculateTheoretical's findViewById on the checked id finds a button.
        RadioButton radio_catchUnit = findViewById(R.id.radio_mmCatch);
        radio_catchUnit.setChecked(true);
        // Switching units changes the mm-converted size, so both results are recalculated even
        // when the fields are empty, in which case the sizes parse as 0.
        radioGroup_catch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                calculateTheoretical();
                calculateTips();
            }
        });
        //Set units listener for bucket size
        radioGroup_bucket = findViewById(R.id.radioGroup_bucket);
        RadioButton radio_bucketUnit = findViewById(R.id.radio_mmBucket);
        radio_bucketUnit.setChecked(true);
        radioGroup_bucket.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                calculateTheoretical();
                calculateTips();
            }
        });

        //Calculates FCD tips
        if (!txt_catch.getText().toString().equals("") && !txt_bucket.getText().toString().equals("") && !txt_tolerance.getText().toString().equals(""))
            calculateTips();
        else
            txt_tips.setText("N/A");

        // Loading runs last, after every listener is attached, so the setText and setChecked calls
        // in readFile fire the watchers and fill in the tips range.
        if (!ModelsView.modelSelected.equals(""))
        {
            readFile(ModelsView.modelSelected);
            // Read back from the field rather than from modelSelected, so it is exactly the text
            // readFile placed there.
            initialModelName = txt_model.getText().toString();
        }
        else
            newModel = true;
    }

    /**
     * Leaving by the back arrow clears the shared selection, so the next visit to this screen
     * starts as a new model unless one is picked again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            //Back arrow listener
            case android.R.id.home:
                //Resets model selected when going back
                ModelsView.modelSelected = "";

                //Resets keyboard behaviour
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //Checks whether the root folder for Models exists
    private void checkForRootFolder()
    {
        // Only the direct children of the external files directory are listed. rootFolderExists
        // becomes true only when one of them is a directory whose path equals the Models path.
        File externalRoot = new File(getExternalFilesDir("").toString());
        File[] externalDirectoryList = externalRoot.listFiles();
        if (externalDirectoryList != null) {
            for (File f : externalDirectoryList) {
                if (f.isDirectory() && f.toString().equals(getExternalFilesDir("").toString() + "/FCD_App/Models")) {
                    rootFolderExists = true;
                }
            }
        }
    }

    //Calculates what theoretical size of FCD should be
    public void calculateTheoretical()
    {
        // A field that is empty or does not parse as a number is treated as 0 because the
        // exceptions are swallowed, which leads to a volume of 0.
        double catchSize = 0;
        double bucketSize = 0;

        //Get catch size
        try
        {
            catchSize = Double.parseDouble(txt_catch.getText().toString());
        }
        catch (Exception e)
        {

        }
        //Get bucket size
        try
        {
            bucketSize = Double.parseDouble(txt_bucket.getText().toString());
        }
        catch (Exception e)
        {

        }

        //Get catch units
        RadioButton radio_catch = findViewById(radioGroup_catch.getCheckedRadioButtonId());
        //If units are inches, convert to mm
        if (radio_catch.getText().toString().equals("in"))
            catchSize = catchSize * 25.4;

        //Get bucket units
        RadioButton radio_bucket = findViewById(radioGroup_bucket.getCheckedRadioButtonId());
        //If units are inches, convert to mm
        if (radio_bucket.getText().toString().equals("in"))
            bucketSize = bucketSize * 25.4;

        //Calculate theoretical size of FCD
        theoreticalSize = Math.PI * Math.pow(catchSize / 2, 2) * bucketSize / 1000;
        // Volume of a cylinder in mm³ divided by 1000 to give mL. For example, catch 100 mm and
        // bucket 50 mm give π·50²·50/1000 ≈ 392.70 mL. A 2 in catch is first converted to 50.8 mm.
        txt_theoretical.setText(round(theoreticalSize, 2) + " mL");
    }

    //Calculate FCD tips
    public void calculateTips()
    {
        boolean invalidNumber = false;
        double FCD_Volume = 0;

        // An empty string is the default when the preference is missing, and that counts as
        // invalid, so the range shows N/A.
        String FCD_VolumeString = modelsPrefs.getString("fcdVolume", "");
        //If FCD volume is not empty
        if (!FCD_VolumeString.equals(""))
        {
            try
            {
                FCD_Volume = Double.parseDouble(FCD_VolumeString);
            } catch (Exception e) {
                invalidNumber = true;
            }
        }
        //If FCD volume is empty
        else
        {
            invalidNumber = true;
        }

        //Get tolerance value
        double tolerance = 0;
        try
        {
            tolerance = Double.parseDouble(txt_tolerance.getText().toString());
        }
        catch (Exception e)
        {
            invalidNumber = true;
        }

        // Requiring a non-zero size prevents dividing by zero. It also makes the range show N/A
        // while catch or bucket is empty.
        if (theoreticalSize != 0 && !invalidNumber)
        {
            //Calculate min and max tips
            double min = FCD_Volume / theoreticalSize * ((100 - tolerance) / 100);
            double max = FCD_Volume / theoreticalSize * ((100 + tolerance) / 100);

            //Set FCD tips label
            txt_tips.setText(round(min, 1) + " - " + round(max, 1));
        }
        else
            txt_tips.setText("N/A");
    }

    //Save button listener
    public void saveSetup(View view)
    {
        //Get model name from the model name text box
        String modelName = txt_model.getText().toString();

        //If model name is empty
        if (modelName.equals(""))
            genericPopup("error", "noModelNameEnteredMessage", "");
        //If model name is more than 100 characters
        else if (modelName.length() > 100)
            genericPopup("error", "modelNameTooLongMessage", "");
        //If model name contains invalid chars
        else if (checkInvalidChars(modelName))
            genericPopup("invalidCharsTitle", "invalidCharsMessage", "");
        //If model name already exists and is not the edited model's own name
        else if (modelNameExists(modelName) && (newModel || !modelName.equals(initialModelName)))
            showExistingNameAlert(modelName);
        //If any field is left blank
        else if (txt_catch.getText().toString().equals("") || txt_bucket.getText().toString().equals("") || txt_tolerance.getText().toString().equals(""))
            genericPopup("fieldsLeftBlankTitle", "fieldsLeftBlankMessage", "");
        //If no units have been selected
        else if (radioGroup_catch.getCheckedRadioButtonId() == -1 || radioGroup_bucket.getCheckedRadioButtonId() == -1)
            genericPopup("fieldsLeftBlankTitle", "fieldsLeftBlankMessage", "");
        //Save model
        else
        {
            // Reached only when every check above passed; each failed check shows one popup and
            // saves nothing.
            if (DEBUG_MODE)
                Log.i("DEBUG", "Saved!");

            //Saves file and gets exception info, if there was error
            String exceptionInfo = saveFile(modelName);
            //If no exception occurred
            if (exceptionInfo == "")
            {
                // The model list screen is not refreshed here; the selection in
                // ModelsView.modelSelected is also left unchanged on this path.
                this.finish();
            }
            else
            {
                //Show error message and read out exceptionInfo
                genericPopup("error", "probSavingModelMessage", exceptionInfo);
            }
        }
    }

    //Cancel button listener
    public void cancelSetup(View view)
    {
        ModelsView.modelSelected = "";

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.finish();
    }

    //Saves Model file with new setup or updated setup found in this view
    public String saveFile(String fileName)
    {
        // On a rename of an existing model, the old file is removed before the file under the new
        // name is written.
        if ((!initialModelName.equals(txt_model.getText().toString())) && !newModel)
        {
            File oldFile = new File(getExternalFilesDir("").toString() + "/FCD_App/Models/", initialModelName + ".csv");
            oldFile.delete();
        }

        try
        {
            File dataFile = new File(getExternalFilesDir("").toString() + "/FCD_App/Models/", fileName + ".csv");
            // Opened with append set to false, so an existing file of the same name is overwritten
            // rather than extended.
            FileOutputStream fileOutputStream = new FileOutputStream(dataFile, false);
            // Fields are written in a fixed order: catch, catch unit, bucket, bucket unit,
            // tolerance, theoretical volume. Each ends with a comma and there is no newline.
            // readFile reads them back by these positions, 0 to 5.
            fileOutputStream.write((txt_catch.getText().toString() + ",").getBytes());
            RadioButton radio_catchUnit = findViewById(radioGroup_catch.getCheckedRadioButtonId());
            fileOutputStream.write((radio_catchUnit.getText().toString() + ",").getBytes());
            fileOutputStream.write((txt_bucket.getText().toString() + ",").getBytes());
            RadioButton radio_bucketUnit = findViewById(radioGroup_bucket.getCheckedRadioButtonId());
            fileOutputStream.write((radio_bucketUnit.getText().toString() + ",").getBytes());
            fileOutputStream.write((txt_tolerance.getText().toString() + ",").getBytes());
            fileOutputStream.write((theoreticalSize + ",").getBytes());
            fileOutputStream.close();

            // An empty string means success; any exception is returned as text so saveSetup can
            // show it in the error popup.
            return "";
        }
        catch (Exception e)
        {
            return e.toString();
        }
    }

    //Reads selectedModel file and sets fields in setup view accordingly
    public void readFile(String fileName)
    {
        // The name shown is the selection itself, even if the file cannot be read.
        File modelFile = new File(getExternalFilesDir("").toString() + "/FCD_App/Models/" + fileName + ".csv");
        txt_model.setText(fileName);

        try
        {
            FileInputStream fileInputStream = new FileInputStream(modelFile);
            BufferedReader fileReader = new BufferedReader(new InputStreamReader(fileInputStream));
            // Only the first line is read, which holds the whole record because saveFile writes no
            // line breaks.
            String fileRowData = fileReader.readLine();
            fileReader.close();
            ArrayList<String> fieldsList = newRowData(fileRowData);

            // Any unit other than "mm" selects the inch button.
            txt_catch.setText(fieldsList.get(0));
            if (fieldsList.get(1).equals("mm"))
                ((RadioButton) findViewById(R.id.radio_mmCatch)).setChecked(true);
            else
                ((RadioButton) findViewById(R.id.radio_inchCatch)).setChecked(true);

            txt_bucket.setText(fieldsList.get(2));
            if (fieldsList.get(3).equals("mm"))
                ((RadioButton) findViewById(R.id.radio_mmBucket)).setChecked(true);
            else
                ((RadioButton) findViewById(R.id.radio_inchBucket)).setChecked(true);

            txt_tolerance.setText(fieldsList.get(4));

            // Set directly from the stored volume, while theoreticalSize itself is recomputed by
            // the watchers fired above.
            txt_theoretical.setText(round(Double.parseDouble(fieldsList.get(5)), 2) + " mL");
        }
        catch (Exception e)
        {
            // A missing, short or unparsable file stops at the first failing step, leaving the
            // fields filled so far; the failure is only logged.
            if (DEBUG_MODE)
                Log.i("ERROR", "Exception in readFile() - SetupView.java");
        }
    }

    //Checks string for reserved chars and returns true if any found
    public boolean checkInvalidChars(String modelName)
    {
        // Plain substring matching, so a single occurrence of any listed character anywhere in the
        // name returns true.
        for (String c : ReservedChars)
        {
            if (modelName.contains(c))
            {
                return true;
            }
        }

        return false;
    }

    //Checks if modelName already exists and returns true if it does
    public boolean modelNameExists(String modelName)
    {
        File root = new File(getExternalFilesDir("").toString() + "/FCD_App/Models");
        File[] directoryList = root.listFiles();
        if (directoryList != null) {
            for (File f : directoryList) {
                //Go through .csv files in Models folder
                if (f.getName().endsWith(".csv")) {
                    // The text after the last "/" without the four-character ".csv" suffix gives
                    // the model name; for example, ".../Models/Pump A.csv" becomes "Pump A".
                    // Matching is case-sensitive.
                    String fileName = f.toString();
                    //Get file name
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length() - 4);

                    if (fileName.equals(modelName))
                        return true;
                }
            }
        }
        return false;
    }

    //Shows Generic Popup
    public void genericPopup(String titleKey, String messageKey, String exceptionInfo)
    {
        // The title and message keys are names of string resources, which getStringFromFile looks
        // up at runtime.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getStringFromFile("ok"), null);

        View customTitle = View.inflate(this, R.layout.alert_standard_title_message, null);
        builder.setView(customTitle);

        TextView title = customTitle.findViewById(R.id.title);
        title.setText(getStringFromFile(titleKey));
        TextView message = customTitle.findViewById(R.id.message);

        // When exception text is given, it is added below the message under an "Exception Info:"
        // heading.
        if (exceptionInfo == "")
            message.setText(getStringFromFile(messageKey));
        else
            message.setText(getStringFromFile(messageKey) + "\n\r" + "\n\r" + "Exception Info:" + "\n\r" + exceptionInfo);

        final AlertDialog alert = builder.create();
        // getButton returns the buttons only after show, so their size and click listener must be
        // set afterwards.
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(dialogTextSize);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alert.dismiss();
            }
        });
    }

    //Shows 'Name already taken' popup
    public void showExistingNameAlert(String modelName)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getStringFromFile("ok"), null);

        View customTitle = View.inflate(this, R.layout.alert_standard_title_message, null);
        builder.setView(customTitle);

        TextView title = customTitle.findViewById(R.id.title);
        title.setText(getStringFromFile("existingModelNameTitle"));
        TextView message = customTitle.findViewById(R.id.message);
        message.setText(getStringFromFile("existingModelNameMessage1") + modelName + getStringFromFile("existingModelNameMessage2"));

        final AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(dialogTextSize);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alert.dismiss();
            }
        });
    }

    //Rounds value to x number of decimal places specified
    public double round(double value, int places) {
        // A negative scale is rejected before any rounding is done.
        if (places < 0) throw new IllegalArgumentException();

        // HALF_UP on scale 2 turns 392.6990 into 392.70; the result is converted back to a double,
        // so trailing zeros are not kept.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    //Splits string read from files into ArrayList by comma
    public ArrayList<String> newRowData(String rowData)
    {
        // String.split drops trailing empty strings, so the record's final comma does not add a
        // seventh element. For example, "100,mm,50,mm,10,392.7," gives six items.
        ArrayList<String> fileData = new ArrayList<String>(Arrays.asList(rowData.split(",")));

        for (int x = 0; x < fileData.size(); x++)
        {
            if (fileData.get(x).equals("\r\n"))
                fileData.remove(x);
        }

        return fileData;
    }

    //Gets string from strings.xml file
    public String getStringFromFile(String stringName)
    {
        String packageName = getPackageName();
        // getIdentifier returns 0 for an unknown name, and getString then throws
        // Resources.NotFoundException. Every key passed in must therefore exist as a string
        // resource.
        int resId = getResources().getIdentifier(stringName, "string", packageName);
        return getString(resId);
    }
}
