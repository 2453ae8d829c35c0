/*
 * Shows which of the user's lists contain the marker named by the markerID extra, and lets the
 * user add it to a list, remove it from one, or open a list on the main screen. The list to add to
 * is read from a text view filled either by the available-lists menu or by the create-list pane.
 * Adding stores the entry through PlacesAPI, uploads it only when a network connection exists, and
 * rebuilds the rows through setup. Each row built by addRowForList has remove and goto buttons
 * bound to that row's list name. Every change sets RESULT_OK so the caller can refresh.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.flexbox.FlexboxLayout;
import com.alvavik.searchforsites.searchforsites.Database.Marker;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;

import java.util.ArrayList;
import java.util.Collections;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONException;

public class AddToListActivity extends AppCompatActivity {

    /**
     * Names of the lists containing the marker. Each setup call reloads them.
     */
    JSONArray myLists = null;
    Marker marker;
    FlexboxLayout container;
    /**
     * Collapsible pane holding the new-list name field; the create buttons toggle it open and
     * closed.
     */
    ExpandableLayout createListPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.add_to_list_activity);
        setupActionBar();
        Utilities.setTitle(this, "Lists");

        container = findViewById(R.id.list_container);
        createListPane = findViewById(R.id.createListPane);
        final EditText newListName = findViewById(R.id.newListName);
        final TextView listNameText = findViewById(R.id.listNameText);

        final LinearLayout addToListButton = findViewById(R.id.addToListButton);
        addToListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String listName = listNameText.getText().toString();

                // Names of three characters or fewer are refused, so "abcd" passes and "abc" does
                // not. The create pane applies the same rule.
                if(listName.length()>3) {
                    // The local add runs before setup re-reads the lists. The upload runs only
                    // with a network connection, and its result is ignored.
                    PlacesAPI.addMarker(marker.getPCID(), listName, "0");
                    setResult(Activity.RESULT_OK);

                    if(Utilities.hasNetworkConnection(MainApplication.getAppContext())) {
                        PlacesAPI.uploadListMarkerToGroup uploadListMarkerToGroup = new PlacesAPI.uploadListMarkerToGroup(AddToListActivity.this, marker.getPCID(), listName, new PlacesAPI.httpCompletionHandler() {
                            @Override
                            public void complete(Boolean success, String message) {
                            }
                        });
                        uploadListMarkerToGroup.execute();
                    }
                    setup();
                }else{
                    Utilities.verySimpleDialog(AddToListActivity.this, "Add to list", "Please select a valid list.");
                }
            }
        });

        final LinearLayout createList = findViewById(R.id.createListButton);
        createList.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                createListPane.toggle();
            }});

        final LinearLayout createNewListButton = findViewById(R.id.createNewListButton);
        createNewListButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String listName = newListName.getText().toString();
                // A new name is only copied into listNameText. Nothing is stored until the add
                // button is pressed.
                if(listName.length()>3) {
                    listNameText.setText(listName);
                    createListPane.toggle();
                }else{
                    Utilities.verySimpleDialog(AddToListActivity.this, "Create List", "Please enter a valid list name.");
                }

            }
        });

        Intent it = getIntent();
        if(it != null) {
            String markerID = it.getStringExtra("markerID");
            if(markerID != null) {
                // setup runs only when the id parses and matches a stored marker.
                marker = MarkerDatabase.getMarkerWithPCID(Integer.parseInt(markerID));
                if (marker != null) {
                    setup();
                }
            }
        }

        final LinearLayout selectListMenu = findViewById(R.id.selectListMenu);
        selectListMenu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                final ArrayList<String> listNames = PlacesAPI.getListNames();
                if(listNames != null) {
                    // String.compareTo is case-sensitive, so uppercase names sort first; for
                    // example, "Zoo" comes before "art".
                    Collections.sort(listNames, (s1, s2) -> {
                        return s1.compareTo(s2);
                    });
                    Utilities.dialogResult dialogResult = new Utilities.dialogResult() {
                        @Override
                        public void pressed(int index) {
                            // Index 0 is not a list entry, and index n maps to listNames[n-1], so
                            // the first list is at index 1.
                            if (index > 0) {
                                listNameText.setText(listNames.get(index - 1));
                            }
                        }
                    };
                    Utilities.menuDialog(AddToListActivity.this, "Available Lists", "Select a name from the list below.", listNames, dialogResult);
                }
            }});
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Pins fontScale to 1 before the base context is attached, as in the other screens.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = (float) 1; // 1 is the normal font size
        applyOverrideConfiguration(configuration);
        super.attachBaseContext(newBase);
    }


    /**
     * Rebuilds the rows from scratch: it clears the container, fills the explanatory texts with
     * the marker title, and shows either the empty message or the header with one row per list. An
     * entry that fails to read as a string is skipped. It needs a non-null marker.
     */
    void setup() {
        myLists = PlacesAPI.isMarkerInAnyList(marker.getPCID());

        container.removeAllViews();

        TextView noListsText = findViewById(R.id.noLists);
        TextView listHeader = findViewById(R.id.listHeader);
        TextView howTo = findViewById(R.id.howTo);

        String markerTitle = marker.getTitle();
        howTo.setText("You can add '" + markerTitle + "' to one or more of your lists or create a new list.");

        if(myLists.length()==0){
            noListsText.setText("'" + markerTitle + "' is not in any of your lists.");
            noListsText.setVisibility(View.VISIBLE);
            listHeader.setVisibility(View.GONE);
        }else{
            noListsText.setVisibility(View.GONE);
            listHeader.setText("'" + markerTitle + "' is in the following lists:");
            listHeader.setVisibility(View.VISIBLE);

            for(int i=0; i<myLists.length(); ++i){
                try {
                    String listName = myLists.getString(i);
                    if(listName!=null){
                        addRowForList(container, listName);
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    View addRowForList(FlexboxLayout container, String name){
        // attachToRoot is false because the row is added explicitly with addView at the end.
        View view = getLayoutInflater().inflate(R.layout.add_to_list_single_list, container, false);
        if(view!=null){
            final String listname = name;
            ImageView removeButton = view.findViewById(R.id.removeFromListButton);
            removeButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    String prompt = String.format("Are you sure you want to remove '%s' from list '%s'?", marker.getTitle(), listname);
                    final Utilities.dialogResult confirmResult = new Utilities.dialogResult() {
                        @Override
                        public void pressed(int index) {
                            // Index 1 is the "Yes" button. The local delete, the upload and the
                            // rebuild run only then.
                            if(index==1) {
                                setResult(Activity.RESULT_OK);
                                PlacesAPI.deleteMarkerFromList(marker.getPCID(), listname);

                                PlacesAPI.uploadRemoveMarkerFromGroup uploadRemoveMarkerFromGroup =
                                        new PlacesAPI.uploadRemoveMarkerFromGroup(AddToListActivity.this, listname, marker.getPCID(),
                                                null);
                                uploadRemoveMarkerFromGroup.execute();

                                setup();
                            }
                        }
                    };
                    Utilities.simpleDialog(AddToListActivity.this, "Remove Marker", prompt, "Yes", "No", confirmResult);
                }
            });

            ImageView gotoButton = view.findViewById(R.id.gotoList);
            gotoButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Navigates only when the list has markers; a null or empty string shows a
                    // dialog instead.
                    String markersInList = PlacesAPI.getMarkersInList(listname);
                    if(markersInList != null && markersInList.length() != 0){
                        Intent intent = new Intent(AddToListActivity.this, MainActivity.class);
                        intent.putExtra("showList", listname);
                        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and
                        // finishes the activities above it, including this one. The intent is
                        // delivered to that instance instead of creating a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        setResult(Activity.RESULT_OK, intent);
                        startActivity(intent);
                    }else{
                        Utilities.simpleDialog(AddToListActivity.this, "Goto List", "The selected list is empty", "OK", "", null);
                    }
                    Log.e("LIST", "goto");
                }
            });

            TextView listnameField = view.findViewById(R.id.listNameText);
            if(listnameField != null){
                listnameField.setText(listname);
            }

            container.addView(view);
        }
        return view;
    }

    /**
     * Installs the toolbar as the action bar and makes its up arrow finish the activity.
     */
    private void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Get the ActionBar here to configure the way it behaves.
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
