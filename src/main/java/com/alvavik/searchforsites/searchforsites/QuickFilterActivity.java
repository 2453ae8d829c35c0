/*
 * Shows and edits the quick filter that decides which marker types of interest points are enabled,
 * persisting two preference values: a JSON array of marker-type objects under "quickFilter" and a
 * JSON object of five checkbox states under "quickFilterOptions". onCreate loads both, falls back
 * to defaults for the options, sorts the marker types by type group and short description, and
 * hands them to the inner adapter. The three group checkboxes switch all marker types of a group
 * at once through doSwitch, while tapping a single row edits just that type and flips the screen
 * into custom mode. The edited data is saved when leaving by the toolbar back arrow after a
 * change, or when the defaults are confirmed.
 */
package com.alvavik.searchforsites.searchforsites;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickFilterActivity extends AppCompatActivity {
    RecyclerView mRecyclerView;
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    /**
     * Marker-type objects read from the "quickFilter" preference, each read for ID, typeGroup,
     * ShortDescription and enable keys; null when that preference is absent or fails to parse, in
     * which case no adapter is attached.
     */
    JSONArray markerTypes = null;

    CheckBox motorHomeCheckBox;
    CheckBox touringCheckBox;
    CheckBox otherCheckBox;
    CheckBox customCheckBox;
    CheckBox openCheckBox;
    /**
     * Five boolean flags mirroring the top checkboxes; never null once onCreate has run, since a
     * failed or missing load is replaced by defaults.
     */
    JSONObject quickFilterOptions = null;

    /**
     * Set by any checkbox or row click; applyFilter writes preferences and reports RESULT_OK only
     * when this is true.
     */
    Boolean modified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A boolean resource decides whether the screen is locked to portrait; when false the
        // requested orientation is left as it is.
        boolean isPortrait = getResources().getBoolean(R.bool.portrait_only);
        if (isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.quick_filter_activity);
        setupActionBar();

        Utilities.setTitle(this,"Quick Filter");

        // Each top checkbox routes its clicks through doSwitch, which receives the box itself so
        // it can tell which one changed.
        motorHomeCheckBox = (CheckBox)findViewById(R.id.cb1);
        motorHomeCheckBox.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {doSwitch(motorHomeCheckBox);}});

        touringCheckBox = (CheckBox)findViewById(R.id.cb2);
        touringCheckBox.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {doSwitch(touringCheckBox);}});

        otherCheckBox = (CheckBox)findViewById(R.id.cb3);
        otherCheckBox.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {doSwitch(otherCheckBox);}});

        customCheckBox = (CheckBox)findViewById(R.id.cb4);
        customCheckBox.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {doSwitch(customCheckBox);}});

        openCheckBox = (CheckBox)findViewById(R.id.cb5);
        openCheckBox.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {doSwitch(openCheckBox);}});

        mRecyclerView = (RecyclerView) findViewById(R.id.filterList);

        //if you know that the contents of the recycler view will not alter the size then this is more efficient
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        String prefs;

        // the quickFilter JSON is a list of object and enable attributes which are used to filter and exclude certain markertype interest points
        prefs = Utilities.getPrefs("quickFilter");
        // A malformed stored array is only logged, leaving markerTypes null.
        if (null != prefs) {
            try {
                markerTypes = new JSONArray(prefs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // the quickfilteroption json is one of:
        //        "motorhomes": false,
        //        "touring": false,
        //        "other": false,
        //        "custom": false,
        //        "open": false

        // this just represents the checkbox settings that are seen at the top of the filter activity screen
        prefs = Utilities.getPrefs("quickFilterOptions");
        // A malformed options object leaves quickFilterOptions null, which triggers the defaults
        // below.
        if (null != prefs) {
            try {
                quickFilterOptions = new JSONObject(prefs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Defaults when nothing usable was stored: all three group boxes on, custom and open off,
        // the same values setDefaults applies.
        if (null == quickFilterOptions) {
            quickFilterOptions = new JSONObject();
            try {
                quickFilterOptions.put("motorhomes", true);
                quickFilterOptions.put("touring", true);
                quickFilterOptions.put("other", true);
                quickFilterOptions.put("custom", false);
                quickFilterOptions.put("open", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Every key must be present: the first missing or non-boolean one throws, and the boxes
        // after it keep their layout state.
        try {
            motorHomeCheckBox.setChecked(quickFilterOptions.getBoolean("motorhomes"));
            touringCheckBox.setChecked(quickFilterOptions.getBoolean("touring"));
            otherCheckBox.setChecked(quickFilterOptions.getBoolean("other"));
            customCheckBox.setChecked(quickFilterOptions.getBoolean("custom"));
            openCheckBox.setChecked(quickFilterOptions.getBoolean("open"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A sort failure is swallowed, so the unsorted array is shown instead. The result replaces
        // markerTypes, so later edits and saves work on the sorted order.
        if (null != markerTypes) {
            try {
                markerTypes = sortJsonArray(markerTypes);
            } catch (Exception ex) {}

            // specify an adapter
            mAdapter = new MyAdapter(markerTypes);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Returns an array of the same entries ordered by typeGroup and then ShortDescription, both
     * compared as strings; elements that are not JSON objects are logged and dropped. Example:
     * entries "2" "Camp", "1" "Water" and "2" "Bay" come out as "1" "Water", "2" "Bay", "2"
     * "Camp". Because the comparison is textual, a typeGroup of "10" would sort before "2".
     */
    public static JSONArray sortJsonArray(JSONArray markerTypes)
    {
        // put all the array entries in the list
        List<JSONObject> jsonList = new ArrayList<JSONObject>();
        for (int i = 0; i < markerTypes.length(); i++) {
            try {
                jsonList.add(markerTypes.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // sort the list and then re construct the JSON array
        Collections.sort(jsonList, new Comparator<JSONObject>() {
         // The four reads stop at the first missing key and every string not yet read stays empty;
         // for example if o1 has no typeGroup, both type strings and both descriptions are empty
         // and the pair compares as equal.
         @Override
         public int compare(JSONObject o1, JSONObject o2) {

             String type1 = "";
             String type2 = "";

             String sd1 = "";
             String sd2 = "";
             try {
                 type1 = o1.getString("typeGroup"); //  type  1 MH, 2 Touring, 3 Other
                 type2 = o2.getString("typeGroup");
                 sd1 = o1.getString("ShortDescription");
                 sd2 = o2.getString("ShortDescription");
             } catch (JSONException e) {
                 e.printStackTrace();
             }
             // sort by     type and then short description
             int result_ = type1.compareTo(type2);
             // Group decides order first; the description only breaks ties within a group.
             if (result_ != 0) return result_;
             return sd1.compareTo(sd2);
         }
     });

        return new JSONArray(jsonList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter_apply_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The apply item asks to restore defaults. The home id returns true without action;
        // leaving by the arrow goes through the toolbar navigation listener set in setupActionBar.
        switch (id) {
            case R.id.action_apply_filter:
                setDefaults();
                return true;

            case android.R.id.home:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Asks for confirmation first; only a result code of 1 resets the boxes, saves both
     * preferences, returns RESULT_OK and closes the screen, and any other code leaves everything
     * untouched.
     */
    void setDefaults() {
        Utilities.simpleDialog(QuickFilterActivity.this,"Set Defaults","Do you want to set the default filter options?","Yes","No",new Utilities.dialogResult() {
            @Override
            public void pressed(int result_code) {
                if (result_code == 1) {
                    motorHomeCheckBox.setChecked(true);
                    touringCheckBox.setChecked(true);
                    otherCheckBox.setChecked(true);
                    customCheckBox.setChecked(false);
                    openCheckBox.setChecked(false);
                    // Calling doSwitch with a group box recomputes the enable flag of every marker
                    // type from the restored boxes; setChecked alone does not run the click
                    // listeners.
                    doSwitch(motorHomeCheckBox);
                    if (null != markerTypes) {
                        Utilities.savePrefs("quickFilter",markerTypes.toString());
                    }
                    try {
                        quickFilterOptions.put("motorhomes",motorHomeCheckBox.isChecked());
                        quickFilterOptions.put("touring",touringCheckBox.isChecked());
                        quickFilterOptions.put("other",otherCheckBox.isChecked());
                        quickFilterOptions.put("custom", customCheckBox.isChecked());
                        quickFilterOptions.put("open", openCheckBox.isChecked());
                        Utilities.savePrefs("quickFilterOptions", quickFilterOptions.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Defaults are saved and reported even when nothing else was modified.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    /**
     * Keeps the top checkboxes consistent and, for group changes, rewrites each marker type's
     * enable flag. Open only marks the screen modified. Checking custom clears the three group
     * boxes and returns, leaving each type's flag as it was so rows can be picked one by one.
     * Unchecking custom re-checks all three groups, then falls through to the refresh like a group
     * box, which also clears custom.
     */
    void doSwitch(CheckBox theSwitch) {
        modified = true;
        if (theSwitch == openCheckBox) return;

        if (theSwitch == customCheckBox) {
            if (theSwitch.isChecked()) {
                motorHomeCheckBox.setChecked(false);
                otherCheckBox.setChecked(false);
                touringCheckBox.setChecked(false);
                return;
            } else {
                motorHomeCheckBox.setChecked(true);
                otherCheckBox.setChecked(true);
                touringCheckBox.setChecked(true);
            }
        }

        // if some other checkbox was checked, then uncheck custom checkbox
        customCheckBox.setChecked(false);

        //  refresh the json items
        if (null != markerTypes) {

            // A bad entry is logged and skipped; the loop continues with the next index.
            for (int i = 0; i < markerTypes.length(); i++) {
                try {
                    JSONObject object = (JSONObject) markerTypes.get(i);
                    String ID = object.getString("ID");
                    if (null != ID) {
                        // The group comes from PlacesAPI.getGroupForType on the ID: 1 follows
                        // motorhomes, 2 touring, 3 other, and any other value is disabled.
                        // Example: with touring unchecked and motorhomes checked, a group 2 type
                        // gets enable false and a group 1 type gets true.
                        int type = PlacesAPI.getGroupForType(ID);
                        if (type == 1 && motorHomeCheckBox.isChecked()) {
                            object.put("enable", true);
                        } else if (type == 2 && touringCheckBox.isChecked()) {
                            object.put("enable", true);
                        } else  if (type == 3 && otherCheckBox.isChecked()) {
                            object.put("enable", true);
                        } else {
                            object.put("enable", false);
                        }

                        markerTypes.put(i,object);
                        Boolean enable = ((JSONObject) markerTypes.get(i)).getBoolean("enable");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Rebinding refreshes each row's checkbox from its new enable flag; mAdapter exists
            // here because it is attached whenever markerTypes is non-null.
            mAdapter.notifyDataSetChanged();
        }
    }

    // This snippet keeps the normal font size - you wont want it if you want to scale if the user selects a larger
    // than normal font
    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the incoming configuration and pins fontScale to 1.0 so the system font-size
        // setting does not enlarge this screen's text; the override is applied before the base
        // context is attached.
        Configuration overrideConfiguration = new Configuration(newBase.getResources().getConfiguration());
        overrideConfiguration.fontScale = 1.0f;
        applyOverrideConfiguration(overrideConfiguration);
        super.attachBaseContext(newBase);
    }
    /**
     * The navigation listener replaces the up-arrow behaviour: pressing it saves changes through
     * applyFilter and closes the screen.
     */
    private void setupActionBar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.blueAccent));
        setSupportActionBar(toolbar);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyFilter();
                    finish();
                }
            });
        }
    }

    /**
     * Without modified, nothing is saved and no result is set, so the caller gets the default
     * cancelled result. Both preferences are written from the current in-memory state, including
     * flags changed by row clicks.
     */
    public void applyFilter() {
        if (modified) {
            try {
                if (null != markerTypes) {
                    Utilities.savePrefs("quickFilter", markerTypes.toString());
                }
                quickFilterOptions.put("motorhomes", motorHomeCheckBox.isChecked());
                quickFilterOptions.put("touring", touringCheckBox.isChecked());
                quickFilterOptions.put("other", otherCheckBox.isChecked());
                quickFilterOptions.put("custom", customCheckBox.isChecked());
                quickFilterOptions.put("open", openCheckBox.isChecked());
                Utilities.savePrefs("quickFilterOptions", quickFilterOptions.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            setResult(RESULT_OK);

        }
        finish();
    }

    /**
     * Binds each marker type to a row with an optional group header, icon, description and enable
     * checkbox. It is built with markerTypes, so mDataset and the activity's markerTypes are the
     * same array: the count is read from one and the rows from the other.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private JSONArray mDataset;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public View mView;
            public TextView titleView;
            public ImageView iconView;
            public CheckBox checkView;
            public LinearLayout headerView;
            public LinearLayout filterItemView;
            public TextView headerText;

            /**
             * Looks up the row's child views once so binding does not search the hierarchy again.
             */
            public ViewHolder(View view) {
                super(view);
                mView = view;

                titleView = (TextView) mView.findViewById(R.id.textView);
                iconView = (ImageView) mView.findViewById(R.id.iconView);
                checkView = (CheckBox) mView.findViewById(R.id.checkBox);
                headerView = (LinearLayout) mView.findViewById(R.id.headerTextPane);
                headerText = (TextView) mView.findViewById(R.id.headerText);
                filterItemView = (LinearLayout) mView.findViewById(R.id.filterItemView);
            }
        }

        public MyAdapter(JSONArray myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.quick_filter_item, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Returns the header text to show above a row, or null. Position 0 always gets the
         * motorhome heading; a later row gets one only when its typeGroup differs from the row
         * before and is "2" or "3". Example: groups 1, 1, 2, 2, 3 give headers at positions 0, 2
         * and 4.
         */
        private String isHeader(int pos) {
            if (pos == 0) {
                return "Motorhome Specific";
            }

            try {
                JSONObject object = (JSONObject) markerTypes.get(pos);
                String typeDesc = "";
                if (null != object) {
                    typeDesc = object.getString("typeGroup");
                }

                JSONObject objectNext = (JSONObject) markerTypes.get(pos-1);
                String nextTypeDesc = "";
                if (null != objectNext) {
                    nextTypeDesc = objectNext.getString("typeGroup");
                }

                // A change to any group other than "2" or "3" gets no heading.
                if (!typeDesc.equalsIgnoreCase(nextTypeDesc)) {
                    if (typeDesc.equalsIgnoreCase("2")) {
                        return "Touring Sites";
                    }
                    else if (typeDesc.equalsIgnoreCase("3")) {
                        return "Other";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Sets the flag on every entry whose ID matches, so duplicates stay in step; an entry
         * without an ID is logged and skipped.
         */
        void enableType(String ID, Boolean enable) {
            for (int i = 0; i < markerTypes.length();i++) {
                try {
                    JSONObject object = (JSONObject) markerTypes.get(i);
                    String foundID = object.getString("ID");
                    if (foundID.equals(ID)) {
                        object.put("enable", enable);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int pos) {
            try {

                final JSONObject object = (JSONObject) markerTypes.get(pos);
                if (null != object) {
                    String header = isHeader(pos);

                    // Both branches set visibility because row views are recycled and may still
                    // show a header from an earlier position.
                    if (null != header) {
                        holder.headerText.setText(header);
                        holder.headerView.setVisibility(View.VISIBLE);
                    } else {
                        holder.headerView.setVisibility(View.GONE);
                    }

                    Boolean enable = object.getBoolean("enable");
                    holder.checkView.setChecked(enable);
                    final String type = object.getString("ID");

                    if (null != type) {
                        holder.iconView.setImageBitmap(PlacesAPI.getMarkerImage(type));
                    }

                    String shortDescription = object.getString("ShortDescription");
                    if (null != shortDescription) {
                        holder.titleView.setText(shortDescription);
                    }

                    // The listener is reattached on every bind so it captures this row's ID. A row
                    // click turns the screen into custom mode: the group boxes are cleared and
                    // custom checked without running doSwitch, so other rows keep their flags and
                    // only this type's flag follows the checkbox.
                    holder.filterItemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            holder.checkView.setChecked(!holder.checkView.isChecked());
                            modified = true;

                            motorHomeCheckBox.setChecked(false);
                            otherCheckBox.setChecked(false);
                            touringCheckBox.setChecked(false);
                            customCheckBox.setChecked(true);
                            enableType(type, holder.checkView.isChecked());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Zero for an empty stored array, in which case no rows or headers are bound.
            return mDataset.length();
        }
    }
}
