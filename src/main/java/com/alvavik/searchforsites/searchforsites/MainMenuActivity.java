/*
 * Main menu screen that edits app preferences and starts the app's other screens. Each checkbox
 * stores "1" or "0" under its own preference key on click, and reads that key back on creation to
 * set its checked state. The Sync and Update buttons confirm through a dialog and then call
 * performSync, which runs the PlacesAPI sync and shows its stats. It then refreshes the last-sync
 * label and, when present, MainActivity's map and open panes. The latest sites and latest reviews
 * buttons return to MainActivity with a list name and a count that the +/- buttons adjust. The
 * remaining handlers open other activities, some only when a connection exists or after a sync.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MainMenuActivity extends AppCompatActivity {
    CheckBox keepAliveMode;
    CheckBox positionOnStartupMode;
    CheckBox syncOnStartup;
    CheckBox offlineMode;
    CheckBox rotationDuringFollowMe;
    TextView lastSyncText;
    TextView siteCountText;
    /**
     * Number of entries requested by the latest sites and latest reviews buttons; the +/- buttons
     * step it by 20 and keep it within 20 to 100.
     */
    int siteCcount = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The portrait_only resource decides whether orientation is locked; the lock is requested
        // before the layout is inflated.
        if (getResources().getBoolean(R.bool.portrait_only)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.main_menu_activity);

        // action bar!
        setupActionBar();

        Utilities.setTitle(MainMenuActivity.this, "Main Menu");

        lastSyncText = (TextView)findViewById(R.id.lastSync);
        // Null checks on each view let a layout that omits a control still load; the last-sync
        // label is filled from preferences only when present.
        if (lastSyncText != null){
            updateSyncHistory();
        }

        // Each checkbox follows the same pattern: a click stores "1" or "0" under its preference
        // key, and the initial state is read back with a default for an absent key. This one
        // defaults to "1", so it starts checked until the user turns it off.
        positionOnStartupMode = (CheckBox)findViewById(R.id.positionOnStartupMode);
        if (positionOnStartupMode != null){
            positionOnStartupMode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (positionOnStartupMode.isChecked()) {
                        Utilities.savePrefs("position_on_startup", "1");
                    } else {
                        Utilities.savePrefs("position_on_startup", "0");
                    }
                }
            });
            if (Utilities.getPrefs("position_on_startup","1").equalsIgnoreCase("1")){
                positionOnStartupMode.setChecked(true);
            }
        }

        syncOnStartup = (CheckBox)findViewById(R.id.syncOnStartup);
        if (syncOnStartup != null){
            syncOnStartup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (syncOnStartup.isChecked()) {
                        Utilities.savePrefs("sync_on_startup", "1");
                        Utilities.showMessage(MainMenuActivity.this, "Sync On Startup", "The program will automatically perform a quick sync with the server each time the program launches.", 2);
                    } else {
                        Utilities.savePrefs("sync_on_startup", "0");
                        Utilities.showMessage(MainMenuActivity.this, "Sync On Startup", "The program relies on manually syncing by pressing the 'Update' button.", 2);
                    }
                }
            });
            // Defaults to "0", so sync on startup stays off until explicitly enabled.
            if (Utilities.getPrefs("sync_on_startup","0").equalsIgnoreCase("1")){
                syncOnStartup.setChecked(true);
            }
        }

        offlineMode = (CheckBox)findViewById(R.id.offlineMode);
        if (offlineMode != null){
            offlineMode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Either way MainActivity's map is refreshed at once, so it reflects the new
                    // mode without waiting for another event.
                    if (offlineMode.isChecked()) {
                        Utilities.savePrefs("offline_mode", "1");
                        Utilities.showMessage(MainMenuActivity.this, "Offline Mode", "The program will no longer attempt to download resources using your internet connection.", 2);
                        MainActivity.getInstance().refreshMap();
                    } else {
                        Utilities.savePrefs("offline_mode", "0");
                        Utilities.showMessage(MainMenuActivity.this, "Offline Mode", "The program is now able to pull resources using your internet connection.", 2);
                        MainActivity.getInstance().refreshMap();
                    }
                }
            });
            if (Utilities.getPrefs("offline_mode","0").equalsIgnoreCase("1")){
                offlineMode.setChecked(true);
            }

            // This lookup sits inside the offlineMode null check, so the keep-alive checkbox is
            // wired up only when the layout also has the offline checkbox.
            keepAliveMode = (CheckBox)findViewById(R.id.keepAliveMode);
            if (keepAliveMode != null){
                keepAliveMode.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (keepAliveMode.isChecked()) {
                            Utilities.savePrefs("keep_alive", "1");
                            Utilities.showMessage(MainMenuActivity.this, "Keep Alive", "The program will keep the display on while on the main screen.", 2);
                        } else {
                            Utilities.savePrefs("keep_alive", "0");
                            Utilities.showMessage(MainMenuActivity.this, "Keep Alive", "The program will allow the screen to screen off.", 2);
                        }
                    }
                });
                if (Utilities.getPrefs("keep_alive","0").equalsIgnoreCase("1")){
                    keepAliveMode.setChecked(true);
                }
            }
        }

        rotationDuringFollowMe = (CheckBox)findViewById(R.id.rotationDuringFollowMe);
        if (rotationDuringFollowMe != null){
            rotationDuringFollowMe.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (rotationDuringFollowMe.isChecked()) {
                        // The stored key is inverted relative to the field name: checked writes
                        // disable_follow_me_rotate = "1", meaning the map does not rotate in
                        // Follow Me mode.
                        Utilities.savePrefs("disable_follow_me_rotate", "1");
                        Utilities.showMessage(MainMenuActivity.this, "Follow Me", "The map will not rotate in Follow Me mode.", 2);
                    } else {
                        Utilities.savePrefs("disable_follow_me_rotate", "0");
                        Utilities.showMessage(MainMenuActivity.this, "Follow Me", "The map will rotate in Follow Me mode.", 2);
                    }
                }
            });
            if (Utilities.getPrefs("disable_follow_me_rotate","0").equalsIgnoreCase("1")){
                rotationDuringFollowMe.setChecked(true);
            }
        }
        // Sync Now asks for confirmation, then runs performSync(true, true); only a dialog result
        // of 1 proceeds.
        Button syncButton = (Button) findViewById(R.id.syncNow);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.simpleDialog(MainMenuActivity.this, "Sync Now", "This operation could take a minute or two to complete. Continue?", "Yes", "No", new Utilities.dialogResult() {
                    @Override
                    public void pressed(int button) {
                        if (button == 1) {
                            performSync(true, true);
                        }
                    }
                });
            }
        });

        // The same local is reused for the Update button, which calls performSync(true, false) to
        // download changes since the last sync.
        syncButton = (Button) findViewById(R.id.updateNow);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.simpleDialog(MainMenuActivity.this, "Update Now", "Download updates since last sync?", "Yes", "No", new Utilities.dialogResult() {
                    @Override
                    public void pressed(int button) {
                        if (button == 1) {
                            performSync(true, false);
                        }
                    }
                });
            }
        });

        siteCountText = (TextView)findViewById(R.id.latestSiteCount);
        // Shows the starting count, "Show 20 sites", before any +/- press.
        siteCountText.setText(String.format("Show %d sites", siteCcount));

        ((Button) findViewById(R.id.latestSites)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainMenuActivity.this, MainActivity.class);
                i.putExtra("showList","LatestSites");
                i.putExtra("showListCount",siteCcount);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward, removing the
                // activities above it, and hands it this intent instead of creating a second
                // instance. The extras tell it which list to show and how many entries.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                setResult(Activity.RESULT_OK, i);
                startActivity(i);
            }
        });

        ((Button) findViewById(R.id.latestReviews)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainMenuActivity.this, MainActivity.class);
                i.putExtra("showList","LatestReviews");
                i.putExtra("showListCount",siteCcount);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                setResult(Activity.RESULT_OK, i);
                startActivity(i);
            }
        });

        ((Button) findViewById(R.id.incCountButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamps at 100: from 100, +20 gives 120, which is reset to 100.
                siteCcount += 20;
                if (siteCcount > 100){
                    siteCcount = 100;
                }
                siteCountText.setText(String.format("Show %d sites", siteCcount));
            }
        });

        ((Button) findViewById(R.id.decCountButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamps at 20: from 20, -20 gives 0, which is reset to 20.
                siteCcount -= 20;
                if (siteCcount < 20){
                    siteCcount = 20;
                }
                siteCountText.setText(String.format("Show %d sites", siteCcount));
            }
        });
    }

    /**
     * Reads last_sync as a millisecond epoch string and shows it in the default locale and time
     * zone. An absent or empty value leaves the label as laid out, while a non-numeric value makes
     * Long.parseLong throw NumberFormatException.
     */
    private void updateSyncHistory() {
        if (lastSyncText != null) {
            String syncStamp = Utilities.getPrefs("last_sync");
            if (syncStamp != null && syncStamp.length() > 0) {
                long ts = Long.parseLong(syncStamp);
                Date d = new Date(ts);
                SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d, yyyy HH:mm");
                String dateString = format.format(d);
                lastSyncText.setText("Last Sync: " + dateString);
            }
        }
    }

    /**
     * Colors the toolbar, installs it as the support action bar and makes its Up arrow simply
     * finish this activity.
     */
    private void setupActionBar() {
        Toolbar myChildToolbar = findViewById(R.id.toolbar);
        myChildToolbar.setBackgroundColor(getResources().getColor(R.color.blueAccent));

        setSupportActionBar(myChildToolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Enable the Up button
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);

            myChildToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * On Wi-Fi, account details are fetched first, and MyAccountActivity opens when the request
     * completes, whatever its success flag. Without Wi-Fi it opens straight away.
     */
    public void myAccountPressed(View v){
        if (Utilities.hasWifiConnection(this)) {
            new PlacesAPI.getAccountDetails(this, new PlacesAPI.httpCompletionHandler() {
                @Override
                public void complete(Boolean success, String message) {
                    Intent i = new Intent(MainMenuActivity.this, MyAccountActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                }
            }).execute();
        } else {
            Intent i = new Intent(MainMenuActivity.this, MyAccountActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
    }

    public void myListsPressed(View v){
        // REORDER_TO_FRONT moves an existing instance of the target activity to the top of the
        // task instead of stacking a new one; the other menu handlers use the same flag.
        Intent i = new Intent(this, MyListsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    public void keyToSymbolsPressed(View v){
        Intent i = new Intent(this, KeyToSymbolsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    public void advancedSearchPressed(View v){
        Intent i = new Intent(this, AdvancedSearchActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    public void settingsPressed(View v){
        Intent i = new Intent(this, SettingsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    /**
     * Returns early when noInternetMessage reports no connection. Otherwise the add-site web page
     * opens inside HelpActivity, with its address and title passed as extras.
     */
    public void submitNewSitePressed(View v){
        if (Utilities.noInternetMessage(this, "add sites.")){
            return;
        }

        Intent i = new Intent(this, HelpActivity.class);
        i.putExtra("page", "https://www.sitefinder.example/mobile/addNewMarkerApp.php");
        i.putExtra("title","Add Site");
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    /**
     * Opens AddSiteActivity directly when marker data is fresh; otherwise it opens only after a
     * confirmed sync.
     */
    public void submitNewSitePressedOlc(View v){
        if (Utilities.noInternetMessage(this, "add sites.")){
            return;
        }

        long interval = Utilities.getSyncTimeStamp("sync_data_tblMarkers");

        // require a sync if the marker data is more than an hour old
        if (((System.currentTimeMillis() / 1000) - interval) > 3600) {
            String message = "To ensure you have the latest data before adding a site, a sync is required to update the database.";
            Utilities.simpleDialog(this, "Perform Sync", message, "Sync Now", "Cancel", new Utilities.dialogResult() {
                @Override
                public void pressed(int button) {
                    if (button == 1) {
                        // Runs a changes-only sync, as the Update button does. Its stats are shown
                        // before the map and open panes are refreshed.
                        PlacesAPI.performSync(MainMenuActivity.this, true, false, new PlacesAPI.syncCompletionHandler() {
                            @Override
                            public void complete(Boolean bSuccess, String message, JSONObject json) {
                                PlacesAPI.displaySyncStats(MainMenuActivity.this, json, new PlacesAPI.httpCompletionHandler() {
                                    @Override
                                    public void complete(Boolean success, String message) {
                                        updateSyncHistory();

                                        if (MainActivity.getInstance() != null) {
                                            MainActivity.getInstance().updateMap();
                                            MainActivity.getInstance().updateOpenPanes();
                                        }
                                        // only with the data the sync brought (a failed sync showed its error)
                                        if (bSuccess) {
                                            Intent i = new Intent(MainMenuActivity.this, AddSiteActivity.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            startActivity(i);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            });
        } else {
            Intent i = new Intent(this, AddSiteActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
    }

    public void helpPressed(View v){
        Intent i = new Intent(this, HelpActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    public void contactUsPressed(View v){
        if (Utilities.noInternetMessage(this, "contact support.")){
            return;
        }

        Intent i = new Intent(this, ContactUsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the system configuration with fontScale forced to 1, so the user's font size
        // setting does not resize this screen's text. ContextThemeWrapper accepts the override
        // only before the activity's resources are created, which is why it is applied in this
        // earliest hook.
        Configuration overrideConfiguration = new Configuration(newBase.getResources().getConfiguration());
        overrideConfiguration.fontScale = 1;

        applyOverrideConfiguration(overrideConfiguration);

        super.attachBaseContext(newBase);
    }

    /**
     * Shared by the Sync and Update buttons. The stats dialog is shown whatever the sync result;
     * then the last-sync label is refreshed and, if MainActivity exists, its map and open panes
     * are redrawn. The inner success parameter shadows the outer one.
     */
    public void performSync(boolean bFullSync, Boolean bReSync){
        PlacesAPI.performSync(MainMenuActivity.this, bFullSync, bReSync, new PlacesAPI.syncCompletionHandler() {
            @Override
            public void complete(Boolean success, String message, JSONObject json) {
                PlacesAPI.displaySyncStats(MainMenuActivity.this, json, new PlacesAPI.httpCompletionHandler() {
                    @Override
                    public void complete(Boolean success, String message) {
                        updateSyncHistory();
                        if (MainActivity.getInstance() != null){
                            MainActivity.getInstance().updateMap();
                            MainActivity.getInstance().updateOpenPanes();
                        }
                    }
                });
            }
        });
    }
}
