/*
 * Builds the settings screen: collapsible sections, preference choices restored into radio groups
 * and checkboxes, and controls for offline country data, offline maps and a downloadable raster
 * base map. onCreate sets the layout and posts setup to run 500 ms later; setup finds the views,
 * fills the country list from a resource table, wires each pane's expand toggle, reads the stored
 * preferences, asks PlacesAPI for installed map names and then fills the map list. Clicks write
 * preferences back as numeric strings that setup reads again on the next visit. Long work runs on
 * a background thread through AsyncTask.execute, and every UI update from it goes back through
 * runOnUiThread. The countries array and the countryCheckBoxes list are shared between filling the
 * list, select-all and building the selection string.
 */
package com.alvavik.searchforsites.searchforsites;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.flexbox.FlexboxLayout;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;
import com.alvavik.searchforsites.searchforsites.Database.PlaceDatabase;
import com.alvavik.searchforsites.searchforsites.Database.ReviewDatabase;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields stay null until setup runs, which happens only after the delayed post in onCreate.
 */
public class SettingsActivity extends AppCompatActivity {
    FlexboxLayout offlineDataContainer;
    ImageView offlineDataArrow;
    ExpandableLayout offlineDataExpander;
    TextView tvDatabaseCount;
    ExpandableLayout dataCountExpander;
    ImageView dataCountArrow;
    LinearLayout dataCountPane;

    FlexboxLayout offlineMapsContainer;
    ImageView offlineMapsArrow;
    ExpandableLayout offlineMapsExpander;

    ExpandableLayout measurementExpander;
    ImageView measurementArrow;

    ExpandableLayout coordinatesExpander;
    ImageView coordinatesArrow;

    ExpandableLayout clusteringExpander;
    ImageView clusteringArrow;

    LinearLayout offlineDataPane;
    LinearLayout measurementPane;
    LinearLayout coordinatesPane;
    LinearLayout clusteringPane;
    LinearLayout offlineMapsPane;

    /**
     * Filled in insertion order; getSelectedCountryList reads the countries entry at the same
     * index as each checkbox, so this list's order must follow the countries array.
     * fillMapsContainer also appends its map checkboxes to the end.
     */
    ArrayList <CheckBox> countryCheckBoxes = new ArrayList<CheckBox>();
    /**
     * Set by fillCountriesContainer from the "tblCountry" resource; stays null if that resource
     * cannot be loaded, in which case no country rows are built.
     */
    JSONArray countries = null;
    /**
     * Replaced by a sorted copy in fillMapsContainer, so it ends up ordered by group and then by
     * map name.
     */
    JSONArray maps = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The portrait lock comes from a boolean resource, so it can differ by device
        // configuration without changing the code.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.settings_activity);
        setupActionBar();
        Utilities.setTitle(this,"Settings");

