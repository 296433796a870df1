/*
 * Lists the .csv files saved in the folder of the site chosen in SitesView, which is read from the
 * static SitesView.siteSelected. The list is rebuilt on every resume. A tap stores the file name
 * in the static fileSelected and opens CalibrationView. A long press opens a popup whose delete
 * item asks for confirmation, deletes the file and reloads the list. fileSelected and
 * popupMenuUsed are shared between the popup's dismiss listener and the delete dialog, so a file
 * picked for deletion stays selected until the dialog is answered or cancelled.
 */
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
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class SiteFileListView extends AppCompatActivity
{
    final boolean DEBUG_MODE = true;

    public ArrayList<String> fileList = new ArrayList<>();
    public ArrayAdapter<String> adapter;

    /**
     * Copied from SitesView.siteSelected in init and used to build the site folder path and the
     * title.
     */
    public static String siteName;
    /**
     * Static so that CalibrationView can read which file was tapped; an empty string means no file
     * is selected.
     */
    public static String fileSelected = "";

    int dialogTextSize = 0;

    /**
     * Tells the popup's dismiss listener whether delete was chosen, so fileSelected is kept for
     * the confirmation dialog.
     */
    boolean popupMenuUsed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_file_list_view);

        init();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void init()
    {
        siteName = SitesView.siteSelected;
        getSupportActionBar().setTitle(siteName);

        // Dialog button text size: 18 for "normal", 22 for "large", otherwise it stays 0.
        if (MainActivity.layoutUsed.equals("normal"))
            dialogTextSize = 18;
        else if (MainActivity.layoutUsed.equals("large"))
            dialogTextSize = 22;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.list_view_actions, menu);
        // The menu holds the action_addSite item handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        //Separate code for each menu item
        switch (item.getItemId())
        {
            case R.id.action_addSite:
                // Opens CalibrationView directly from the menu, without going through the list.
                startActivity(new Intent(this, CalibrationView.class));
                return true;
            case android.R.id.home:
                //Back arrow closes this view
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        // Runs again after returning from CalibrationView, so newly saved files appear and the
        // previous selection is cleared.
        super.onResume();

        fileSelected = "";
        fileList.clear();
        getFilesList();
        populateListView();
        // A fresh adapter is created on each resume, so this notify applies to that new adapter.
        adapter.notifyDataSetChanged();
    }

    //Populates the list view with files saved for the site
    private void populateListView()
    {
        //Creates ListView adapter
        adapter = new ArrayAdapter<>(this, R.layout.list_item, fileList);
        final ListView list = findViewById(R.id.list_files);
        list.setAdapter(adapter);

        //Adds listener to list items
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The list item text is the file name without ".csv", which is the form
                // CalibrationView receives through the static field.
                fileSelected = list.getItemAtPosition(position).toString();

                Intent resultsPage = new Intent(SiteFileListView.this, CalibrationView.class);
                startActivity(resultsPage);
            }
        });
        //Adds listener to list items
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The popup is shown first and fileSelected is set afterwards; the popup's
                // listeners run later on user action, so they see the new value.
                showPopup(view);
                fileSelected = list.getItemAtPosition(position).toString();

                // Returning true consumes the long press, so the normal click handler does not
                // also run.
                return true;
            }
        });
    }

    private void getFilesList()
    {
        File root = new File(getExternalFilesDir("").toString() + "/FCD_App/Sites/" + siteName);
        if (root.exists())
        {
            // Every .csv child of the site folder is listed, so subfolders and other file types
            // are skipped.
            File[] directoryList = root.listFiles();

            for (File f : directoryList)
            {
                //Go through .csv files in the site folder
                if (f.getName().endsWith(".csv"))
                {
                    String fileName = f.toString();
                    //Get file name
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length() - 4);
                    fileList.add(fileName);
                }
            }

            //Sort list alphabetically
            Collections.sort(fileList, String.CASE_INSENSITIVE_ORDER);

            //Reverse sort list to put most recent to top
            Collections.reverse(fileList);

            //Remove Details file from sites view
            fileList.remove(siteName.replace(" ", "") + "Details");
        }
        else
            siteNotFound();
    }

    public void showPopup(View view)
    {
        PopupMenu popup = new PopupMenu(this, view);
        // Any dismissal that did not come from choosing delete clears the selection.
        popup.setOnDismissListener(new PopupMenu.OnDismissListener()
        {
            @Override
            public void onDismiss(PopupMenu menu)
            {
                //If the popupMenu was not used (user did not select delete), reset fileSelected variable
                if (!popupMenuUsed)
                {
                    Log.i("ALERT", "HELLO!!!");
                    fileSelected = "";
                }
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.model_pop_up_menu, popup.getMenu());
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if (item.getItemId() == R.id.delete)
                {
                    // Stays true until the delete dialog is answered or cancelled.
                    popupMenuUsed = true;

                    deleteFileSelected(fileSelected);
                }

                return true;
            }
        });
    }

    /**
     * The name is captured when the dialog is built, so the file deleted is the one selected at
     * that moment.
     */
    private void deleteFileSelected(final String fileToDelete)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getStringFromFile("delete"), null);
        builder.setNegativeButton(getStringFromFile("cancel"), null);
        // Back or a touch outside cancels the dialog as the Cancel button does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                fileSelected = "";
                popupMenuUsed = false;
            }
        });

        View customTitle = View.inflate(this, R.layout.alert_standard_title_message, null);
        builder.setView(customTitle);

        TextView title = customTitle.findViewById(R.id.title);
        title.setText(getStringFromFile("deleteFile"));
        TextView message = customTitle.findViewById(R.id.message);
        message.setText(getStringFromFile("deleteFileMessage"));

        final AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(dialogTextSize);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(dialogTextSize);
        // Listeners are attached after show because getButton returns the buttons only once the
        // dialog is shown.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                File file = new File(getExternalFilesDir("").toString() + "/FCD_App/Sites/" + siteName + "/" + fileToDelete + ".csv");
                file.delete();

                // The list is refilled in place because the adapter holds this same ArrayList, so
                // notifying it is enough to show the change.
                fileList.clear();
                getFilesList();
                adapter.notifyDataSetChanged();

                // Both shared flags are reset after deleting, so the next long press starts clean.
                fileSelected = "";
                popupMenuUsed = false;

                alert.dismiss();
            }
        });
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Declining deletes nothing and clears both flags, like cancelling the dialog.
                fileSelected = "";

                popupMenuUsed = false;
                alert.dismiss();
            }
        });
    }

    private void siteNotFound()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getStringFromFile("ok"), null);

        View customTitle = View.inflate(this, R.layout.alert_standard_title_message, null);
        builder.setView(customTitle);

        TextView title = customTitle.findViewById(R.id.title);
        title.setText(getStringFromFile("error"));
        TextView message = customTitle.findViewById(R.id.message);
        message.setText(getStringFromFile("siteNotFoundMessage"));

        final AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(dialogTextSize);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no folder there is nothing to show, so accepting the error also closes this
                // screen.
                alert.dismiss();
                finish();
            }
        });
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fileSelected = "";

                popupMenuUsed = false;
                alert.dismiss();
            }
        });
    }

    //Gets string from strings.xml file
    public String getStringFromFile(String stringName)
    {
        String packageName = getPackageName();
        // The string resource is looked up by name at runtime; an unknown name makes getString
        // throw Resources.NotFoundException.
        int resId = getResources().getIdentifier(stringName, "string", packageName);
        return getString(resId);
    }
}
