/*
 * Lets the user pick a country, a maximum cost and any number of options from five resource lists
 * (partners, facilities, locations, pitches and units). It then runs a marker query and hands the
 * result to the map screen. onCreate restores the last search from the stored "advanced_search"
 * map and builds one checkbox row per resource record with fillContainer. getOptions later reads
 * those rows back by position, so both depend on each container's children matching its resource
 * list in order. doSearch saves the choices first, queries MarkerDatabase on a background thread,
 * then returns to the main thread to open MainActivity and pass it the results.
 */
package com.alvavik.searchforsites.searchforsites;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.flexbox.FlexboxLayout;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedSearchActivity extends AppCompatActivity {

    LinearLayout submitButton;
    LinearLayout clearButton;
    LinearLayout countryCombo;
    TextView countryText;
    /**
     * Country records sorted by countryName. The dialog's list of names is built in this same
     * order, so the name at position i belongs to the record at position i.
     */
    JSONArray countries;
    /**
     * countryID of the chosen country. It stays null until one is picked or restored, and doSearch
     * refuses to run while it is null.
     */
    String selectedCountry = null;
    /**
     * Its text is stored as "max_cost" and is parsed as a float only when a search runs.
     */
    EditText maxCost;

    /**
     * Each of the five option groups uses the same four views: a FlexboxLayout of checkbox rows,
     * an ExpandableLayout that shows or hides it, an arrow showing that state, and a pane whose
     * click toggles the expander.
     */
    FlexboxLayout partnersContainer;
    ExpandableLayout partnersExpander;
    ImageView partnersArrow;
    LinearLayout partnersPane;

    FlexboxLayout facilitiesContainer;
    ExpandableLayout facilitiesExpander;
    ImageView facilitiesArrow;
    LinearLayout facilitiesPane;

    FlexboxLayout locationContainer;
    ExpandableLayout locationExpander;
    ImageView locationArrow;
    LinearLayout locationPane;

    FlexboxLayout unitContainer;
    ExpandableLayout unitExpander;
    ImageView unitArrow;
    LinearLayout unitPane;

    FlexboxLayout pitchContainer;
    ExpandableLayout pitchExpander;
    ImageView pitchArrow;
    LinearLayout pitchPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lock to portrait orientation if configured in resources

        if (getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.advanced_search_activity);

        setupActionBar();

        Utilities.setTitle(this,"Advanced Search");

        // Loaded once here; the country dialog works from this array, so its order must match the
        // names shown.
        countries = getSortedCountryNames();

        submitButton = (LinearLayout)findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View b) {
                doSearch();
            }
        });

        clearButton = (LinearLayout)findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View b) {
                clearSearch();
            }
        });

        countryText = (TextView)findViewById(R.id.countryText);

        countryCombo = (LinearLayout)findViewById(R.id.countryCombo);
        countryCombo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View b) {
                // The names are sorted again by countryName, the same key as countries, so they
                // line up with the records by index.
                ArrayList<String>countryNames = extractCountryNames(countries);
                if (countryNames != null) {
                    Utilities.menuDialog(AdvancedSearchActivity.this,"Select Country","Select a country from the list below.",
                            countryNames, new Utilities.dialogResult() {
                        @Override
                        public void pressed(int index) {
                            // The dialog index is treated as one-based: index 1 picks countries
                            // entry 0 and names entry 0, while 0 or less leaves the current choice
                            // as it is.
                            if (index > 0){
                                try {
                                    JSONObject item = countries.getJSONObject(index - 1);
                                    selectedCountry = item.getString("countryID");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                countryText.setText(countryNames.get(index -1));
                            }
                        }
                    });
                }
            }
        });

        // Get previously selected options
        String fac = null;
        String loc = null;
        String units = null;
        String pit = null;
        String partners = null;
        String max_cost = null;
        // doSearch writes this map under the same key. Most values are comma-separated key lists;
        // country holds a countryID and max_cost holds the raw field text. On first use the map is
        // null, so every box starts unchecked.
        Map<String,String> optionsMap = (Map<String,String>) Utilities.getStoredData(this,"advanced_search");
        if (optionsMap != null){
            fac = optionsMap.get("fac");
            loc = optionsMap.get("loc");
            units = optionsMap.get("unit");
            pit = optionsMap.get("pit");
            partners = optionsMap.get("partners");
            max_cost = optionsMap.get("max_cost");
            selectedCountry = optionsMap.get("country");

            if (selectedCountry != null){
                // If no name is found the label keeps its layout text, but selectedCountry is
                // still set and a search can run.
                String cName = PlacesAPI.getDescriptionForCountryID(selectedCountry);
                if (cName != null) {
                    countryText.setText(cName);
                }
            }
        }

        maxCost = (EditText)findViewById(R.id.maxCost);

        if (max_cost != null) {
            maxCost.setText(max_cost);
        }

        // Fill partners
        partnersContainer = (FlexboxLayout)findViewById(R.id.partnersContainer) ;
        partnersExpander = (ExpandableLayout)findViewById(R.id.partnersExpandable);
        partnersArrow =  (ImageView)findViewById(R.id.partnersArrow);
        // Restored keys are matched against each record's keyID field. Units below use unitKey
        // instead, and doSearch and clearSearch must pass the same field name for each group.
        fillContainer(partnersContainer,"partners", partners, "keyID");
        partnersPane = (LinearLayout)findViewById(R.id.partnersPane);
        partnersPane.setOnClickListener(new View.OnClickListener() {
          public void onClick(View b) {
              partnersExpander.toggle();
              setArrow(partnersExpander, partnersArrow);
          }
        });

        // Fill facilities
        facilitiesContainer = (FlexboxLayout)findViewById(R.id.facilitiesContainer);
        facilitiesExpander = (ExpandableLayout)findViewById(R.id.facilitiesExpandable);
        facilitiesArrow =  (ImageView)findViewById(R.id.facilitiesArrow);
        fillContainer(facilitiesContainer,"facilities", fac, "keyID");
        facilitiesPane = (LinearLayout)findViewById(R.id.facilitiesPane);
        facilitiesPane.setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                facilitiesExpander.toggle();
                setArrow(facilitiesExpander, facilitiesArrow);
            }
        });

        // Fill locations
        locationContainer = (FlexboxLayout)findViewById(R.id.locationContainer);
        locationExpander = (ExpandableLayout)findViewById(R.id.locationExpandable);
        locationArrow =  (ImageView)findViewById(R.id.locationArrow);
        fillContainer(locationContainer,"locations", loc, "keyID");
        locationPane = (LinearLayout)findViewById(R.id.locationPane);
        locationPane.setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                locationExpander.toggle();
                setArrow(locationExpander, locationArrow);
            }
        });

        // Fill pitches
        pitchContainer =  (FlexboxLayout)findViewById(R.id.pitchContainer);
        pitchExpander = (ExpandableLayout)findViewById(R.id.pitchExpandable);
        pitchArrow = (ImageView)findViewById(R.id.pitchesArrow);
        fillContainer(pitchContainer,"pitches", pit, "keyID");
        pitchPane = (LinearLayout)findViewById(R.id.pitchPane);
        pitchPane.setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                pitchExpander.toggle();
                setArrow(pitchExpander, pitchArrow);
            }
        });

        // Fill units
        unitContainer = (FlexboxLayout)findViewById(R.id.unitContainer);
        unitExpander = (ExpandableLayout)findViewById(R.id.unitExpandable);
        unitArrow = (ImageView)findViewById(R.id.unitsArrow);
        fillContainer(unitContainer,"units", units, "unitKey");
        unitPane = (LinearLayout)findViewById(R.id.unitPane);
        unitPane.setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                unitExpander.toggle();
                setArrow(unitExpander, unitArrow);
            }
        });
    }

    /**
     * Called right after toggle, so it reads the new state: the up arrow while expanded, the down
     * arrow while collapsed.
     */
    void setArrow(ExpandableLayout e, ImageView a){
        if (e.isExpanded()) {
            a.setImageResource(R.drawable.arrow_up);
        }
        else{
            a.setImageResource(R.drawable.arrow_down);
        }
    }

    /**
     * Rebuilds the container with one inflated row per record of the named resource list. Each row
     * is titled by the record's title and checked when the record's key field appears in selected.
     * selected is split on commas with optional surrounding spaces, so "3, 7,12" gives 3, 7 and
     * 12. A null selected leaves every box unchecked.
     */
    void fillContainer(FlexboxLayout container, String resourceName, String selected, String key){
        // A null list leaves the container empty once the old rows are removed.
        JSONArray items = PlacesAPI.getResourceList(resourceName);
        List<String> records = null;
        if (selected != null) {
            records = Arrays.asList(selected.split("\\s*,\\s*"));
        }
        // Build list
        container.removeAllViews();
        if (items != null) {
            for (int index = 0; index < items.length(); index++) {
                try {
                    JSONObject item = items.getJSONObject(index);
                    if (item != null) {
                        View convertView = getLayoutInflater().inflate(R.layout.advanced_search_item, container, false);
                        // Text
                        TextView text = (TextView) convertView.findViewById(R.id.optionText);
                        text.setText(item.getString("title"));
                        // Check box
                        CheckBox box = (CheckBox) convertView.findViewById(R.id.optionCheck);
                        if (records != null) {
                            if (records.contains(item.getString(key))) {
                                box.setChecked(true);
                            }
                        }
                        // A record whose title or key lookup throws never reaches this line and
                        // gets no row. getOptions then finds fewer views than records and returns
                        // an empty string for that group.
                        container.addView(convertView);
                    }
                } catch (JSONException e) {
                    // nothing
                }
            }
        }
    }

    /**
     * Reads the checkboxes back by position: child i is taken as the row for record i of the same
     * resource list. The optionName field of each checked record is joined with commas. For keys
     * a, b and c with the first and third boxes checked, the result is "a,c"; with nothing checked
     * it is an empty string.
     */
    String getOptions(FlexboxLayout fl, String resourceName, String optionName){
        JSONArray items = PlacesAPI.getResourceList(resourceName);
        String result = "";
        // Views must match the resource list one to one
        if (fl.getChildCount() != items.length()){
            return result;
        }
        for (int index = 0; index < items.length(); index++) {
            View view = fl.getChildAt(index);
            CheckBox box = (CheckBox)view.findViewById(R.id.optionCheck);
            if (box.isChecked()){
                try {
                    JSONObject item = items.getJSONObject(index);
                    if (item != null) {
                        String key = item.getString(optionName);
                        if (result.length() > 0) {
                            result = result + "," + key;
                        }
                        else{
                            result = result + key;
                        }
                    }
                } catch (JSONException e) {
                    // Just continue
                }
            }
        }
        return result;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Keep font scale at 1.0 regardless of the system font size setting
        final Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = 1.0f;
        applyOverrideConfiguration(configuration);
        super.attachBaseContext(newBase);
    }

    /**
    Returns a JSONArray of the country records sorted by name
     */
    private JSONArray getSortedCountryNames(){
        JSONArray countries = PlacesAPI.getResourceFile(null, "tblCountry");
        return sortJsonArray(countries,"countryName");
    }

    /**
     Returns an ArrayList filled with a list of country names sorted by name
     */
    ArrayList<String> extractCountryNames(JSONArray data){
        ArrayList<String> result = new ArrayList();
        if (data != null) {
            // Collections.sort is stable, so sorting the already sorted countries field keeps its
            // exact order, even for equal names, and indexes still match.
            JSONArray countries = sortJsonArray(data, "countryName");
            for (int index = 0; index < countries.length(); index++) {
                try {
                    JSONObject info = (JSONObject) countries.get(index);
                    if (info != null) {
                    // Extract country name and add to list
                    String s = info.getString("countryName");
                    result.add(s);
                    }
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Copies the array's objects into a list, sorts them and wraps them in a new JSONArray,
     * leaving the input array unchanged. Entries that are not JSON objects are dropped.
     */
    public static JSONArray sortJsonArray(JSONArray array, final String fieldName){
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int index = 0; index < array.length(); index++) {
            try {
                jsons.add(array.getJSONObject(index));
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
        // Always ordered by country name
        Collections.sort( jsons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                String lid = "";
                String rid = "";
                try {
                    lid = lhs.getString("countryName");
                    rid = rhs.getString("countryName");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // Plain String.compareTo, so the order is case-sensitive: "Zambia" sorts before
                // "andorra".
                return lid.compareTo( rid );
            }
        });
        return new JSONArray(jsons);
    }

    /**
     * Resets only the on-screen choices. The stored "advanced_search" map keeps its previous
     * values until the next doSearch overwrites them. Passing null as selected rebuilds each group
     * with every box unchecked.
     */
    void clearSearch(){
        selectedCountry = null;
        countryText.setText("");
        maxCost.setText("");
        fillContainer(facilitiesContainer,"facilities", null, "keyID");
        fillContainer(locationContainer,"locations", null, "keyID");
        fillContainer(pitchContainer,"pitches", null, "keyID");
        fillContainer(unitContainer,"units", null, "unitKey");
        fillContainer(partnersContainer,"partners", null, "keyID");
    }

    void doSearch(){
        // A country is required; the other groups may be left empty, in which case each gives an
        // empty string.
        if (selectedCountry == null){
            Utilities.verySimpleDialog(this,"Missing Country","Please select a country and try again!");
            return;
        }
        // Read on the main thread before the background task starts, because they come from views;
        // the task only uses these final copies.
        final String selectedFacilities = getOptions(facilitiesContainer,"facilities","keyID");
        final String selectedLocation = getOptions(locationContainer,"locations","keyID");
        final String selectedPitches = getOptions(pitchContainer,"pitches","keyID");
        final String selectedUnits = getOptions(unitContainer,"units","unitKey");
        final String selectedPartners = getOptions(partnersContainer,"partners","keyID");
        final String maxCosts = maxCost.getText().toString();

        // Store options for later

        Map<String, String> options = new HashMap();
        options.put("fac",selectedFacilities);
        options.put("loc", selectedLocation);
        options.put("unit", selectedUnits);
        options.put("pit", selectedPitches);
        options.put("partners", selectedPartners);
        options.put("country", selectedCountry);
        options.put("max_cost", maxCosts);
        Utilities.storeData(this, "advanced_search", options);

        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Searching")
                .setDetailsLabel("Please Wait")
                .setMaxProgress(100)
                .show();

        // AsyncTask.execute runs the Runnable on AsyncTask's shared serial executor, which keeps
        // the database query off the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // Stays 0 when the field is empty; text such as "12.5" becomes 12.5f.
                float max_cost = 0;
                if (maxCost != null){
                    if (maxCosts.length() > 0) {
                        try {
                            max_cost = Float.parseFloat(maxCosts);
                        } catch (NumberFormatException e) {
                            // no number in the field (e.g. only "."): no cost limit, as for an empty field
                        }
                    }
                }
                final String results = MarkerDatabase.getMarkersAdvancedSearch(AdvancedSearchActivity.this, selectedCountry, selectedFacilities, selectedLocation,
                        selectedUnits, selectedPitches, selectedPartners,max_cost);

                // The spinner and the activity switch must run on the main thread, so they are
                // posted back here once the query returns.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hud.dismiss();
                        // Open map view on main thread
                        Intent intent = new Intent(AdvancedSearchActivity.this, MainActivity.class);
                        // When a MainActivity is already in the task, CLEAR_TOP with SINGLE_TOP
                        // brings it to the front and finishes the activities above it, including
                        // this one, instead of creating a new instance.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        // Attempt to set the selected filter
                        try {
                            // The results travel through MainActivity's static instance rather
                            // than the intent, and are passed only when getInstance returns one.
                            if (MainActivity.getInstance() != null) {
                                MainActivity.getInstance().setAdvancedSearchFilter(results);
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                });

            }
        });

    }

    /**
     * Installs the layout's toolbar as the action bar and makes its Up arrow finish this activity,
     * which returns to the screen that opened it.
     */
    private void setupActionBar(){
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);    // Enable Up button
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

}