        // The Handler is bound to the main looper, so setup still runs on the UI thread, just 500
        // ms after onCreate; any view field it assigns is null before then.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                setup();
            }
        }, 500);
    }

    /**
     * Order matters: offlineDataContainer and offlineMapsContainer must be found before the
     * methods that fill them run, because selectAllCountryCheckboxed and the map callback both
     * read those fields.
     */
    void setup () {
        offlineDataContainer = findViewById(R.id.offlineDataContainer);
        offlineDataExpander = findViewById(R.id.offlineDataExpandable);
        offlineDataArrow = findViewById(R.id.offlineDataArrow);
        tvDatabaseCount = findViewById(R.id.tvDatabaseCount);

        fillCountriesContainer(offlineDataContainer);

        offlineDataPane = findViewById(R.id.offlineDataPane);
        // Each pane follows the same pattern: toggle first, then setArrow, so the arrow icon
        // follows the state the pane is moving to.
        offlineDataPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offlineDataExpander.toggle();
                setArrow(offlineDataExpander, offlineDataArrow);
            }
        });

        offlineMapsContainer = (FlexboxLayout)findViewById(R.id.offlineMapsContainer);
        offlineMapsExpander = findViewById(R.id.offlineMapsExpandable);
        offlineMapsArrow = findViewById(R.id.offlineMapArrow);

        offlineMapsPane = findViewById(R.id.offlineMapsPane);
        offlineMapsPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offlineMapsExpander.toggle();
                setArrow(offlineMapsExpander, offlineMapsArrow);
            }
        });

        measurementExpander = findViewById(R.id.measurementExpandable);
        measurementArrow = findViewById(R.id.measurementArrow);

        measurementPane = findViewById(R.id.measurementPane);
        measurementPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                measurementExpander.toggle();
                setArrow(measurementExpander, measurementArrow);
            }
        });

        coordinatesExpander = findViewById(R.id.coordinatesExpandable);
        coordinatesArrow = findViewById(R.id.coordinatesArrow);

        coordinatesPane = findViewById(R.id.coordinatesPane);
        coordinatesPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                coordinatesExpander.toggle();
                setArrow(coordinatesExpander, coordinatesArrow);
            }
        });

        clusteringExpander = findViewById(R.id.clusteringExpandable);
        clusteringArrow = findViewById(R.id.clusteringArrow);

        clusteringPane = findViewById(R.id.clusteringPane);
        clusteringPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clusteringExpander.toggle();
                setArrow(clusteringExpander, clusteringArrow);
            }
        });

        // Units are stored as text: "0" for kilometres and "1" for miles. Any other number falls
        // back to kilometres. Integer.parseInt is not guarded, so the stored text must be numeric.
        RadioGroup distanceOptions = findViewById(R.id.measurementGroup);
        if (distanceOptions != null) {
            int checkID = 0;
            String mile = Utilities.getPrefs("distance_units", "0");
            if (mile != null && mile.length() > 0) {
                checkID = Integer.parseInt(mile);
            }

            if (checkID == 1) {
                distanceOptions.check(R.id.optionMiles);
            } else {
                distanceOptions.check(R.id.optionKM);
            }
        }

        // Stored values 1 and 2 select the second and third formats; 0 or any other number selects
        // the first format.
        RadioGroup coordinatesOptions = findViewById(R.id.coordinateGroup);
        if (coordinatesOptions != null) {
            int checkID = 0;
            String cFormat = Utilities.getPrefs("coord_format", "0");
            if (cFormat != null && cFormat.length() > 0) {
                checkID = Integer.parseInt(cFormat);
            }

            if (checkID == 1) {
                coordinatesOptions.check(R.id.coordinatesFormat2);
            } else if (checkID == 2) {
                coordinatesOptions.check(R.id.coordinatesFormat3);
            }else {
                coordinatesOptions.check(R.id.coordinatesFormat1);
            }
        }

        // The default is "1", so a fresh install checks the second zoom option. 0 checks the
        // first, and 2 or any other value checks the third; for example, a stored "5" ends up on
        // clusteringZoom3.
        RadioGroup clusterOptions = findViewById(R.id.clusteringGroup);
        if (clusterOptions != null) {
            int zoomID = 1;
            String level = Utilities.getPrefs("cluster_zoom_level", "1");
            if (level != null && level.length() > 0) {
                zoomID = Integer.parseInt(level);
            }

            if (zoomID == 0) {
                clusterOptions.check(R.id.clusteringZoom1);
            } else if (zoomID == 1) {
                clusterOptions.check(R.id.clusteringZoom2);
            }else {
                clusterOptions.check(R.id.clusteringZoom3);
            }
        }

        // 0 - None, 1 - Tolls, 2 - Motorways, 3 Ferries
        RadioGroup avoidOptions = findViewById(R.id.avoidGroup);
        // Values outside 0 to 2, such as "7", fall into the last branch and check the ferries
        // option.
        if (avoidOptions != null) {
            int checkID = 0;
            String avoid = Utilities.getPrefs("routing_avoid", "0");
            if (avoid != null && avoid.length() > 0) {
                checkID = Integer.parseInt(avoid);
            }

            if (checkID == 0) {
                avoidOptions.check(R.id.routeAvoidNone);
            } else if (checkID == 1) {
                avoidOptions.check(R.id.routeAvoidTolls);
            } else if (checkID == 2) {
                avoidOptions.check(R.id.routeAvoidMotorways);
            }else {
                avoidOptions.check(R.id.routeAvoidFerries);
            }
        }

        // The box is checked only when "raster_map" is "1", which installBaseMap writes after a
        // successful unpack and removeBaseMap resets to "0".
        CheckBox baseMapCheckBox = findViewById(R.id.baseMapCheckBox);
        if (baseMapCheckBox != null) {
            baseMapCheckBox.setChecked(Utilities.getPrefs("raster_map", "0").equalsIgnoreCase("1"));
        }

        // Map names arrive through a callback, so the map list is built only once that call
        // completes. On failure the list stays empty and the error text is shown in a dialog.
        PlacesAPI.getInstalledMapNames(new PlacesAPI.mapListCompletionHandler() {
            @Override
            public void complete(Boolean success, String errmsg, ArrayList<String> mapNames) {
                if (success) {
                    fillMapsContainer(offlineMapsContainer, mapNames);
                } else {
                    Utilities.verySimpleDialog(SettingsActivity.this, "Installed Maps", errmsg);
                }
            }
        });

        // The database count section is made visible and wired up only when stored "userDetail"
        // data exists; otherwise none of its views are touched.
        String userName = (String) Utilities.getStoredData(MainApplication.getAppContext(), "userDetail");
        if (userName != null) {
            dataCountExpander = findViewById(R.id.dataCountExpandable);
            dataCountArrow = findViewById(R.id.dataCountArrow);
            dataCountPane = findViewById(R.id.dataCountPane);

            dataCountExpander.setVisibility(View.VISIBLE);
            dataCountArrow.setVisibility(View.VISIBLE);
            dataCountPane.setVisibility(View.VISIBLE);

            dataCountPane.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dataCountExpander.toggle();
                    setArrow(dataCountExpander, dataCountArrow);
                }
            });

            // The three counts are read directly inside setup, which runs on the UI thread.
            long markerCount = MarkerDatabase.getCount(this);
            long reviewCount = ReviewDatabase.getCount(this);
            long placeCount = PlaceDatabase.getCount(this);

            // For 12 markers, 3 reviews and 0 places, the text becomes "12 markers\n\n3
            // reviews\n\n0 places\n\n", with a blank line after each entry.
            String dataCount = "";
            dataCount += String.format("%d markers\n\n",markerCount);
            dataCount += String.format("%d reviews\n\n",reviewCount);
            dataCount += String.format("%d places\n\n", placeCount);

            tvDatabaseCount.setText(dataCount);
        }
    }

    /**
     * Callable from any thread. It ends a long operation by clearing the keep-screen-on flag,
     * dismissing the progress HUD and showing a dialog. installBaseMap also uses it to report
     * success, so the message is not always an error.
     */
    void displayError(KProgressHUD hud, String title, String failureMessage) {
        // Copied into final locals so the anonymous Runnable can capture them.
        final String messageString = failureMessage;
        final String titleString = title;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    // the window's views belong to the UI thread
                hud.dismiss();
                Utilities.verySimpleDialog(SettingsActivity.this, titleString, messageString);
            }
        });
    }

    /**
     * Unpacks "tiles.zip" into the app root on a background thread, reusing the HUD that
     * downloadBaseMap created so the user sees a single progress dialog from download through
     * install.
     */
    void installBaseMap(final KProgressHUD hud) {
        hud.setLabel("Installing Map");

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Boolean success = false;
                    String failureMessage = "";
                    // This is the same lookup downloadBaseMap uses to decide whether a download is
                    // needed.
                    String filePath = PlacesAPI.pathForResource("tiles.zip", "");

                    String root = Utilities.getRoot(MainApplication.getAppContext());
                    try {
                        File zipFile = new File(filePath);
                        File resourceDirectory = new File(root);

                        // The HUD is passed in so unzip can report its progress on it.
                        Boolean unzipped = Utilities.unzip(zipFile, resourceDirectory, hud);
                        // The archive is deleted whether or not unzipping succeeded, so after a
                        // failed unpack the next attempt must download it again.
                        zipFile.delete();

                        if (unzipped) {
                            success = true;

                            // The preference is written only after a successful unpack, so the
                            // checkbox in setup reflects a usable map.
                            Utilities.savePrefs("raster_map","1");
                        } else {
                            failureMessage = "Error unpacking raster map.";
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // The exception's localized message becomes the text of the final dialog.
                        failureMessage = e.getLocalizedMessage();
                    }

                    if (success) {
                        displayError(hud, "Install Map", "European Base map installed successfully");
                    } else {
                        displayError(hud, "Install Map", failureMessage);
                    }
                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            hud.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Deletes the "tiles" folder on a background thread, then reports back on the UI thread and
     * asks the main screen to refresh its map.
     */
    void removeBaseMap() {
        KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Removing Map")
                .setDetailsLabel("Please Wait")
                .setMaxProgress(100)
                .setAutoDismiss(false)
                .setCancellable(false)
                .setSize(300, 150)
                .show();
        hud.setProgress(0);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String path = PlacesAPI.pathForResource("tiles", "");
                // An empty path skips the deletion, but the preference below is still reset to
                // "0".
                if (path.length() > 0) {
                    Utilities.deleteFolderRecursive(new File(path));
                }

                Utilities.savePrefs("raster_map","0");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hud.dismiss();

                        Utilities.verySimpleDialog(SettingsActivity.this, "Remove Map", "European Base map removed successfully");
                        // Relies on MainActivity.getInstance() returning the live main screen.
                        MainActivity.getInstance().refreshMap();
                    }
                });
            }
        });
    }

    void downloadBaseMap() {
        Utilities.getRoot(MainApplication.getAppContext());

        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
                .setLabel("Downloading Map")
                .setDetailsLabel("Please Wait")
                .setMaxProgress(100)
                .setAutoDismiss(false)
                .setCancellable(false)
                .setSize(300, 150)
                .show();
        hud.setProgress(0);
        // Keeps the display awake through the download and unpack. displayError and the outer
        // catch in installBaseMap clear the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String filePath = PlacesAPI.pathForResource("tiles.zip", "");
        File localFile = new File(filePath);
        // If "tiles.zip" is already present at the resource path, the download is skipped and the
        // file is unpacked straight away.
        if (localFile.exists()) {
            installBaseMap(hud);
        } else {
            String urlPath = "https://www.mapdownloads.example/mobile";

            // On success the same HUD is handed to installBaseMap, so the progress dialog carries
            // on from download into unpacking.
            PlacesAPI.httpCompletionHandler handler = new PlacesAPI.httpCompletionHandler() {
                @Override
                public void complete(Boolean success, String errmsg) {
                    if (success) {
                        installBaseMap(hud);
                    } else {
                        displayError(hud, "Install Map", errmsg);
                    }
                }
            };
            // Uses the same "tiles.zip" name and "" folder arguments as the local lookup above.
            new PlacesAPI.DownloadFileWithProgress("tiles.zip", "", urlPath, "Downloading Map", hud, handler).execute();
        }
    }

    /**
     * Only the button that becomes checked writes a value, and the values match what setup reads
     * back; for example, optionMiles writes "1", which setup maps to checking optionMiles again.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton)view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.optionKM:
                if (checked) Utilities.savePrefs("distance_units", "0");
                break;
            case R.id.optionMiles:
                if (checked) Utilities.savePrefs("distance_units", "1");
                break;
            case R.id.clusteringZoom1:
                // Only the clustering options also call updateMap on the main screen right away;
                // the other options only save their value.
                if (checked) { Utilities.savePrefs("cluster_zoom_level", "0"); MainActivity.getInstance().updateMap(); }
                break;
            case R.id.clusteringZoom2:
                if (checked) { Utilities.savePrefs("cluster_zoom_level", "1"); MainActivity.getInstance().updateMap(); }
                break;
            case R.id.clusteringZoom3:
                if (checked) { Utilities.savePrefs("cluster_zoom_level", "2"); MainActivity.getInstance().updateMap(); }
                break;
            case R.id.coordinatesFormat1:
                if (checked) Utilities.savePrefs("coord_format", "0");
                break;
            case R.id.coordinatesFormat2:
                if (checked) Utilities.savePrefs("coord_format", "1");
                break;
            case R.id.coordinatesFormat3:
                if (checked) Utilities.savePrefs("coord_format", "2");
                break;
            case R.id.routeAvoidNone:
                if (checked) Utilities.savePrefs("routing_avoid", "0");
                break;
            case R.id.routeAvoidTolls:
                if (checked) Utilities.savePrefs("routing_avoid", "1");
                break;
            case R.id.routeAvoidMotorways:
                if (checked) Utilities.savePrefs("routing_avoid", "2");
                break;
            case R.id.routeAvoidFerries:
                if (checked) Utilities.savePrefs("routing_avoid", "3");
                break;
            default:
                // Do nothing.
                break;
        }
    }

    /**
     * Checking the box starts the download-and-install path; unchecking it removes the installed
     * tiles.
     */
    public void onCheckBoxButtonClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();

        switch (view.getId()) {
            case R.id.baseMapCheckBox:
                if (checked) {
                    downloadBaseMap();
                } else {
                    removeBaseMap();
                }
                break;
        }
    }

    /**
     * Builds one row per country, restores the saved selection, wires select-all and appends the
     * sync/delete footer. If the resource is missing, it returns before anything is added or
     * wired.
     */
    void fillCountriesContainer (FlexboxLayout container) {
        // Add the country items to the container and wire them up.
        countries = PlacesAPI.getResourceFile(null, "tblCountry");
        if (countries == null) {
            return;
        }

        String savedList ="";
        List<String> selectedCountries = Arrays.asList(new String[]{});

        savedList = Utilities.getPrefs("selected_countries"); // Can be null.
        if ((savedList != null) && (savedList.length() > 0)) {
            // The saved list is split on commas with any surrounding spaces, so "FR, DE ,IT"
            // becomes FR, DE and IT. Each is then matched exactly against countryID.
            selectedCountries = Arrays.asList(savedList.split("\\s*,\\s*"));
        }

        // The select-all checkbox is looked up inside the container, so it must be part of that
        // layout.
        final CheckBox selectAllCheckbox = (CheckBox) container.findViewById(R.id.selectAll);
        selectAllCheckbox.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Boolean checked = selectAllCheckbox.isChecked();
                // Are we checking or unchecking?
                selectAllCountryCheckboxed(checked);
            }
        });

        for(int i = 0; i < countries.length(); i++) {
            try {
                final JSONObject jo = countries.getJSONObject(i);
                if (jo != null) {
                    View item = getLayoutInflater().inflate(R.layout.settings_country_item, container, false);
                    if (item != null) {
                        TextView tv = item.findViewById(R.id.optionText);
                        if (jo.has("countryName")) tv.setText(jo.getString("countryName"));

                        // A missing "countryID" throws here and is caught below, so that row is
                        // never added. A row with an empty ID is added but gets no image and no
                        // registered checkbox.
                        String cid = jo.getString("countryID");
                        if ((cid != null) && (cid.length() > 0)) {
                            ImageView iv = item.findViewById(R.id.optionImage);
                            if (iv != null) {
                                // The flag drawable is named after the lowercased ID; for "FR"
                                // that is "fr". getIdentifier returns 0 when no such drawable
                                // exists, and then no image is loaded.
                                String resourceName = cid.toLowerCase();
                                try {
                                    int rid = getResources().getIdentifier(resourceName, "drawable", getPackageName());
                                    if (rid != 0) Picasso.get().load(rid).into(iv);
                                } catch (Exception ex) { ex.printStackTrace(); }
                            }

                            final CheckBox checkbox = item.findViewById(R.id.optionCheck);
                            if (checkbox != null) {
                                if (selectedCountries.contains(cid)) {
                                    checkbox.setChecked(true);
                                }

                                countryCheckBoxes.add(checkbox);
                                // Nothing happens on click; the checked state is read later by
                                // getSelectedCountryList.
                                checkbox.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v) {
                                       // Nothing required
                                    }
                                });
                            }
                        }
                        container.addView(item);
                    }
                }
            } catch(JSONException ie){
                ie.printStackTrace();
            }
        }

        // The footer is added after all the rows, so it appears at the end of the list.
        View footer = getLayoutInflater().inflate(R.layout.settings_country_footer, container, false);
        if (footer != null) {
            LinearLayout syncOfflineButton = footer.findViewById(R.id.syncCountriesButton);
            syncOfflineButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) { syncCountries(); }
            });
            LinearLayout deleteOfflineButton = footer.findViewById(R.id.deleteCountriesButton);
            deleteOfflineButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) { deleteOfflineData(); }
            });
            if (footer != null) container.addView(footer);
        }
    }

    /**
     * getSelectedCountryList never returns null, so an empty result is the only early exit. The
     * selection is saved only when the user confirms, so cancelling keeps the previously stored
     * list.
     */
    void syncCountries() {
        String selectedCountries = getSelectedCountryList();

        if (selectedCountries != null) {
            if (selectedCountries.length() == 0) {
                Utilities.verySimpleDialog(this, "Warning", "No countries selected");
                return;
            }

            final String countryList = selectedCountries;
            Utilities.simpleDialog(this, "Sync Countries", "This operation could take several minutes. Continue?", "Yes","No", new Utilities.dialogResult(){
                @Override
                public void pressed(int option) {
                    // Option 1 is taken as the "Yes" answer.
                    if (option == 1) {
                        Utilities.savePrefs("selected_countries", countryList);
                        performSync(true);
                    }
                }
            });
        }
    }

    /**
     * Joins the IDs of checked rows with commas and no spaces. For countries FR, DE and IT with
     * the first and third checked, the result is "FR,IT", which fillCountriesContainer can split
     * back. An entry that fails to parse is skipped.
     */
    String getSelectedCountryList() {
        String selectedCountries = "";

        for (int i = 0; i < countryCheckBoxes.size(); i++) {
            if (countryCheckBoxes.get(i).isChecked()) {
                try {
                    final JSONObject jo = countries.getJSONObject(i);
                    if (jo != null) {
                        String cid = jo.getString("countryID");
                        if (selectedCountries.length() > 0) {
                            selectedCountries += "," + cid;
                        } else {
                            selectedCountries += cid;
                        }
                    }
                } catch (JSONException ie) { }
            }
        }

        return selectedCountries;
    }

    /**
     * Shows the up arrow while the section is expanded and the down arrow otherwise.
     */
    void setArrow(ExpandableLayout expander, ImageView arrow) {
        if(expander.isExpanded()) {
            arrow.setImageResource(R.drawable.arrow_up);
        }
        else{
            arrow.setImageResource(R.drawable.arrow_down);
        }
    }

    /**
     * The toolbar's navigation click closes this screen with finish.
     */
    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * The completion ignores success and the error text here and always passes the stats to
     * displaySyncStats. That call's own completion does nothing.
     */
    public void performSync(boolean fullSync) {
        PlacesAPI.performSync(this, fullSync, true, new PlacesAPI.syncCompletionHandler() {
            @Override
            public void complete(Boolean success, String errmsg, JSONObject stats)
            {
                PlacesAPI.displaySyncStats(SettingsActivity.this, stats, new PlacesAPI.httpCompletionHandler() {
                    @Override
                    public void complete(Boolean success, String errmsg) {

                    }
                });
            }
        });
    }

    /**
     * Walks the direct children of the country container instead of countryCheckBoxes, so map
     * checkboxes are never affected. Children with no optionCheck view, such as the footer, are
     * skipped by the null check.
     */
    void selectAllCountryCheckboxed(Boolean checked) {
        for(int i = 0; i < offlineDataContainer.getChildCount(); i++) {
                View v = offlineDataContainer.getChildAt(i);
                if (v != null) {
                    final CheckBox checkbox = v.findViewById(R.id.optionCheck);
                    if (checkbox != null) {
                        checkbox.setChecked(checked);
                    }
                }
        }
    }

    /**
     * On confirmation it clears the saved country list, unchecks every row and empties the
     * "thumbs" folder.
     */
    void deleteOfflineData() {
        Utilities.simpleDialog(this,"Delete Data","Delete ALL offline data?","Yes","No",new Utilities.dialogResult(){
            @Override
            public void pressed(int option) {
                if (option == 1) {
                    // Delete all the offline data.
                    Utilities.savePrefs("selected_countries", "");
                    selectAllCountryCheckboxed(false);
                    Utilities.deleteContentsOfFolder(SettingsActivity.this, "thumbs");
                    Utilities.verySimpleDialog(SettingsActivity.this, "Offline Data", "Offline data was deleted successfully");
                }
            }
        });
    }

    /**
     * Copies the objects into a list, skipping any entry that is not an object, and sorts them by
     * "mapGroupName" and then by "mapName". Both comparisons use case-sensitive String.compareTo.
     * Entries (B,x), (A,z), (A,y) come out as (A,y), (A,z), (B,x).
     */
    public JSONArray sortJsonArray (JSONArray array) {
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            try {
                jsons.add(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(jsons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                String lid = "";
                String grp = "";
                String rid = "";
                String rgrp = "";

                // The reads stop at the first missing key, leaving that field and the ones after
                // it as "". If either side lacks "mapGroupName", all four stay empty and the pair
                // compares as equal.
                try {
                    grp = lhs.getString("mapGroupName");
                    rgrp = rhs.getString("mapGroupName");
                    lid = lhs.getString("mapName");
                    rid = rhs.getString("mapName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                int retval = grp.compareTo(rgrp);
                if (retval != 0) {
                    return retval;
                }
                return lid.compareTo(rid);
            }
        });
        return new JSONArray(jsons);
    }

    /**
     * Builds one row per map from the sorted table. A row is checked when its name appears in
     * installedMaps. Checking a row asks to install the map, and unchecking asks to delete it. A
     * row that fails to parse is skipped silently.
     */
    void fillMapsContainer (FlexboxLayout container, ArrayList<String> installedMaps) {
        // Add the map items to the container and wire them up.
        maps = PlacesAPI.getResourceFile(null, "tblMaps");
        if (maps == null) {
            return;
        }

        // Sorting places maps of the same group next to each other, which the header logic below
        // depends on.
        maps = sortJsonArray(maps);

        String group = "";
        for(int i = 0; i < maps.length(); i++) {
            try {
                final JSONObject jo = maps.getJSONObject(i);
                if (jo != null) {
                    View item = getLayoutInflater().inflate(R.layout.settings_map_item, container, false);
                    String mapGroupName = jo.getString("mapGroupName");
                    // A header is shown only on the first row of each group; with groups A, A, B,
                    // headers appear on the first and third rows.
                    if (!mapGroupName.equals(group)) {
                        group = mapGroupName;
                        TextView tv = item.findViewById(R.id.optionHeader);
                        tv.setText(group);
                        tv.setVisibility(View.VISIBLE);
                    }

                    final String mapName = jo.getString("mapName");

                    TextView tv = item.findViewById(R.id.optionText);
                    tv.setText(mapName);

                    final CheckBox checkbox = item.findViewById(R.id.optionCheck);
                    if (checkbox != null) {
                            if (installedMaps.contains(mapName)) {
                                checkbox.setChecked(true);
                            }

                            countryCheckBoxes.add(checkbox);
                            checkbox.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                     Boolean checked = checkbox.isChecked();
                                     if (checked) {
                                         // A true result from the internet check stops the install
                                         // and unchecks the box. The same happens when the 200.0
                                         // free-space check fails.
                                         if (Utilities.noInternetMessage(SettingsActivity.this, "download maps.")) {
                                             checkbox.setChecked(false);
                                             return;
                                         }
                                         if (!Utilities.freeMemoryCheck(SettingsActivity.this, 200.0f, "Install Map")) {
                                             checkbox.setChecked(false);
                                             return;
                                         }
                                         Utilities.simpleDialog(SettingsActivity.this, "Install Map", "Install the '" + mapName + "' map now?", "Yes", "No", new Utilities.dialogResult() {
                                             @Override
                                             public void pressed(int option) {
                                                 // Declining either dialog restores the checkbox to
                                                 // its previous state, so the box matches what is
                                                 // actually installed.
                                                 if (option == 1) {
                                                     installMap(jo, checkbox);
                                                 } else {
                                                     checkbox.setChecked(false);
                                                 }
                                             }
                                         });
                                     } else {
                                         Utilities.simpleDialog(SettingsActivity.this,"Remove Map","Delete the '" + mapName + "' map now?","Yes","No",new Utilities.dialogResult() {
                                             @Override
                                             public void pressed(int option) {
                                                 if (option == 1) {
                                                     removeMap(mapName);
                                                 } else {
                                                     checkbox.setChecked(true);
                                                 }
                                             }
                                         });
                                     }
                                }
                            });
                    }
                    container.addView(item);
                }
            } catch(JSONException ie){
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The configuration is copied and its fontScale fixed at 1.0, so the system font-size
        // setting does not enlarge this screen's text. The override is applied before the base
        // context is attached.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }

    /**
     * Keeps the screen on while the map downloads and clears the flag in the completion. On
     * failure it unchecks the box and shows the message.
     */
    void installMap (final JSONObject map, final CheckBox checkbox) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PlacesAPI.downloadOfflineMap(this, map, new PlacesAPI.httpCompletionHandler() {
            @Override
            public void complete(Boolean status, String message) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (status) {
                    Utilities.verySimpleDialog(SettingsActivity.this, "Install Map", "Map successfully installed");
                } else {
                    checkbox.setChecked(false);
                    Utilities.verySimpleDialog(SettingsActivity.this, "Install Map", message);
                }
            }
        });
    }

    /**
     * A null name does nothing. Success and failure are both reported in a dialog, and the
     * checkbox is left unchecked either way.
     */
    void removeMap (final String mapName) {
        if (mapName != null) {
            PlacesAPI.deleteOfflineMap(this, mapName, new PlacesAPI.httpCompletionHandler() {
                        @Override
                        public void complete(Boolean status, String message) {
                            if (status) {
                                Utilities.verySimpleDialog(SettingsActivity.this, "Remove Map", "Map removed successfully");
                            } else {
                                Utilities.verySimpleDialog(SettingsActivity.this, "Remove Map", message);
                            }
                        }
                    });
            }
    }
}
