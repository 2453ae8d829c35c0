/*
 * Shows the user's saved lists of sites as one expandable row each, sorted by name. From this
 * screen the user can open, rename, clear or delete a list, or jump to the map filtered to their
 * own photos or reviews. setup fetches the lists from PlacesAPI, sorts them and rebuilds every
 * row, and each rename, clear or delete that PlacesAPI reports as done calls setup again so the
 * rows show the new state. Row listeners capture the JSONObject of their own list. Changes are
 * made locally first, then sent to the server only when a network connection exists, and the
 * server's reply is ignored.
 */
package com.alvavik.searchforsites.searchforsites;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.alvavik.searchforsites.searchforsites.Database.Review;
import com.alvavik.searchforsites.searchforsites.Database.ReviewDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyListsActivity extends AppCompatActivity {


    /**
     * Lists from the most recent setup call; replaced on each call.
     */
    JSONArray myLists = null;
    /**
     * Parent of the list rows, found once in onCreate; setup clears it and addRowForList appends
     * to it.
     */
    FlexboxLayout container ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.my_lists_activity);
        setupActionBar();

        Utilities.setTitle( this, "My Lists") ;

        container = findViewById(R.id.list_container);
        // The layout and container must be set before setup, which fills container.
        this.setup() ;
    }

    /**
     * Rebuilds the whole list view; called from onCreate and after each successful rename, clear
     * or delete.
     */
    void setup() {
        myLists = PlacesAPI.getUserLists()   ;
        // getSortedData throws a RuntimeException if any entry isn't a JSON object or has no name,
        // so such an entry ends setup with an exception rather than being skipped.
        JSONArray sortedData = getSortedData( myLists ) ;

        // Cleared first so repeated calls don't stack duplicate rows.
        container.removeAllViews();
        // With no lists, only the noLists message is made visible, and the method returns before
        // adding any row.
        if( sortedData.length() == 0 ) {
            TextView nl = (TextView) findViewById(R.id.noLists) ;
            nl.setVisibility(View.VISIBLE);
            return;
        }

        for( int i = 0 ; i < sortedData.length() ; i++ ) {
            try {
                JSONObject list = sortedData.getJSONObject( i ) ;
                if( list != null ) {
                    addRowForList(container, list);
                }
            } catch (JSONException e) {}
        }
    }

    /**
     * Copies the array's objects into a list, sorts them by name with String.compareTo and wraps
     * them in a new JSONArray. The order is case-sensitive by code point, so "Zoo" (Z is 90) comes
     * before "apple" (a is 97). An empty input gives an empty array.
     */
    private JSONArray getSortedData(JSONArray data) {
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < data.length(); i++) {
                jsonValues.add( data.getJSONObject(i) ) ;
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        Collections.sort(jsonValues, (first, second) -> {
            String valA;
            String valB;
            try {
                valA = first.getString( "name" );
                valB = second.getString( "name" );
            } catch( JSONException e) {
                throw new RuntimeException(e);
            }
            return valA.compareTo( valB );
        });

        return new JSONArray(jsonValues);
    }
    /**
     * Pins fontScale to 1.0 so the system font-size setting doesn't enlarge this screen's text.
     * The override is applied before super.attachBaseContext, ahead of any use of the activity's
     * resources.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration override = new Configuration( newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);

        super.attachBaseContext(newBase);
    }

    /**
     * Inflates one row for list, wires its controls and appends it to container. The row is added
     * only when inflation gave a view, and that view is returned either way.
     */
    View addRowForList(FlexboxLayout container,JSONObject list ) {
        View view = getLayoutInflater().inflate(R.layout.my_lists_single_list, container, false);
        if( view != null ) {
            ExpandableLayout listDetails = (ExpandableLayout) view.findViewById(R.id.listDetails) ;
            ImageView gotoList = (ImageView) view.findViewById(R.id.gotoList) ;
            // Reads markers at click time: a missing or empty markers array shows a dialog instead
            // of navigating.
            gotoList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONArray  m = null ;
                    try {
                        m = list.getJSONArray( "markers" ) ;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if( m == null || m.length() == 0 ) {
                        Utilities.simpleDialog(MyListsActivity.this,"Goto List","The selected list is empty","OK","",null );
                    } else {
                        String listName ="";
                        String listId = "";
                        try {
                            listName = list.getString( "name" );
                            listId = list.getString( "id" );
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Hands the list name and id to MainActivity. CLEAR_TOP with SINGLE_TOP
                        // finishes the activities above an existing MainActivity and delivers this
                        // intent to it through onNewIntent rather than creating a new instance. A
                        // failed name or id read leaves that extra as the empty string.
                        Intent i = new Intent(MyListsActivity.this,MainActivity.class) ;
                        i.putExtra("showList", listName ) ;
                        i.putExtra("showListId", listId ) ;
                        i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)  ;
                        setResult( RESULT_OK, i );
                        startActivity( i );

                    }
                    Log.e( "LIST","goto" ) ;
                }
            }) ;

            // On a JSONException, name may stay null, which leaves both text views empty, and
            // markers may stay null, which counts as an empty list below.
            String name = null;
            JSONArray markers =null ;
                try {
                    name = list.getString("name");
                    markers = list.getJSONArray("markers") ;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            TextView txt1 = (TextView) view.findViewById(R.id.listName);
            // changeNameText is the EditText that renamePressed later reads, prefilled here with
            // the current name.
            TextView txt2 = (TextView) view.findViewById(R.id.changeNameText);
            txt1.setText(name);
            txt2.setText(name);
            // The icon tint shows whether the list has sites: the accent color when it does,
            // opaque red when it doesn't.
            if( markers != null && markers.length() > 0 ) {
                gotoList.setColorFilter( ContextCompat.getColor(this, R.color.blueAccent ));
            } else {
                gotoList.setColorFilter(Color.argb(255,255,0,0));
            }


            // Tapping this header opens or closes the row's ExpandableLayout.
            LinearLayout r = view.findViewById(R.id.expandList);
            r.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listDetails.toggle();
                }
            });

            ImageView btn  ;
            btn = view.findViewById(R.id.changeNameButton);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renamePressed(list, view ) ;
                }
            });
            LinearLayout b ;
            b = view.findViewById(R.id.deleteListButton);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteListPressed( list ) ;
                }
            });
            b = view.findViewById( R.id.clearListButton);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearListPressed( list ) ;
                }
            });

            container.addView(view);
        }
        return view ;
    }

    /**
     * Renames only when the edited text differs from the current name ignoring case, so changing
     * "Cafes" to "cafes" sends nothing. After PlacesAPI.renameList succeeds, setup redraws all
     * rows and, when online, the rename is uploaded by old and new name. A JSONException drops the
     * whole action silently.
     */
    public void renamePressed(JSONObject list, View view ) {
        try {
            String oldName = list.getString( "name") ;
            EditText newNameWidget = (EditText) view.findViewById( R.id.changeNameText) ;
            String newName = newNameWidget.getText().toString();
            if( !oldName.equalsIgnoreCase( newName ) ) {
                boolean r = PlacesAPI.renameList( oldName, newName ) ;
                if( r ) {
                    setup();
                    if (Utilities.hasNetworkConnection(this)) {
                        PlacesAPI.uploadRenameMarkerGroup req = new PlacesAPI.uploadRenameMarkerGroup(this, oldName, newName,new PlacesAPI.httpCompletionHandler() {
                            @Override
                            public void complete(Boolean success, String result) {
                            }
                        });
                        req.execute();
                    }
                }
            }

        } catch( JSONException e ) {
        }
    }


    /**
     * Fetches the ids of markers the user has photos for and opens MainActivity filtered to them.
     * Nothing happens when noInternetMessage reports no connection or when no user id is stored.
     */
    public void showMyPhotos( View v ) {
        boolean noInternet =  Utilities.noInternetMessage( this, "show My Photos." ) ;
        if( noInternet ) {
            return;
        }

        String userid = PlacesAPI.getUserInfo("id_user") ;
        if( userid != null ) {
            Log.e( userid, "My Photos" ) ;

            PlacesAPI.httpImageDataHandler handler  = new PlacesAPI.httpImageDataHandler() {
                @Override
                public void complete(Boolean success, String result, JSONArray images) {
                    if( success ) {
                        String filterList = "" ;
                        try {
                            // Builds a comma-separated id string, so ["12","40"] gives "12,40".
                            for( int i = 0 ; i < images.length() ; i++ ) {
                                String markerID  = (String)images.get(i) ;
                                if( markerID != null ) {
                                    if( i > 0 ) {
                                        filterList += "," + markerID ;
                                    } else {
                                        filterList += markerID ;
                                    }
                                }
                            }
                            String finalFilterList = filterList ;
                            // The handler's calling thread isn't fixed here, so the filter and the
                            // navigation are moved to the UI thread. MainActivity.getInstance must
                            // return a live MainActivity for setFilter.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.getInstance().setFilter( finalFilterList ) ;
                                    Intent i = new Intent(MyListsActivity.this,MainActivity.class) ;
                                    i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP )  ;
                                    startActivity(i) ; ;
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            PlacesAPI.getMyImageList req = new PlacesAPI.getMyImageList(this, userid, handler );
            req.execute() ;


        }

    }

    /**
     * Follows the same filter-and-navigate steps as showMyPhotos, but the marker ids come from
     * reviews stored locally by ReviewDatabase for this user, so no network check is made. With no
     * reviews the filter is the empty string.
     */
    public void showMyReviews( View v ) {
        String userid = PlacesAPI.getUserInfo("id_user") ;
        if( userid != null  ) {
            ArrayList<Review> revs = ReviewDatabase.getReviewWithUserID( this, userid);
            String filterList = "" ;
            for( int i = 0 ; i < revs.size() ; i++ ) {
                Review review  = revs.get(i) ;
                if( i > 0 ) {
                    filterList += "," + review.getMarkerID() ;
                } else {
                    filterList += review.getMarkerID() ;
                }
            }
            String finalFilterList = filterList ;
            // runOnUiThread runs the block at once when already on the UI thread and otherwise
            // posts it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.getInstance().setFilter( finalFilterList ) ;
                    Intent i = new Intent(MyListsActivity.this,MainActivity.class) ;
                    i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP )  ;
                    startActivity(i) ; ;
                }
            });

            Log.e( userid, "My Reviews" ) ;

        }
    }

    /**
     * Asks for confirmation, then empties the named list locally, redraws the rows, refreshes
     * MainActivity's map and, when online, uploads the clear with false as the third argument.
     * deleteListPressed differs by passing true and by not refreshing the map.
     */
    void clearListPressed(JSONObject list ) {
        try {
            String oldName = list.getString( "name") ;
            Utilities.simpleDialog( this,"Clear List",
                    String.format("Are you sure you want to remove sites from list '%s'", oldName) ,"OK","Cancel", new Utilities.dialogResult() {
                @Override
                public void pressed(int val) {
                    // yes = 1
                    if ( val == 1 ) {
                        // Lists are addressed by name here, not by id.
                        boolean r = PlacesAPI.clearList(oldName);
                        if( r ) {
                            setup() ;
                            MainActivity.getInstance().setupMap();
                            if (Utilities.hasNetworkConnection(MyListsActivity.this)) {
                                PlacesAPI.uploadClearGroup req = new PlacesAPI.uploadClearGroup(MyListsActivity.this, oldName, false, new PlacesAPI.httpCompletionHandler() {
                                    @Override
                                    public void complete(Boolean success, String result) {
                                    }
                                });
                                req.execute();
                            }
                        }
                    }
                }
            });
        } catch (JSONException e) {
        }

    }

    /**
     * Works like clearListPressed, but PlacesAPI.removeList drops the list itself. A cancelled
     * dialog or a false result changes nothing.
     */
    void deleteListPressed(JSONObject list ) {
        try {
            String oldName = list.getString( "name") ;
            Utilities.simpleDialog( this,"Delete List",
                    String.format("Are you sure you want to delete the list '%s'", oldName) ,"OK","Cancel", new Utilities.dialogResult() {
                @Override
                public void pressed(int val) {
                    // yes = 1
                    if ( val == 1 ) {
                        boolean r = PlacesAPI.removeList(oldName);
                        if( r ) {
                            setup() ;
                            if (Utilities.hasNetworkConnection(MyListsActivity.this)) {
                                PlacesAPI.uploadClearGroup req = new PlacesAPI.uploadClearGroup(MyListsActivity.this, oldName, true, new PlacesAPI.httpCompletionHandler() {
                                    @Override
                                    public void complete(Boolean success, String result) {
                                    }
                                });
                                req.execute();
                            }
                        }
                    }
                }
            });
        } catch (JSONException e) {
        }

    }

    /**
     * Uses the layout's toolbar as the action bar; its up arrow finishes this activity, returning
     * to the screen that started it.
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
}
