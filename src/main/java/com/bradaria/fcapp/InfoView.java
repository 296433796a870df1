/*
 * An info screen with two tappable text views, each opening a fixed web address through an
 * ACTION_VIEW intent. Before launching, each checks the active network and shows an alert instead
 * when nothing is connected. The action bar Up arrow ends the activity. Dialog labels and texts
 * come from string resources looked up by name at runtime, not through generated R.string fields.
 */
package com.bradaria.fcapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class InfoView extends AppCompatActivity {

    public TextView website_txt;
    public TextView version_txt;
    public TextView click_here_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_view);
        init();
        // Turns on the Up arrow; pressing it arrives in onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void init(){
        website_txt = findViewById(R.id.hsWebsite);
        website_txt.setClickable(true);

        version_txt = findViewById(R.id.revisionNum);

        click_here_txt = findViewById(R.id.click_here_txt);
        click_here_txt.setClickable(true);

        website_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When no network is connected, the user gets the alert and no intent is started.
                if(isNetworkAvailable()) {
                    // An ACTION_VIEW intent with an http URI is resolved by the system to an app
                    // that handles web links, usually a browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://www.vendor-site.example/"));
                    startActivity(intent);
                }
                else{
                    noInternetConnectionAlert();
                }
            }
        });
        click_here_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(isNetworkAvailable()){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://downloads.vendor-site.example/FCD_download/"));
                    startActivity(intent);
                }
                else{
                    noInternetConnectionAlert();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Finishing pops this activity and returns to whichever activity started it.
                finish();
                return true;
        }
        // Any other item gets the default handling.
        return super.onOptionsItemSelected(item);
    }

    //Checks to see if the devices internet connection is working.
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null means no default network is active; the && short-circuits, so it is never
        // dereferenced.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //****************************ALERT BOX METHODS**************************************
    public void noInternetConnectionAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The listener given here is null because the real one is attached after show(), when
        // getButton no longer returns null.
        builder.setPositiveButton(getStringFromFile("ok"), null);

        // A custom layout supplies the title and message views in place of the builder's own
        // setTitle and setMessage.
        View view = View.inflate(this,R.layout.alert_standard_title_message,null);
        builder.setView(view);
        TextView alert_title = view.findViewById(R.id.title);
        alert_title.setText(getStringFromFile("noInternetTitle"));
        TextView alert_message = view.findViewById(R.id.message);
        alert_message.setText(getStringFromFile("noInternetMessage"));

        final AlertDialog alert = builder.create();
        alert.show();
        // Fixed at 22 here, while the other activities choose 18 or 22 from the layout tag.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(22);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replacing the button's click listener drops the dialog's built-in dismiss, so it
                // has to be called here.
                alert.dismiss();
            }
        });
    }
    /**
     * Resolves a string resource by name, e.g. "ok" to R.string.ok; an unknown name gives
     * identifier 0 and getString then throws Resources.NotFoundException.
     */
    public String getStringFromFile(String name) {
        String packageName = this.getPackageName();
        return this.getString(getResources().getIdentifier(name, "string", packageName));
    }
}
