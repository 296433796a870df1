/*
 * Runs one calibration session for a site. It fills a form with time, date, model, serial, notes,
 * expected tip range and volume, either fresh or from a saved CSV. It then collects tip counts
 * streamed from a Bluetooth sensor into a numbered test list and writes everything back to the
 * site's calibration CSV. init picks the mode from SiteFileListView.fileSelected: an empty value
 * creates a new file name and loads defaults from the site's Details.csv, while any other value
 * loads the saved file read-only until the user confirms editing. The Bluetooth helper calls back
 * through the BtEvents methods with connection state, counts, version, battery voltage and buzzer
 * state, and the activity sends single-letter commands through Bluetooth.connectedThread.
 */
package com.bradaria.fcapp;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class CalibrationView extends AppCompatActivity implements View.OnClickListener, BtEvents {

    /**
     * Gates the Log.i debug messages in the focus listeners and in getVersion.
     */
    final boolean DEBUG_MODE = true;  // If true, debugging in Logcat turned on

    /**
     * Bluetooth helper built in init with this activity registered as its event listener; its
     * connected flag decides whether the exit command is sent when leaving the page.
     */
    Bluetooth bt;

    TextView date, time;
    EditText txt_serial, txt_notes;
    Spinner spnr_models;
    /**
     * Holds the model names from getModels; setAllFields and setModelSerialFields look saved model
     * names up in it, so it must be filled before they run.
     */
    public ArrayAdapter<String> spinnerArrayAdapter;

    TextView lbl_versionDeviceName, versionNum, battVoltage;
    TextView lbl_calcTips, lbl_measuredTips, lbl_fcdVolume;
    /**
     * Shows the connected device name, or the noDevice string after disconnectFromDevice.
     */
    public static TextView btDevice;

    private Button btn_start, btn_disconnect, btn_stop;
    private Button btn_delete;
    Button btn_bzrOn, btn_bzrOff, btn_bzrFull;
    Button finish;
    ListView list_tests;

    Calendar c;
    String siteName, fileName;
    String year, month, day, hour, minute;
    File file;
    /**
     * True while a saved calibration is shown read-only. It hides the refresh and settings menu
     * items and blocks test selection, and the edit confirmation sets it back to false.
     */
    boolean fileExisted = false;
    /**
     * dataMissing blocks Bluetooth startup and forces initialModel and initialSerial to empty
     * strings; detailsFileMissing makes checkDefaultsChanged write Details.csv whether or not the
     * model or serial changed.
     */
    boolean dataMissing = false, detailsFileMissing = false;

    View dialogView;
    int dialogTextSize = 0;
    /**
     * Original background of the buzzer buttons, captured in settingsPopup before any border is
     * applied, so the two unselected buttons can be restored.
     */
    Drawable buttonBackground;
    /**
     * Model and serial as they stood at the end of init; checkDefaultsChanged compares the current
     * values against them to decide whether Details.csv must be rewritten.
     */
    String initialModel, initialSerial;

    // Menu Items
    MenuItem editItem, bluetoothItem, settingsItem;

    // SharedPrefs
    public final String MODELS_PREFS = "ModelsPrefs";
    SharedPreferences modelsPrefs;

    CountDownTimer timer;
    /**
     * Set true by the disconnect button and reset to false by disconnectFromDevice.
     */
    boolean disconnecting = false;

    /**
     * Number given to the next test label. It starts at 1 for a new calibration, becomes the
     * loaded count plus one in setAllFields, and follows each addition and deletion.
     */
    int numOfTests = 1;
    public ArrayList<String> testsArray = new ArrayList<>();
    public ArrayAdapter<String> testsAdapter;
    /**
     * selectedListItem is the highlighted test row, or -1 when none is selected; the delete button
     * is enabled only while it is not -1.
     */
    int selectedListItem = -1, retriesLimit = 20;

    /* Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calibration_view);
        // init runs after setContentView because it looks up every view by its id.
        init();
        // Keeps the soft keyboard hidden when the page opens, even though the page has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void init(){
        bt = new Bluetooth(this, CalibrationView.this);
        bt.addBTEventListener(this);

        // SharedPrefs
        modelsPrefs = getSharedPreferences(MODELS_PREFS, Context.MODE_PRIVATE);

        // dialogTextSize stays 0 when the layout in use is neither normal nor large.
        if(MainActivity.layoutUsed.equals("normal")){
            // Size for AlertDialogs
            dialogTextSize = 18;
        }
        else if (MainActivity.layoutUsed.equals("large")){
            dialogTextSize = 22;
        }

        btDevice = findViewById(R.id.btDevice);

        btn_start = findViewById(R.id.btn_start);
        btn_start.setOnClickListener(this);
        // Start, stop, disconnect and delete all begin disabled. deviceConnectedScreenUpdate
        // enables start and disconnect once a device connects, and after that the start and stop
        // buttons toggle each other.
        btn_start.setEnabled(false);

        btn_stop = findViewById(R.id.btn_stop);
        btn_stop.setOnClickListener(this);
        btn_stop.setEnabled(false);

        btn_disconnect = findViewById(R.id.disconnect);
        btn_disconnect.setOnClickListener(this);
        btn_disconnect.setEnabled(false);

        btn_delete = findViewById(R.id.delete);
        btn_delete.setOnClickListener(this);
        btn_delete.setEnabled(false);

        date = findViewById(R.id.lbl_date);
        time = findViewById(R.id.lbl_time);

        txt_serial = findViewById(R.id.txt_serial);
        txt_serial.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the serial field clears any test selection and disables delete.
                if (hasFocus){
                    if (DEBUG_MODE){ Log.i("DEBUG", "FOCUS ELSEWHERE"); }
                    selectedListItem = -1;
                    btn_delete.setEnabled(false);
                }
            }
        });
        txt_notes = findViewById(R.id.txt_notes);
        txt_notes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The notes field clears the test selection in the same way as the serial field.
                if (hasFocus){
                    if (DEBUG_MODE){ Log.i("DEBUG", "FOCUS ELSEWHERE"); }
                    selectedListItem = -1;
                    btn_delete.setEnabled(false);
                }
            }
        });

        spnr_models = findViewById(R.id.spnr_models);
        spnr_models.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> spnr_models, View arg1, int arg2, long arg3) {
                setModelTips(); // Done to update recommended tips
            }
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        lbl_calcTips = findViewById(R.id.lbl_calcTips);
        lbl_measuredTips = findViewById(R.id.lbl_measuredTips);
        lbl_fcdVolume = findViewById(R.id.lbl_fcdVolume);

        finish = findViewById(R.id.btn_save);

        list_tests = findViewById(R.id.list_tests);
        list_tests.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection works only while editing is allowed. Tapping the selected row again
                // deselects it, and tapping another row moves the selection there.
                if(!fileExisted) {
                    if (position != selectedListItem) {
                        view.setSelected(true);
                        selectedListItem = position;
                        btn_delete.setEnabled(true);
                    }
                    else{
                        view.setSelected(false);
                        selectedListItem = -1;
                        btn_delete.setEnabled(false);
                    }
                }
            }
        });

        // The spinner must be filled before setModelSerialFields or setAllFields, which select
        // saved model names by their adapter position.
        loadModelsSpinner();

        siteName = SiteFileListView.siteName; // Getting passed siteName

        if(SiteFileListView.fileSelected.equals("")) { // "fileSelected" Empty means user pressed new calibration button
            // New calibration: the Details.csv defaults load first, then the time stamp and file
            // name are created. The volume label must be set before setModelTips, which parses it.
            setModelSerialFields();
            createCalibrationFile();

            // The volume comes from shared preferences with a mL suffix added; setModelTips and
            // saveCalibration strip the suffix again.
            lbl_fcdVolume.setText(modelsPrefs.getString("fcdVolume", "") + " mL");
            setModelTips();
        }
        else {      // Calibration file selected
            // An existing calibration is loaded from the site folder under the selected name plus
            // .csv.
            fileName = SiteFileListView.fileSelected;
            setAllFields();

            fileExisted = true;
        }

        // Check if global fcd values have been found in sharedPrefs
        if(modelsPrefs.getString("fcdVolume", "").equals("")) {
            // The alert shown here closes the activity when the user presses OK.
            dataMissing = true;
            fcdVolumeNotFound();
        }

        // If data wasn't missing, save the initial model and serial number selected
        if(!dataMissing){
            // Captured after the defaults or the saved file have loaded, so that later checks
            // detect only changes the user made.
            initialModel = spnr_models.getSelectedItem().toString();
            initialSerial = txt_serial.getText().toString();
        }
        // Otherwise set them to values which will ensure they are saved - done if Details.csv is ever missing
        else{
            initialModel = "";
            initialSerial = "";
        }

        // If file previously existed, prevent any edits
        if(fileExisted){
            spnr_models.setEnabled(false);
            txt_serial.setEnabled(false);
            txt_notes.setEnabled(false);
        }
        // Otherwise start BT
        else{
            // Bluetooth starts here only for a new calibration with complete data; a saved
            // calibration starts it through editCheckAlert instead.
            if(!dataMissing) { startBluetooth(); }
        }

        // The title is the calibration file name without its .csv extension.
        getSupportActionBar().setTitle(fileName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.calibration_view_actions, menu);

        editItem = menu.findItem(R.id.action_edit);
        bluetoothItem = menu.findItem(R.id.action_refresh);
        settingsItem = menu.findItem(R.id.action_settings);

        // A saved calibration shows only the edit action; a new or unlocked one shows refresh and
        // settings.
        if(fileExisted){
            bluetoothItem.setVisible(false);
            settingsItem.setVisible(false);
        }
        else{
            editItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                editCheckAlert();
                return true;
            case R.id.action_refresh:
                // Refresh empties the discovered device list before starting a new discovery.
                bt.listAdapter.clear();
                bt.listAdapter.notifyDataSetChanged();
                bt.startDiscovery();
                bt.deviceList();
                return true;
            case R.id.action_settings:
                if(bt.connected){ settingsPopup(); }    // Only let popup open if connected to sensor
                else{ noBluetoothAlert(); }             // Otherwise, give alert message
                return true;
            case android.R.id.home:
                // Up navigation rewrites Details.csv when it was missing; the back button goes
                // straight to closePage and skips this step.
                if(detailsFileMissing){
                    checkDefaultsChanged();
                }
                closePage();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed(){
        closePage();
    }

    /**
     * Leaves the page without saving. It exits measuring mode on a connected sensor, unregisters
     * the Bluetooth receiver and tears down the connection before finishing.
     */
    public void closePage(){
        // The command must be sent before disconnectFromDevice runs, because that method nulls
        // Bluetooth.connectedThread.
        if (bt.connected) { Bluetooth.connectedThread.write("I".getBytes()); }

        bt.unregisterBTReceiver();
        disconnectFromDevice();
        bt.disconnectedProperly = true;
        finish();
    }

    public void loadModelsSpinner() {
        // Each model CSV becomes one entry; the two layouts style the closed spinner and its
        // drop-down list separately.
        spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_selected_item, getModels());
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_items);
        spnr_models.setAdapter(spinnerArrayAdapter);
    }

    public void finishCalibration(View view) {
        if (bt.connected) { Bluetooth.connectedThread.write("I".getBytes()); }  // Exits measuring mode on sensor

        // A calibration that could not be written keeps the page open, so its data is not lost.
        if (!saveCalibration()) {
            Toast.makeText(this, getStringFromFile("probSavingCalibrationMessage"), Toast.LENGTH_LONG).show();
            return;
        }
        // Details.csv is updated only after the calibration itself has been written.
        checkDefaultsChanged();

        bt.disconnectedProperly = true;
        // Uses the same ordered shutdown as closePage, but only after a successful save.
        bt.unregisterBTReceiver();

        disconnectFromDevice();
        finish();
    }

    public boolean saveCalibration() {
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            // FileItems -- line 0
            fos.write((time.getText().toString()+",").getBytes());
            fos.write((date.getText().toString()+",").getBytes());
            fos.write((spnr_models.getSelectedItem().toString()+",").getBytes());
            fos.write(("\""+txt_serial.getText().toString()+"\",").getBytes()); // Serial Number saved as string
            fos.write(("\""+txt_notes.getText().toString()+"\",").getBytes());
            fos.write((lbl_calcTips.getText().toString()+",").getBytes());
            fos.write((lbl_fcdVolume.getText().toString().replace(" mL", "") + "\r\n").getBytes());  // Remove mL

            // Tests saved on line 1
            for (int i=0;i<testsArray.size();i++) {
                fos.write((testsArray.get(i)).getBytes());

                //Don't add a comma at the end
                if (i != testsArray.size()-1) {
                    fos.write(",".getBytes());
                }
            }

            return true;
        }
        catch (Exception e){
            Log.i("ERROR", "Exception in saveCalibration() - CalibrationView.java");
            return false;
        }
    }

    /**
     * Rewrites the site's Details.csv as siteName,model,serial when the model or serial differs
     * from the values captured in init, or when the file was missing. Errors are only logged.
     */
    public void checkDefaultsChanged() {
        // If different model/serial selected, write to Details.csv
        if(!initialModel.equals(spnr_models.getSelectedItem().toString()) || !initialSerial.equals(txt_serial.getText().toString()) || detailsFileMissing) {
            String newSiteName = siteName.replace(" ", "");
            try {
                // The file sits in the site folder and is named after the site with spaces
                // removed; for example, site Site A gives SiteADetails.csv.
                File detailsFile = new File(getExternalFilesDir("").toString()+"/FCD_App/Sites/"+siteName+"/"+newSiteName+"Details.csv");

                FileOutputStream fos = new FileOutputStream(detailsFile, false);
                fos.write((siteName+",").getBytes());
                fos.write((spnr_models.getSelectedItem().toString()+",").getBytes());
                fos.write(txt_serial.getText().toString().getBytes());

                fos.close();
            }
            catch (Exception e){
                Log.i("ERROR", "Exception in checkDefaultsChanged() - CalibrationView.java");
            }
        }
    }

    /**
     * Lists the files in the Models folder, keeps only those ending in .csv, and returns their
     * names without path or extension, sorted case-insensitively.
     */
    private ArrayList<String> getModels(){
        ArrayList<String> modelsArray = new ArrayList<>();

        File[] modelsList = new File(getExternalFilesDir("")+ "/FCD_App/Models").listFiles();

        for (File model : modelsList){
            if (model.getName().endsWith(".csv")){
                String fileName = model.toString();
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length() -4);
                modelsArray.add(fileName);
            }
        }

        Collections.sort(modelsArray, String.CASE_INSENSITIVE_ORDER);

        return modelsArray;
    }

    /**
     * Loads a saved calibration into the form and the test list by reading the two lines written
     * by saveCalibration. Any failure is only logged, leaving the remaining fields as they were.
     */
    public void setAllFields() {
        try { // FileItems -- line 0
            // Open the selected calibration file
            file = new File(getExternalFilesDir("")+"/FCD_App/Sites/"+siteName, fileName+".csv");
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

            ArrayList<String> rowData1 = newRowData(reader.readLine());

            time.setText(rowData1.get(0));
            date.setText(rowData1.get(1));

            String model = rowData1.get(2);
            if(!model.equals(null)) {
                // Selects the saved model by its position in the adapter that loadModelsSpinner
                // filled beforehand.
                int spinnerPosition = spinnerArrayAdapter.getPosition(model);
                spnr_models.setSelection(spinnerPosition);
            }

            txt_serial.setText(rowData1.get(3).replace("\"", "")); // Remove quotes from string
            txt_notes.setText(rowData1.get(4).replace("\"", ""));   // Remove quotes from string
            lbl_calcTips.setText(rowData1.get(5));
            // The volume is stored without a unit, so the suffix is added back for display.
            lbl_fcdVolume.setText(rowData1.get(6) + " mL");

            // Tests saved on line 1
            ArrayList<String> rowData2 = newRowData(reader.readLine());
            reader.close();

            // Tests are appended with their saved T-numbers kept as they are.
            for (int i=0; i<rowData2.size();i++) {
                testsArray.add(rowData2.get(i));
            }

            // The next test number continues after the loaded ones; for example, three loaded
            // tests make the next one T4.
            numOfTests = testsArray.size()+1;

            populateList();
        }
        catch (Exception e){
            Log.i("ERROR", "Exception in setAllFields() - CalibrationView.java");
        }
    }

    /**
     * Fills the model and serial defaults for a new calibration from the site's Details.csv, whose
     * single line is siteName,model,serial. If reading fails for any reason, the file is treated
     * as missing and an alert is shown; detailsFileMissing then forces the file to be rewritten
     * later.
     */
    public void setModelSerialFields() {
        String newSiteName = siteName.replace(" ", "");
        File detailsFile = new File(getExternalFilesDir("")+"/FCD_App/Sites/"+siteName+"/"+newSiteName+"Details.csv");

        try { // FileItems -- line 0
            FileInputStream fis = new FileInputStream(detailsFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

            ArrayList<String> rowData1 = newRowData(reader.readLine());
            reader.close();

            String model = rowData1.get(1);
            if(!model.equals(null)) {
                int spinnerPosition = spinnerArrayAdapter.getPosition(model);
                spnr_models.setSelection(spinnerPosition);
            }

            txt_serial.setText(rowData1.get(2));
        }
        catch (Exception e){
            detailsFileMissing = true;
            detailFilesNotFound();
            Log.i("ERROR", "Exception in setModelSerialFields() - CalibrationView.java");
        }
    }

    /**
     * Computes the expected tip range shown in lbl_calcTips from the volume label and the selected
     * model file. The first line of that file holds the tolerance in percent at index 4 and the
     * recommended tips at index 5. The range is the volume divided by the recommended tips,
     * widened by the tolerance in each direction and rounded to one decimal.
     */
    public void setModelTips() {
        // Tolerance and recommended tips are read from the model file
        String tipsString = lbl_fcdVolume.getText().toString().replace(" mL", "");
        double tips, recommendedTips, tolerance;

        try {
            File file = new File(getExternalFilesDir("")+"/FCD_App/Models/"+spnr_models.getSelectedItem().toString()+".csv");

            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

            ArrayList<String> rowData = newRowData(reader.readLine());
            reader.close();

            tolerance = Double.parseDouble(rowData.get(4));
            recommendedTips = Double.parseDouble(rowData.get(5));
        }
        catch (Exception e){
            // Missing or unreadable model data zeroes both values so the range falls back to N/A,
            // and the alert shown here closes the page.
            tolerance = 0;
            recommendedTips = 0;
            dataMissing = true;
            modelNotFound();

            Log.i("ERROR", "Exception in setModelTips() - CalibrationView.java");
        }

        boolean error = false;

        try {
            tips = Double.parseDouble(tipsString);
        }
        catch (Exception e){
            // An unparsable volume also leads to N/A; for example, an empty volume preference
            // leaves an empty string here.
            tips = 0;
            error = true;
        }

        // Example: volume 500, recommended tips 250 and tolerance 10 give percent 2.0, top 2.2 and
        // bottom 1.8, displayed as 1.8 - 2.2. A zero recommended count is excluded so the division
        // never runs on it.
        if (recommendedTips != 0 && !error) {
            double percent = tips / recommendedTips;
            double top = percent * ((100+tolerance)/100);
            double bottom = percent * ((100-tolerance)/100);

            lbl_calcTips.setText(round(bottom,1) + " - " + round(top,1));
        }
        else{
            lbl_calcTips.setText("N/A");
        }
    }

    /**
     * Stamps a new calibration with the current local date and time. It builds the file name from
     * the site name without spaces, then yyyyMMdd, then HHmm, joined by underscores, inside the
     * site folder. The file itself is only created later by saveCalibration.
     */
    public void createCalibrationFile(){
        c = Calendar.getInstance();

        year = String.format("%02d", c.get(Calendar.YEAR));
        // Calendar months are zero-based, hence the +1; %02d pads single digits, so 9 becomes 09.
        month = String.format("%02d", (c.get(Calendar.MONTH)+1));
        day = String.format("%02d", c.get(Calendar.DAY_OF_MONTH));

        hour = String.format("%02d", c.get(Calendar.HOUR_OF_DAY));
        minute = String.format("%02d", c.get(Calendar.MINUTE));

        // The numeric date is reformatted in the device's locale style before it is displayed.
        setDateFormat(day+"/"+month+"/"+year);
        time.setText(hour + ":" + minute);

        String newSiteName = siteName.replace(" ", "");
        fileName = newSiteName + "_" + year+month+day + "_" +hour+minute;
        file = new File(getExternalFilesDir("")+"/FCD_App/Sites/"+siteName, fileName+".csv");
    }

    /**
     * Splits one CSV line on commas that lie outside double quotes: the lookahead accepts a comma
     * only when an even number of quote characters follows it. Example: a,"b,c",d yields a, "b,c"
     * and d. The -1 limit keeps trailing empty fields, so an empty notes column still occupies its
     * index. A null line throws NullPointerException, which the callers' catch blocks absorb.
     */
    public ArrayList<String> newRowData(String line){
        ArrayList<String> rowData = new ArrayList<String>(Arrays.asList(line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1)));

        // Removes \r\n from the last column
        for (int i=0;i<rowData.size();i++) {
            if(rowData.get(i).equals("\r\n")){
                rowData.remove(i);
            }
        }
        return rowData;
    }

    /**
     * Binds a new adapter to the current testsArray object. This is needed after renumberTestArray
     * swaps in a new list, because an existing adapter would still show the old one.
     */
    private void populateList() {
        // Create ArrayAdapter using the testsArray
        testsAdapter = new ArrayAdapter<String>(this, R.layout.list_item_small, testsArray);

        // Set the ArrayAdapter as the ListView's adapter
        list_tests.setAdapter(testsAdapter);

        scrollMyListViewToBottom();
    }

    private void addTest(){
        // Records the displayed count as the next numbered test, for example T3: 57.
        testsArray.add("T" + numOfTests + ": " + lbl_measuredTips.getText().toString());
        numOfTests ++;
    }

    /**
     * Parses a dd/MM/yyyy string and shows it in the device's system date format.
     */
    public void setDateFormat(String dateString){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date parsedDate = null;

        try {
            parsedDate = sdf.parse(dateString);
        }
        catch (Exception e){
            Log.i("ERROR", "Exception in setDateFormat() - CalibrationView.java");
        }

        java.text.DateFormat myDateFormat = DateFormat.getDateFormat(this);
        String finalString = myDateFormat.format(parsedDate);

        date.setText(finalString);
    }

    /**
     * Asks whether to edit a saved calibration. Confirming unlocks the form, starts Bluetooth and
     * switches the menu to refresh and settings. It relies on the menu item fields that
     * onCreateOptionsMenu sets.
     */
    public void editCheckAlert(){
        AlertDialog.Builder build = new AlertDialog.Builder(this);

        //Set title
        build.setPositiveButton(getStringFromFile("yes"), null);
        build.setNegativeButton(getStringFromFile("no"), null);
        View customTitle = View.inflate(this, R.layout.alert_standard_title_message, null);
        build.setView(customTitle);
        TextView title = customTitle.findViewById(R.id.title);
        title.setText(getStringFromFile("edit"));

        TextView message = customTitle.findViewById(R.id.message);
        message.setText(getStringFromFile("editMessage"));

        final AlertDialog alert = build.create();
        alert.show();

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(dialogTextSize);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(dialogTextSize);

        // Set Onclick methods of OK and Cancel buttons
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing fileExisted also re-enables test selection in the list click handler.
                fileExisted = false;
                startBluetooth();
                spnr_models.setEnabled(true);
                txt_serial.setEnabled(true);
                txt_notes.setEnabled(true);
                bluetoothItem.setVisible(true);
                settingsItem.setVisible(true);
                editItem.setVisible(false);

                alert.dismiss();
            }
        });

        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }

    /**
     * Shows an error for an unreadable model file; OK closes the activity.
     */
    public void modelNotFound(){
        AlertDialog.Builder build = new AlertDialog.Builder(this);

        //Set title
        build.setPositiveButton(getStringFromFile("ok"), null);
        View customTitle = View.inflate(this, R.layout.alert_standard_title_message, null);
        build.setView(customTitle);
        TextView title = customTitle.findViewById(R.id.title);
        title.setText(getStringFromFile("error"));

        TextView message = customTitle.findViewById(R.id.message);
        message.setText(getStringFromFile("modelNotFoundMessage"));

        final AlertDialog alert = build.create();
        alert.show();
        // Prevent alert from disappearing when canceled
        alert.setCanceledOnTouchOutside(false);

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(dialogTextSize);

        // Set Onclick method of OK button
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                finish();
            }
        });
    }

    /**
     * Shows the error for a missing volume preference; OK closes the activity, so the page never
     * continues without a volume.
     */
    public void fcdVolumeNotFound(){
        AlertDialog.Builder build = new AlertDialog.Builder(this);

        //Set title
        build.setPositiveButton(getStringFromFile("ok"), null);
        View customTitle = View.inflate(this, R.layout.alert_standard_title_message, null);
        build.setView(customTitle);
        TextView title = customTitle.findViewById(R.id.title);
        title.setText(getStringFromFile("error"));

        TextView message = customTitle.findViewById(R.id.message);
        message.setText(getStringFromFile("fcdVolumeNotFoundMessage"));

        final AlertDialog alert = build.create();
        alert.show();
        // Prevent alert from disappearing when canceled
        alert.setCanceledOnTouchOutside(false);

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(dialogTextSize);

        // Set Onclick method of OK button
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                finish();
            }
        });
    }

    /**
     * Reports a missing Details.csv but keeps the page open; because detailsFileMissing is set,
     * the file is rewritten on save or up navigation.
     */
    public void detailFilesNotFound(){
        AlertDialog.Builder build = new AlertDialog.Builder(this);

        //Set title
        build.setPositiveButton(getStringFromFile("ok"), null);
        View customTitle = View.inflate(this, R.layout.alert_standard_title_message, null);
        build.setView(customTitle);
        TextView title = customTitle.findViewById(R.id.title);
        title.setText(getStringFromFile("error"));

        TextView message = customTitle.findViewById(R.id.message);
        message.setText(getStringFromFile("detailsNotFoundMessage"));

        final AlertDialog alert = build.create();
        alert.show();
        // Prevent alert from disappearing when canceled
        alert.setCanceledOnTouchOutside(false);

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(dialogTextSize);

        // Set Onclick method of OK button
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }

    /**
     * Rounds half up to the given number of decimals through BigDecimal, which starts from the
     * exact binary value of the double. For example, 1.25 becomes 1.3 and 1.24 becomes 1.2;
     * negative places are rejected.
     */
    public double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Looks up a string resource by its name at runtime; an unknown name yields id 0, and
     * getString then throws Resources.NotFoundException.
     */
    public String getStringFromFile (String stringID) {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(stringID, "string", packageName);
        return getString(resId);
    }

    /**
     * Registers the Bluetooth receiver, asks the user to enable the adapter if it is off, then
     * starts discovery and the device list. A device without a Bluetooth adapter closes the page.
     */
    public void startBluetooth(){
        bt.startReceiver();

        if (bt.btAdapter == null){
            finish();
        }
        else{
            if (!bt.btAdapter.isEnabled()){
                turnOnBT();
            }

            bt.startDiscovery();
            bt.deviceList();
        }
    }

    @Override
    public void turnOnBT(){
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Shows the system prompt that asks the user to switch Bluetooth on, tagged with request
        // code 1.
        startActivityForResult(intent, 1);
    }

    @Override
    public void deviceConnectedScreenUpdate() {
        // Runs once a device connects: it shows the device name and allows starting a measurement
        // or disconnecting.
        btDevice.setText(Bluetooth.deviceName);
        btn_start.setEnabled(true);
        btn_disconnect.setEnabled(true);
    }

    @Override
    public void disconnectFromDevice(){
        try {
            Bluetooth.connectedThread.cancel();
        } catch (Exception e) {
            Log.i("Error", "Exception in disconnectFromDevice() - CalibrationView.java");
        }

        try {
            bt.connectThread.cancel();
        } catch (Exception e) {
            Log.i("Error", "Exception in disconnectFromDevice() - CalibrationView.java");
        }

        Bluetooth.connectedThread = null;
        btn_start.setEnabled(false);
        btn_stop.setEnabled(false);
        Bluetooth.selectedDevice = null;

        btn_disconnect.setEnabled(false);
        btDevice.setText(getStringFromFile("noDevice"));

        disconnecting = false;
        bt.connected = false;
    }

    @Override
    public void dataReceived(){
        // Shows the latest count received from the sensor; the stop case in onClick reads this
        // label to record a test.
        lbl_measuredTips.setText(String.valueOf(bt.count));
    }

    /**
     * Confirms deletion of the selected test. On yes, the row is removed, numOfTests is lowered by
     * one and the remaining tests are renumbered from T1.
     */
    public void deleteTestCheck(){
        AlertDialog.Builder build = new AlertDialog.Builder(this);

        //Set title
        build.setPositiveButton(getStringFromFile("yes"), null);
        build.setNegativeButton(getStringFromFile("cancel"), null);

        View customTitle = View.inflate(this, R.layout.alert_standard_title_message, null);
        build.setView(customTitle);
        TextView title = customTitle.findViewById(R.id.title);
        title.setText(getStringFromFile("delete_test_title"));

        TextView message = customTitle.findViewById(R.id.message);
        message.setText(getStringFromFile("delete_test_message"));

        final AlertDialog alert = build.create();
        alert.show();

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(dialogTextSize);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(dialogTextSize);

        // Set Onclick methods of OK and Cancel buttons
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedListItem is reset right after use so that the delete button cannot reuse
                // an index that was just removed.
                testsArray.remove(selectedListItem);
                selectedListItem = -1;
                numOfTests--;

                btn_delete.setEnabled(false);

                // Renumbers testsArray after tests deleted/remove
                renumberTestArray();
                scrollMyListViewToBottom();

                alert.dismiss();
            }
        });

        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }

    /**
     * Rebuilds each label from its index, keeping the text from the colon onward; for example, T1:
     * 40 and T3: 52 become T1: 40 and T2: 52. Every entry is expected to contain a colon.
     */
    public void renumberTestArray(){
        ArrayList<String> newArray = new ArrayList<>();

        for (int i =0; i < testsArray.size(); i++){
            String test = testsArray.get(i);
            String updatedTest = test.substring(test.indexOf(":"));
            newArray.add("T"+(i+1)+updatedTest);
        }

        testsArray = newArray;
        // A new adapter is needed because testsArray now points to a different list.
        populateList();
    }

    private void scrollMyListViewToBottom() {
        // Posted so the selection happens after the list has laid out the rows of the new adapter.
        list_tests.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                list_tests.setSelection(testsAdapter.getCount() - 1);
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.btn_start:
                // The connected thread exists here because only deviceConnectedScreenUpdate and
                // the stop case enable this button, and disconnectFromDevice disables it.
                Bluetooth.connectedThread.write("Q".getBytes());

                btn_start.setEnabled(false);
                btn_stop.setEnabled(true);
                break;

            case R.id.btn_stop:
                Bluetooth.connectedThread.write("I".getBytes());

                btn_start.setEnabled(true);
                btn_stop.setEnabled(false);

                // A count of 0 is not recorded as a test; the label is reset afterwards so the
                // next run starts from 0.
                if(!lbl_measuredTips.getText().toString().equals("0")){
                    addTest();
                    populateList();
                }

                lbl_measuredTips.setText("0");
                break;

            case R.id.disconnect:
                disconnecting = true;
                // Sets the same flags as closePage, but the page stays open for reconnecting.
                bt.disconnectedProperly = true;
                disconnectFromDevice();
                break;

            case R.id.delete:
                if(selectedListItem !=-1) {
                    deleteTestCheck();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Opens the sensor settings dialog with three buzzer buttons and the version and battery
     * labels, then requests the version. The replies arrive through getVersion, getBattVoltage and
     * getBuzzerState, which fill these views.
     */
    public void settingsPopup(){
        AlertDialog.Builder build = new AlertDialog.Builder(this);

        //Set title
        build.setPositiveButton(getStringFromFile("close"), null);

        dialogView = View.inflate(this, R.layout.alert_settings, null);
        build.setView(dialogView);

        btn_bzrOn = dialogView.findViewById(R.id.buzzer_mom);
        bzrOnListener(btn_bzrOn);

        btn_bzrOff = dialogView.findViewById(R.id.buzzer_off);
        bzrOffListener(btn_bzrOff);

        btn_bzrFull = dialogView.findViewById(R.id.buzzer_full);
        bzrFullListener(btn_bzrFull);

        buttonBackground = btn_bzrOn.getBackground();

        lbl_versionDeviceName = dialogView.findViewById(R.id.lbl_versionDeviceName);
        versionNum = dialogView.findViewById(R.id.versionNum);
        battVoltage = dialogView.findViewById(R.id.battVoltage);

        final AlertDialog alert = build.create();
        alert.show();

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(dialogTextSize);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(dialogTextSize);

        // Set Onclick method of Close button
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });

        requestVersion();
    }

    /* Listener for onClicks of buttons on Settings popup */
    public void bzrOnListener(Button btn){
        // Each buzzer button sends its command letter and moves the border highlight to itself,
        // restoring the saved background on the other two; this one sends U.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bluetooth.connectedThread.write("U".getBytes());

                btn_bzrOn.setBackgroundResource(R.drawable.button_border);
                btn_bzrOff.setBackground(buttonBackground);
                btn_bzrFull.setBackground(buttonBackground);
            }
        });
    }

    /**
     * Same pattern as the first buzzer button, sending Z and highlighting this button.
     */
    public void bzrOffListener(Button btn){
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bluetooth.connectedThread.write("Z".getBytes());

                btn_bzrOn.setBackground(buttonBackground);
                btn_bzrOff.setBackgroundResource(R.drawable.button_border);
                btn_bzrFull.setBackground(buttonBackground);
            }
        });
    }

    /**
     * Same pattern again, sending F and highlighting this button.
     */
    public void bzrFullListener(Button btn){
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bluetooth.connectedThread.write("F".getBytes());

                btn_bzrOn.setBackground(buttonBackground);
                btn_bzrOff.setBackground(buttonBackground);
                btn_bzrFull.setBackgroundResource(R.drawable.button_border);
            }
        });
    }

    public void requestVersion(){
        // Skipped when no connection thread exists, so nothing is sent while disconnected.
        if (Bluetooth.connectedThread != null) { Bluetooth.connectedThread.write("V".getBytes()); }
    }

    /**
     * Splits the version reply into a number and an optional trailing letter that picks the device
     * name label. Example: 1.2T shows 1.2 with the T label; 12 has no trailing letter, so the
     * whole reply is shown and no label is set.
     */
    @Override
    public void getVersion(){
        String versionResponse = Bluetooth.version;

        String lastLetter = versionResponse.substring(versionResponse.length() - 1);
        if(DEBUG_MODE){ Log.i("DEBUG", "LAST LETTER: " + lastLetter); }

        String version;

        // If last character is a letter, remove and store in variable
        // Then set versionNum label without letter
        if(isAlpha(lastLetter)){
            version = versionResponse.substring(0, versionResponse.length() - 1);
        }
        // Otherwise store empty string
        else {
            version = versionResponse;
            lastLetter = "";
        }

        versionNum.setText(version);

        // Switch statement which sets device name if letter present
        switch(lastLetter){
            case "T":
                lbl_versionDeviceName.setText(getStringFromFile("versionDevice_magnarodMagD"));
                break;
            case "B":
                lbl_versionDeviceName.setText(getStringFromFile("versionDevice_CMCbt"));
                // For this device type, a B command is also sent back to the sensor after the
                // label is set.
                Bluetooth.connectedThread.write("B".getBytes());
                break;
            case "D":
                lbl_versionDeviceName.setText(getStringFromFile("versionDevice_magnarodMagCMC"));
                break;
            case "C":
                lbl_versionDeviceName.setText(getStringFromFile("versionDevice_pvd200"));
                break;
            default:
                break;
        }
    }

    /**
     * Drops the first character of the battery reply and appends V, so a reply whose first
     * character is followed by 3.7 shows 3.7V; it then sends z to the sensor.
     */
    @Override
    public void getBattVoltage(){
        String battVoltMinusID = Bluetooth.battVoltage.substring(1);
        String voltage = battVoltMinusID + "V";
        battVoltage.setText(voltage);

        Bluetooth.connectedThread.write("z".getBytes());
    }

    /**
     * Shown when settings is chosen while no sensor is connected.
     */
    public void noBluetoothAlert(){
        AlertDialog.Builder build = new AlertDialog.Builder(this);

        //Set title
        build.setPositiveButton(getStringFromFile("ok"), null);
        View customTitle = View.inflate(this, R.layout.alert_standard_title_message, null);
        build.setView(customTitle);
        TextView title = customTitle.findViewById(R.id.title);
        title.setText(getStringFromFile("noConnectionTitle"));

        TextView message = customTitle.findViewById(R.id.message);
        message.setText(getStringFromFile("noConnectionMessage"));

        final AlertDialog alert = build.create();
        alert.show();

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(dialogTextSize);

        // Set Onclick method of OK button
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }

    /**
     * Highlights the button that matches the reported buzzer state, and any other value leaves
     * every button unchanged. It relies on settingsPopup having already created the buttons.
     */
    @Override
    public void getBuzzerState() {
        String bzrState = Bluetooth.buzzerState;

        switch(bzrState){                 // If buzzer state is returned by sensor, update the appropriate button
            case "U":
                btn_bzrOn.setBackgroundResource(R.drawable.button_border);
                break;
            case "F":
                btn_bzrFull.setBackgroundResource(R.drawable.button_border);
                break;
            case "Z":
                btn_bzrOff.setBackgroundResource(R.drawable.button_border);
                break;
        }
    }

    /**
     * Bluetooth error dialog; if showing it throws, the exception is ignored and the button setup
     * below still runs.
     */
    public void errorPopup(){
        AlertDialog.Builder build = new AlertDialog.Builder(this);

        //Set title
        build.setPositiveButton(getStringFromFile("ok"), null);

        View customTitle = View.inflate(this, R.layout.alert_standard_title_message, null);
        build.setView(customTitle);
        TextView title = customTitle.findViewById(R.id.title);
        title.setText(getStringFromFile("bluetoothErrorTitle"));

        TextView message = customTitle.findViewById(R.id.message);
        message.setText(getStringFromFile("bluetoothErrorMessage"));

        final AlertDialog alert = build.create();

        try {
            alert.show();
        } catch (Exception e) {
            // Failures to show the dialog are ignored
        }

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(dialogTextSize);

        // Set Onclick method of OK button
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }

    /**
     * True only when the string is non-empty and consists solely of ASCII letters.
     */
    public boolean isAlpha(String name) {
        return name.matches("[a-zA-Z]+");
    }
}
