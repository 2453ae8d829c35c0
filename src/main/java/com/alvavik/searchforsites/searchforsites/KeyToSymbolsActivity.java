/*
 * Builds a static legend screen of key symbols, sorted into collapsible sections: map marker icons
 * under group headings, then facilities, locations, pitches and units. onCreate sets the layout
 * and toolbar, then posts setup to the main thread half a second later. setup fills each
 * FlexboxLayout from PlacesAPI data and wires its pane so a tap toggles the ExpandableLayout and
 * then updates the arrow icon. Font scale is fixed at 1.0 so system text size settings do not
 * change the layout.
 */
package com.alvavik.searchforsites.searchforsites;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyToSymbolsActivity extends AppCompatActivity {

    /**
     * Each section uses four views: a pane that takes the tap, a container holding the symbol
     * rows, the expander that shows or hides that container, and an arrow that shows its state.
     */
    LinearLayout mapPane;
    FlexboxLayout mapContainer;
    ExpandableLayout mapExpander;
    ImageView mapArrow;

    LinearLayout facilitiesPane;
    FlexboxLayout facilitiesContainer;
    ExpandableLayout facilitiesExpander;
    ImageView facilitiesArrow;

    LinearLayout locationPane;
    FlexboxLayout locationContainer;
    ExpandableLayout locationExpander;
    ImageView locationArrow;

    LinearLayout pitchPane;
    FlexboxLayout pitchContainer;
    ExpandableLayout pitchExpander;
    ImageView pitchArrow;

    LinearLayout unitPane;
    FlexboxLayout unitContainer;
    ExpandableLayout unitExpander;
    ImageView unitArrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The portrait_only boolean resource can differ per resource qualifier, so the lock
        // applies only on configurations where that resource is true.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.key_symbols_activity);
        setupActionBar();
        Utilities.setTitle(this, "Key Symbols");

        // Filling the containers runs 500 ms after onCreate rather than inside it, so every field
        // set in setup is still null until then.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                setup();
            }
        }, 500);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The override is a copy of the incoming configuration with only fontScale reset, and it
        // must be applied before super.attachBaseContext, because applyOverrideConfiguration
        // cannot be called once a base context is attached.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);

        super.attachBaseContext(newBase);
    }

    /**
     * Called once from the delayed runnable; it looks up each section's views, fills the
     * container, then attaches the click listener that toggles that section.
     */
    void setup(){

        // map icon

        mapContainer = findViewById(R.id.mapContainer);
        mapExpander = findViewById(R.id.mapExpandable);
        mapArrow = findViewById(R.id.mapArrow);
        fillMapIconContainer(mapContainer);

        mapPane = findViewById(R.id.mapPane);
        // The pane listener toggles first and only then sets the arrow, so setArrow reads the
        // expander's state after the toggle.
        mapPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapExpander.toggle();
                setArrow(mapExpander, mapArrow);
            }
        });

        // facilities
        facilitiesContainer = findViewById(R.id.facilitiesContainer);
        facilitiesExpander = findViewById(R.id.facilitiesExpandable);
        facilitiesArrow = findViewById(R.id.facilitiesArrow);
        fillContainer(facilitiesContainer, "facilities", "keyID");

        facilitiesPane = findViewById(R.id.facilitiesPane);
        facilitiesPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facilitiesExpander.toggle();
                setArrow(facilitiesExpander, facilitiesArrow);
            }
        });

        // location
        locationContainer = findViewById(R.id.locationContainer);
        locationExpander = findViewById(R.id.locationExpandable);
        locationArrow = findViewById(R.id.locationArrow);
        fillContainer(locationContainer, "locations", "keyID");

        locationPane = findViewById(R.id.locationPane);
        locationPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locationExpander.toggle();
                setArrow(locationExpander, locationArrow);
            }
        });

        // pitches
        pitchContainer = findViewById(R.id.pitchContainer);
        pitchExpander = findViewById(R.id.pitchExpandable);
        pitchArrow = findViewById(R.id.pitchesArrow);
        fillContainer(pitchContainer, "pitches", "keyID");

        pitchPane = findViewById(R.id.pitchPane);
        pitchPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pitchExpander.toggle();
                setArrow(pitchExpander, pitchArrow);
            }
        });

        //Units
        unitContainer = findViewById(R.id.unitContainer);
        unitExpander = findViewById(R.id.unitExpandable);
        unitArrow = findViewById(R.id.unitsArrow);
        fillContainer(unitContainer, "units", "unitKey");

        unitPane = findViewById(R.id.unitPane);
        unitPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unitExpander.toggle();
                setArrow(unitExpander, unitArrow);
            }
        });
    }

    /**
     * Shows the up arrow when the expander reports expanded and the down arrow otherwise.
     */
    void setArrow(ExpandableLayout expander, ImageView arrow){
        if(expander.isExpanded()){
            arrow.setImageResource(R.drawable.arrow_up);
        }
        else{
            arrow.setImageResource(R.drawable.arrow_down);
        }
    }

    /**
     * Reads the tblMarkerType records, sorts them, and adds one icon row per record, with a
     * heading row placed before each new typeGroup.
     */
    void fillMapIconContainer(FlexboxLayout container){

        // place items into container
        JSONArray markerData = PlacesAPI.getResourceFile(null, "tblMarkerType");

        List<JSONObject> items = new ArrayList<>();
        // A null resource leaves items empty, so the container gets no rows and no headings.
        if (markerData != null) {
            for (int i = 0; i < markerData.length(); ++i) {
                JSONObject option = null;
                try {
                    option = markerData.getJSONObject(i);
                    items.add(option);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // sort by typeGroup and ShortDescription
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject left, JSONObject right) {
                String leftGroup = "";
                String rightGroup = "";
                String leftShortDesc = "";
                String rightShortDesc = "";
                // If a key is missing, the getString calls after it are skipped and those values
                // stay empty strings, so that record sorts ahead of records that have the key.
                try {
                    leftGroup = left.getString("typeGroup");
                    rightGroup = right.getString("typeGroup");
                    leftShortDesc = left.getString("ShortDescription");
                    rightShortDesc = right.getString("ShortDescription");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Groups are compared as strings, then ShortDescription breaks ties, so records
                // come out grouped and each group is alphabetical.
                int comparison = leftGroup.compareTo(rightGroup);
                if (comparison == 0)
                    comparison = leftShortDesc.compareTo(rightShortDesc);

                return comparison;
            }
        });

        // Starts at 0, so the first record gets a heading unless its typeGroup is 0.
        int lastTypeGroup = 0;
        int headingPosition = 0;
        String[] headings = new String[] {
                "Motorhome Specific",
                "Touring Sites",
                "Other",
        };

        // Example: typeGroups 1,1,2,3 after sorting give "Motorhome Specific" before the first
        // record, "Touring Sites" before the 2 and "Other" before the 3, because headingPosition
        // moves on one each time the group changes.
        for(int i = 0 ; i < items.size(); i++) {
            JSONObject item = null;

            try {
                item = items.get(i);
                if (item != null) {
                    // does this typeGroup differ from the last one seen?
                    int group = item.getInt("typeGroup");
                    if (lastTypeGroup != group) {
                        lastTypeGroup = group;
                        View greenBar = getLayoutInflater().inflate(R.layout.key_symbol_header, container, false);
                        ((TextView) greenBar.findViewById(R.id.optionText)).setText(headings[headingPosition]);
                        headingPosition++;
                        container.addView(greenBar);
                    }

                    View view = getLayoutInflater().inflate(R.layout.key_symbols_item, container, false);
                    ((TextView) view.findViewById(R.id.optionText)).setText(item.getString("ShortDescription"));

                    String id = item.getString("ID");
                    // Rows whose marker image is not found keep the layout's default image but
                    // still show their description.
                    if(id!=null) {
                        Bitmap icon = PlacesAPI.getMarkerImage(id);
                        ImageView imageView = view.findViewById(R.id.optionImage);
                        if (imageView != null && icon != null)
                            imageView.setImageBitmap(icon);
                    }

                    container.addView(view);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Adds one row per entry in the named PlacesAPI resource list, labelled with the entry's title
     * and showing the icon that getIconResource returns for the source and the entry's keyID.
     */
    void fillContainer(FlexboxLayout container, String source, String idField) {
        JSONArray options = PlacesAPI.getResourceList(source);
        // options is used without a null check, so getResourceList must return an array for every
        // source passed in.
        for (int i = 0; i < options.length(); ++i) {
            JSONObject option = null;
            try {
                option = options.getJSONObject(i);
                if (option != null) {
                    View view = getLayoutInflater().inflate(R.layout.key_symbols_item, facilitiesContainer, false);
                    ((TextView) view.findViewById(R.id.optionText)).setText(option.getString("title"));

                    Bitmap icon = PlacesAPI.getIconResource(source, option.getString("keyID"));
                    ImageView imageView = view.findViewById(R.id.optionImage);
                    // When no icon is found, the row keeps the layout's default image.
                    if (imageView != null && icon != null)
                        imageView.setImageBitmap(icon);

                    container.addView(view);
                }
            } catch (JSONException e) {
            }
        }
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up button is set up only when the toolbar became the support action bar, and
        // pressing it just finishes this activity.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    KeyToSymbolsActivity.this.finish();
                }
            });
        }
    }
}
