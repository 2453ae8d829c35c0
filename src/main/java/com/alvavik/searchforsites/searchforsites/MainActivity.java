/*
 * Runs the app's main map screen. It shows the local database's sites as clustered Mapbox symbols,
 * and it drives login, sync, lists and filters, search, the details pane, GPS following and the
 * screens that edit a site. Once the map is ready, control goes onMapReady → refreshMap → setStyle
 * → setupMap. setupMap queries the database on a pool thread and hands the result back to the UI
 * thread, where addClusteredGeoJsonSource rebuilds the source, images and layers. The fields
 * filterIDs, zoomToFilter and mapRequest are shared between applyFilter and setupMap. The static
 * instance, currentLocation and tileServer are reachable from the rest of the process.
 */
package com.alvavik.searchforsites.searchforsites;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alvavik.searchforsites.searchforsites.Database.Marker;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;
import com.alvavik.searchforsites.searchforsites.Database.PlaceDatabase;
import com.alvavik.searchforsites.searchforsites.Database.Review;
import com.alvavik.searchforsites.searchforsites.Database.ReviewDatabase;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.TileSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.mapbox.mapboxsdk.style.expressions.Expression.eq;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.step;
import static com.mapbox.mapboxsdk.style.expressions.Expression.stop;
import static com.mapbox.mapboxsdk.style.expressions.Expression.toNumber;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback {

    static final String MAPBOX_ACCESS_TOKEN = "pk.search-for-sites";
    static final String MAP_STYLE = "mapbox://styles/mapbox/outdoors-v11";
    /**
     * Request code sent with the location permission request; onRequestPermissionsResult matches
     * it before restarting location updates.
     */
    static final int LOCATION_PERMISSION_REQUEST = 101;
    // cluster_zoom_level 0/1/2 (Low/Medium/High clustering) -> zoom above which markers are no longer clustered
    static final int[] CLUSTER_MAX_ZOOM = {6, 8, 11};

    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to that activity, so
     * getInstance and getMapboxMap can return null.
     */
    private static MainActivity instance = null;
    // serves the European base map's tiles (SettingsActivity.installBaseMap) to the map; one for the process
    static AndroidWebServer tileServer = null;
    /**
     * Static, so the last fix outlives this activity; each provider's update overwrites it.
     */
    public static Location currentLocation = null;

    MapView mapView;
    MapboxMap mMapboxMap;
    DetailsFragment detailsFragment;
    View detailsPane;
    Button showAllButton;
    Button followMeButton;
    PositionView positionView;

    String filterIDs = null;        // csv of PCIDs shown instead of all markers, null = no filter
    /**
     * True only between applyFilter with a non-null list and the next setupMap, which fits the
     * camera to that list's bounds once.
     */
    Boolean zoomToFilter = false;
    /**
     * One-shot: read from the position_on_startup pref, then cleared by centreOnLocation after the
     * first centring.
     */
    Boolean positionOnStartup = false;
    Boolean followMe = false;
    /**
     * Incremented by every setupMap; a background result whose number is no longer current is
     * dropped, so only the newest request is drawn.
     */
    int mapRequest = 0;

    LocationManager locationManager;
    ActivityResultLauncher<Intent> loginLauncher;
    ActivityResultLauncher<Intent> filterLauncher;
    ActivityResultLauncher<Intent> siteLauncher;

    public static MainActivity getInstance() {
        return instance;
    }

    public static OfflineManager getOfflineManager() {
        return OfflineManager.getInstance(MainApplication.getAppContext());
    }

    public static MapboxMap getMapboxMap() {
        // Also null before onMapReady has run on the live instance.
        return instance == null ? null : instance.mMapboxMap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so static callers reached during the startup sync below already see this
        // activity.
        instance = this;

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Mapbox has to be initialised before setContentView inflates the MapView.
        Mapbox.getInstance(getApplicationContext(), MAPBOX_ACCESS_TOKEN);
        setContentView(R.layout.main_activity);
        setupActionBar();

        detailsPane = findViewById(R.id.detailsPane);
        // Null when the layout does not host the fragment itself; showDetails then creates it on
        // first use.
        detailsFragment = (DetailsFragment) getSupportFragmentManager().findFragmentById(R.id.detailsPane);
        if (detailsFragment != null) {
            detailsFragment.parent = this;
        }

        findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, MainMenuActivity.class);
                // REORDER_TO_FRONT brings an existing menu screen forward instead of stacking a
                // new one.
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
        });
        findViewById(R.id.filterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQuickFilter();
            }
        });
        showAllButton = findViewById(R.id.showAllButton);
        showAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null list and title clear the filter, restore the app name and hide this button
                // again.
                applyFilter(null, null);
            }
        });
        ((TextView) findViewById(R.id.searchText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for other IME actions leaves them to the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH)
                    return false;
                searchMap(v.getText().toString());
                return true;
            }
        });
        positionView = findViewById(R.id.positionView);
        followMeButton = findViewById(R.id.followMeButton);
        followMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFollowMe(!followMe);
            }
        });

        loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A login counts only if a user is really stored afterwards. It then runs
                        // a full resync, because nothing has been synced for this account yet.
                        if (result.getResultCode() == Activity.RESULT_OK && PlacesAPI.getUserDetails() != null) {
                            MainApplication.checkSubscription();
                            performSync(true, true);
                        } else {
                            // there is nothing to show without an account
                            finish();
                        }
                    }
                });
        filterLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // The quick filter screen stores its choices in prefs, so a redraw that
                        // re-reads them is enough.
                        if (result.getResultCode() == Activity.RESULT_OK)
                            updateMap();
                    }
                });
        // Review, AddPhoto, AddToList and AddSite(edit): any "showList" data is handled in onNewIntent
        siteLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // An edit or review may change the marker's icon, position or details,
                            // so both the map and an open details pane are rebuilt.
                            setupMap();
                            updateOpenPanes();
                        }
                    }
                });

        mapView = (MapView) findViewById(R.id.mapView);
        // MapView needs every lifecycle call forwarded; the overrides at the end of the class
        // forward the rest.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // Defaults to "1", so the map centres on the first fix unless the user turned this off.
        positionOnStartup = Utilities.getPrefs("position_on_startup", "1").equalsIgnoreCase("1");
        startLocationUpdates();

        // Order matters: with no user, login comes first and its result starts the sync. Empty
        // marker and review tables force a full resync. Otherwise the sync_on_startup pref asks
        // for a full sync without resync.
        if (PlacesAPI.getUserDetails() == null) {
            showLogin();
        } else if (MarkerDatabase.getCount(this) + ReviewDatabase.getCount(this) == 0) {
            performSync(true, true);
        } else if (Utilities.getPrefs("sync_on_startup", "0").equalsIgnoreCase("1")) {
            performSync(true, false);
        }
        // The launching intent can already carry a showList request.
        showList(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one.
        setIntent(intent);

        // MyAccountActivity logs out and brings us back with no user
        if (PlacesAPI.getUserDetails() == null) {
            applyFilter(null, null);
            showLogin();
            return;
        }
        // Any other return, for example from the main menu, may carry a list to show.
        showList(intent);
    }

    void showLogin() {
        // the register screen needs tblKey (unit types) before it opens
        PlacesAPI.getImportantFilesOnStartup();
        loginLauncher.launch(new Intent(this, LoginActivity.class));
    }

    public void performSync(Boolean bFullSync, Boolean bReSync) {
        // After the sync, whatever its outcome, its stats are shown. Only then are the
        // keep-screen-on flag, the map and any open pane refreshed, because the sync may have
        // changed both data and prefs.
        PlacesAPI.performSync(MainActivity.this, bFullSync, bReSync, new PlacesAPI.syncCompletionHandler() {
            @Override
            public void complete(Boolean success, String message, JSONObject json) {
                PlacesAPI.displaySyncStats(MainActivity.this, json, new PlacesAPI.httpCompletionHandler() {
                    @Override
                    public void complete(Boolean success, String message) {
                        keepAlive();
                        updateMap();
                        updateOpenPanes();
                    }
                });
            }
        });
    }

    private void setupActionBar() {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        // getColor without a theme is the deprecated resource call.
        myToolbar.setBackgroundColor(getResources().getColor(R.color.blueAccent));
        setSupportActionBar(myToolbar);
        Utilities.setTitle(this, getString(R.string.app_name));
    }

    //
    //  LISTS AND FILTERS
    //
    void showList(Intent intent) {
        // Only intents carrying a "showList" extra do anything here.
        String list = intent == null ? null : intent.getStringExtra("showList");
        if (list == null)
            return;
        // The extra is removed so the same intent is not applied again, for example after
        // setIntent or recreation.
        intent.removeExtra("showList");

        // Defaults to 20. A count of 5 with "LatestSites" gives the title "Latest 5 Sites".
        int count = intent.getIntExtra("showListCount", 20);
        if (list.equals("LatestSites")) {
            applyFilter(MarkerDatabase.getLatestMarkers(this, count), String.format("Latest %d Sites", count));
        } else if (list.equals("LatestReviews")) {
            // Builds a csv of the marker IDs of the latest reviews in their returned order.
            // Reviews on markers A, B and A give "A,B,A", so a marker with several reviews appears
            // more than once.
            String ids = "";
            for (Review review : ReviewDatabase.getLatestReviews(this, count)) {
                ids += (ids.length() > 0 ? "," : "") + review.getMarkerID();
            }
            applyFilter(ids, String.format("Latest %d Reviews", count));
        } else {
            // Any other value is taken as a user list name, which also becomes the title.
            applyFilter(PlacesAPI.getMarkersInList(list), list);
        }
    }

    public void setFilter(String csvMarkerIDs) {
        applyFilter(csvMarkerIDs, "Filtered Sites");
    }

    public void setAdvancedSearchFilter(String csvMarkerIDs) {
        applyFilter(csvMarkerIDs, "Search Results");
    }

    void applyFilter(String csvMarkerIDs, String title) {
        // The new list and the zoom flag are stored before updateMap, because setupMap reads and
        // resets them.
        filterIDs = csvMarkerIDs;
        zoomToFilter = csvMarkerIDs != null;
        // The pane may show a site that the new filter hides.
        detailsPane_Hide();
        Utilities.setTitle(this, title != null ? title : getString(R.string.app_name));
        showAllButton.setVisibility(csvMarkerIDs != null ? View.VISIBLE : View.GONE);
        updateMap();
    }

    // The quickFilter pref: each tblMarkerType object plus "enable" (missing "enable" counts as enabled)
    JSONArray getQuickFilter() {
        // A missing or unparsable quickFilter pref falls back to the tblMarkerType resource, which
        // may itself be null when nothing has been synced.
        JSONArray types = null;
        try {
            types = new JSONArray(Utilities.getPrefs("quickFilter"));
        } catch (Exception e) {
            types = PlacesAPI.getResourceFile(null, "tblMarkerType");
        }
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                try {
                    JSONObject type = types.getJSONObject(i);
                    // Only the in-memory array gets the default; openQuickFilter is what writes it
                    // back to prefs.
                    if (!type.has("enable"))
                        type.put("enable", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return types;
    }

    // A quoted, comma separated list of the marker type IDs the quick filter enables
    String getTypeFilters() throws JSONException {
        // Example: types A enabled, B with enable false and C without the key give "'A','C'",
        // because getQuickFilter has already set C to enabled. The result is "" when there are no
        // types or none are enabled.
        String typeFilters = "";
        JSONArray quickFilter = getQuickFilter();
        if (quickFilter != null) {
            for (int i = 0; i < quickFilter.length(); i++) {
                JSONObject type = quickFilter.getJSONObject(i);
                if (type.optBoolean("enable", true))
                    typeFilters += (typeFilters.length() > 0 ? "," : "") + "'" + type.getString("ID") + "'";
            }
        }
        return typeFilters;
    }

    // The quick filter's "open this month" option
    boolean getOpenThisMonth() {
        try {
            // Reads optBoolean("open"), which is false when the key is absent.
            return new JSONObject(Utilities.getPrefs("quickFilterOptions")).optBoolean("open");
        } catch (Exception e) {
            // no options saved yet
            return false;
        }
    }

    void openQuickFilter() {
        JSONArray types = getQuickFilter();
        if (types == null) {
            Utilities.verySimpleDialog(this, "Quick Filter", "The site types are not available yet. Please sync first.");
            return;
        }
        // The completed list, with an "enable" on every entry, is stored in the quickFilter pref
        // before the filter screen opens.
        Utilities.savePrefs("quickFilter", types.toString());
        filterLauncher.launch(new Intent(this, QuickFilterActivity.class));
    }

    //
    //  SEARCH
    //
    // Sites (within the shown list or filter) matching the text, then places; picking one moves the map to it
    void searchMap(final String text) {
        // Blank or whitespace-only text is ignored silently.
        if (text.trim().length() == 0)
            return;
        final ArrayList<Marker> results = new ArrayList<Marker>();
        try {
            String typeFilters = getTypeFilters();
            boolean openThisMonth = getOpenThisMonth();
            // While a list or filter is shown, site matches are limited to its IDs. Both branches
            // also apply the quick filter's types and the open-this-month option.
            if (filterIDs != null)
                results.addAll(MarkerDatabase.getAllMarkersMatchingStringEx(this, text, typeFilters, openThisMonth, filterIDs));
            else
                results.addAll(MarkerDatabase.getAllMarkersMatchingString(this, text, typeFilters, openThisMonth));
        } catch (JSONException e) {
            // A broken quick filter skips the site search; places are still searched.
            e.printStackTrace();
        }
        // Places are appended after sites, so sites are listed first.
        results.addAll(PlaceDatabase.searchOfflinePlaces(this, text));
        if (results.isEmpty()) {
            Utilities.verySimpleDialog(this, "Search", String.format("No sites or places match '%s'.", text));
            return;
        }
        ArrayList<String> names = new ArrayList<String>();
        for (Marker marker : results) {
            names.add(marker.getTitle());
        }
        // Entry 0 of the returned index is not a result: index 0 does nothing, and index n picks
        // results[n-1]. Pressing 1 moves to the first site.
        Utilities.menuDialog(this, "Search", null, names, new Utilities.dialogResult() {
            @Override
            public void pressed(int index) {
                if (index == 0 || mMapboxMap == null)
                    return;
                Marker picked = results.get(index - 1);
                com.google.android.gms.maps.model.LatLng latLng = picked.getLocationLatLng();
                // Zoom level 12 is the same level used when centring on the device.
                mMapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latLng.latitude, latLng.longitude), 12));
                // places (type OFL) have no details
                if (!picked.getType().equals("OFL"))
                    showDetails(picked.getPCID());
            }
        });
    }

    //
    //  MAP RELATED FUNCTIONS
    //
    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        mMapboxMap = mapboxMap;
        // Rotation is turned off, so the only non-north bearing comes from Follow-Me, and
        // setFollowMe restores north.
        mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
        mapboxMap.getUiSettings().setTiltGesturesEnabled(false);
        mapboxMap.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
            @Override
            public boolean onMapClick(@NonNull LatLng point) {
                return mapClicked(point);
            }
        });
        // A fix may arrive before the map does; the listener skips centring while mMapboxMap is
        // null, so it is done here.
        if (currentLocation != null)
            centreOnLocation();
        refreshMap();
    }

    boolean mapClicked(LatLng point) {
        // Before a style loads there are no layers to query, so the tap is not consumed.
        if (mMapboxMap.getStyle() == null)
            return false;
        PointF screenPoint = mMapboxMap.getProjection().toScreenLocation(point);
        // Single markers are checked before clusters. The feature's "id" property is used as the
        // PCID for the details pane.
        List<Feature> features = mMapboxMap.queryRenderedFeatures(screenPoint, "marker-layer");
        if (!features.isEmpty()) {
            showDetails(features.get(0).getStringProperty("id"));
            return true;
        }
        features = mMapboxMap.queryRenderedFeatures(screenPoint, "clustered-images");
        if (!features.isEmpty()) {
            // A cluster tap zooms two levels in on the tapped point, for example from 7 to 9, so
            // the cluster can split up.
            mMapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, mMapboxMap.getCameraPosition().zoom + 2));
            return true;
        }
        return false;
    }

    public void refreshMap() {
        // offline mode: keep Mapbox from the network, tiles then come from the offline regions
        Mapbox.setConnected(Utilities.getPrefs("offline_mode", "0").equalsIgnoreCase("1") ? Boolean.FALSE : null);
        // Runs before the map null check, so each refresh tries to upload, even before the map is
        // ready.
        uploadOfflineReviews();
        if (mMapboxMap == null)
            return;
        // Setting a style drops every source, layer and image, so the base map and markers are
        // added again in the callback.
        mMapboxMap.setStyle(MAP_STYLE, new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(@NonNull Style style) {
                // The raster base map is added only when the raster_map pref is "1".
                if (Utilities.getPrefs("raster_map", "0").equalsIgnoreCase("1"))
                    addBaseMap(style);
                setupMap();
            }
        });
    }

    // the base map's raster layer goes in first, so the markers' layers are drawn over it
    void addBaseMap(Style style) {
        try {
            // Started once per process and reused on later refreshes and by later activity
            // instances, because the field is static.
            if (tileServer == null) {
                tileServer = new AndroidWebServer("localhost", 0);    // 0: any free port
                tileServer.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Cleared on failure so the next refresh retries; this style is then shown without the
            // base map.
            tileServer = null;
            return;
        }
        TileSet tiles = new TileSet("2.1.0", "http://localhost:" + tileServer.getListeningPort() + "/{z}/{x}/{y}.jpg");
        style.addSource(new RasterSource("base-map-source", tiles, 256));
        style.addLayer(new RasterLayer("base-map-layer", "base-map-source"));
    }

    // reviews written offline (PlacesAPI.saveOfflineReview) are sent once the app is online again
    void uploadOfflineReviews() {
        JSONArray reviews = PlacesAPI.getOfflineReviews();
        // The network check runs before every review, so the loop stops as soon as the connection
        // drops.
        for (int i = 0; reviews != null && Utilities.hasNetworkConnection(this) && i < reviews.length(); i++) {
            final JSONObject r = reviews.optJSONObject(i);
            new PlacesAPI.submitReview(this, r.optString("markerID"), r.optString("review"), r.optString("unitType"), r.optString("month"),
                    r.optString("year"), r.optString("price"), r.optString("location"), r.optString("facilities"), r.optString("view"),
                    r.optString("unitLength"), r.optString("reviewID"), new PlacesAPI.httpCompletionHandler() {
                @Override
                public void complete(Boolean success, String message) {
                    // Only reviews the server accepted are removed; the others stay queued for the
                    // next refresh.
                    if (success)
                        PlacesAPI.removeOfflineReview(r);
                }
            }).execute();
        }
    }

    public void updateMap() {
        setupMap();
    }

    public void updgradeStatusChanged() {
        // demo mode changed: non-lite markers switch to/from "BLK"
        setupMap();
    }

    public void setupMap() {
        // Without a map or style nothing is drawn; refreshMap calls this again once the style has
        // loaded.
        if (mMapboxMap == null || mMapboxMap.getStyle() == null)
            return;

        // Filter and zoom flag are captured on the UI thread and the flag reset, so only the first
        // draw after applyFilter moves the camera.
        final String filter = filterIDs;
        final Boolean zoom = zoomToFilter;
        zoomToFilter = false;
        final int request = ++mapRequest;

        // The spinner is dismissed in the UI callback, including when the result is discarded.
        final KProgressHUD hud = KProgressHUD.create(MainActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Configuring Markers")
                .setDetailsLabel("Please Wait")
                .setMaxProgress(100)
                .show();

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = null;
                JSONArray jsonTypeData = null;
                LatLngBounds bounds = null;
                try {
                    // The type list, marker query and bounds are read off the UI thread, because
                    // they hit the database and resource files.
                    String typeFilters = getTypeFilters();
                    jsonTypeData = PlacesAPI.getResourceFile(null, "tblMarkerType");
                    boolean openThisMonth = getOpenThisMonth();

                    // A list query takes the list's IDs and the type filter, but not the
                    // open-this-month option.
                    if (filter == null)
                        jsonObject = MarkerDatabase.getMapMarkersMatchingTypes(MainActivity.this, typeFilters, openThisMonth);
                    else
                        jsonObject = MarkerDatabase.getMapMarkersInList(MainActivity.this, filter, typeFilters);
                    // Bounds are read right after the marker query and used only when the zoom
                    // flag was set.
                    bounds = Marker.getBounds();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final JSONObject finalJson = jsonObject;
                final JSONArray finalTypes = jsonTypeData;
                final LatLngBounds finalBounds = bounds;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hud.dismiss();
                        // only the latest request is drawn
                        if (request != mapRequest || finalJson == null || isDestroyed() || mMapboxMap.getStyle() == null)
                            return;
                        addClusteredGeoJsonSource(finalJson, finalTypes);
                        // 50 pixels of padding keep edge markers off the screen border.
                        if (zoom && finalBounds != null)
                            mMapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(finalBounds, 50));
                    }
                });
            }
        });
    }

    private void addClusteredGeoJsonSource(JSONObject jsonObject, JSONArray jsonTypeData) {

        Style loadedMapStyle = mMapboxMap.getStyle();

        // the source's cluster options are fixed when it is made, so rebuild source and layers each time
        loadedMapStyle.removeLayer("marker-layer");
        loadedMapStyle.removeLayer("count");
        loadedMapStyle.removeLayer("clustered-images");
        loadedMapStyle.removeSource("marker_source");

        // The pref is clamped to 0..2: "5" becomes 2 (max zoom 11), "-1" becomes 0 (max zoom 6),
        // and the default "1" gives 8.
        int level = Utilities.safeInt(Utilities.getPrefs("cluster_zoom_level", "1"));
        int clusterMaxZoom = CLUSTER_MAX_ZOOM[Math.max(0, Math.min(2, level))];

        // Points within 50 pixels merge into a cluster until the zoom passes clusterMaxZoom.
        GeoJsonOptions options = new GeoJsonOptions().withCluster(true).withClusterMaxZoom(clusterMaxZoom).withClusterRadius(50);
        GeoJsonSource geoJsonSource = new GeoJsonSource("marker_source", jsonObject.toString(), options);
        loadedMapStyle.addSource(geoJsonSource);

        // The image cache is shared, so bitmaps are built once and re-added after every style
        // reload.
        ImageCache imageCache = ImageCache.getInstance();

        // Search cache for image before retrieving
        if (jsonTypeData != null) {
            for (int i = 0; i < jsonTypeData.length(); i++) {
                try {
                    String typeID = jsonTypeData.getJSONObject(i).getString("ID");

                    // Add the marker image to map
                    Bitmap icon = imageCache.getImageFromWarehouse(typeID);
                    if (icon == null) {
                        icon = PlacesAPI.getMarkerImage(typeID);
                        imageCache.addImageToWarehouse(typeID, icon);
                    }
                    // A type with no image is skipped, including its favourite variant; its
                    // markers then have no icon.
                    if (icon == null)
                        continue;
                    loadedMapStyle.addImage(typeID, icon);

                    // Add a favourite version of the marker to the map
                    String key = typeID + "_f";
                    Bitmap favIcon = imageCache.getImageFromWarehouse(key);
                    if (favIcon == null) {
                        favIcon = Utilities.createFavouriteIcon(this, icon);
                        imageCache.addImageToWarehouse(key, favIcon);
                    }
                    loadedMapStyle.addImage(key, favIcon);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Add unknown marker (demo mode) and the cluster images
        String[] names = {"BLK", "m1", "m2", "m3", "m4"};
        int[] drawables = {R.drawable.unknown, R.drawable.m1, R.drawable.m2, R.drawable.m3, R.drawable.m4};
        for (int i = 0; i < names.length; i++) {
            Bitmap icon = imageCache.getImageFromWarehouse(names[i]);
            if (icon == null) {
                icon = BitmapFactory.decodeResource(this.getResources(), drawables[i]);
                // Only the "BLK" image (index 0) is scaled, to 120 by 138 pixels.
                if (icon != null && i == 0)
                    icon = Bitmap.createScaledBitmap(icon, 120, 138, false);
                imageCache.addImageToWarehouse(names[i], icon);
            }
            if (icon != null)
                loadedMapStyle.addImage(names[i], icon);
        }

        // Cluster images layer
        SymbolLayer clustered = new SymbolLayer("clustered-images", "marker_source");

        // Use the stops to change layer properties once a threshold is met
        Expression.Stop[] stops = {
                stop(0, "m1"),
                stop(10, "m2"),
                stop(100, "m3"),
                stop(1000, "m4"),
        };

        // Example: a point_count of 5 gives "m1", 250 gives "m3" and 1500 gives "m4".
        Expression pointCount = toNumber(get("point_count"));
        clustered.setProperties(
                iconAllowOverlap(true),
                iconImage(step(pointCount, Expression.literal("m4"), stops))
        );
        // Only clusters carry point_count. Single points convert to 0 and fail the ≥ 1 test, so
        // they are left to marker-layer.
        clustered.setFilter(Expression.gte(pointCount, Expression.literal(1)));
        loadedMapStyle.addLayer(clustered);

        // Added after the cluster images, so each count is drawn on top of its cluster icon.
        SymbolLayer clusterCount = new SymbolLayer("count", "marker_source");
        clusterCount.setProperties(
                textField("{point_count}"),
                textSize(12f),
                textColor(Color.BLACK)
        );
        loadedMapStyle.addLayer(clusterCount);

        // Individual marker layer
        SymbolLayer unclustered = new SymbolLayer("marker-layer", "marker_source");
        unclustered.setProperties(
                iconAllowOverlap(true),
                PropertyFactory.iconSize(0.225f),
                PropertyFactory.iconImage(Expression.get("type"))
        );
        // A missing "cluster" property converts to false, so every unclustered point passes.
        unclustered.setFilter(eq(Expression.toBool(get("cluster")), false));
        loadedMapStyle.addLayer(unclustered);
    }

    //
    //  LOCATION
    //
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            currentLocation = location;
            // Startup centring acts only once, because centreOnLocation clears its flag.
            if (positionOnStartup && mMapboxMap != null)
                centreOnLocation();
            if (followMe && mMapboxMap != null)
                followLocation();
        }
    };

    // Follow-Me: the camera tracks the GPS position, turned to the direction of travel unless disable_follow_me_rotate is "1"
    void setFollowMe(Boolean on) {
        followMe = on;
        followMeButton.setText(on ? "Stop Following" : "Follow Me");
        // positionView is shown only while Follow-Me is on.
        positionView.setVisibility(on ? View.VISIBLE : View.GONE);
        if (mMapboxMap == null)
            return;
        // Turning Follow-Me on before any fix waits for the listener to move the camera.
        if (on && currentLocation != null) {
            followLocation();
        } else if (!on) {
            // rotate gestures are off, so put north back at the top
            CameraPosition camera = mMapboxMap.getCameraPosition();
            // Keeps the target and zoom but resets tilt and bearing to 0.
            mMapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(camera.target, camera.zoom, 0, 0)));
        }
    }

    void followLocation() {
        // The bearing is the travel direction reported by the fix, or 0 when rotation is disabled.
        // The current zoom is kept.
        double bearing = Utilities.getPrefs("disable_follow_me_rotate", "0").equalsIgnoreCase("1") ? 0 : currentLocation.getBearing();
        LatLng here = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        mMapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(here, mMapboxMap.getCameraPosition().zoom, 0, bearing)));
    }

    void centreOnLocation() {
        if (!positionOnStartup)
            return;
        // The flag is cleared before the camera moves, so later fixes never re-centre.
        positionOnStartup = false;
        mMapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 12));
    }

    void startLocationUpdates() {
        // Without fine location it asks for fine and coarse and returns; a grant restarts this
        // method from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            return;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Every enabled provider is registered for updates every 5000 ms or 10 m. A last known fix
        // seeds the position only while none is held.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && currentLocation == null)
                locationListener.onLocationChanged(last);
            locationManager.requestLocationUpdates(provider, 5000, 10, locationListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result in the grant array is checked.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startLocationUpdates();
    }

    //
    //  DETAILS PANE (DetailsFragment calls these on its parent)
    //
    void showDetails(String pcid) {
        // Looked up by PCID; an unknown ID leaves the pane as it is.
        Marker marker = MarkerDatabase.getMarkerAndReviewsPCID(pcid);
        if (marker == null)
            return;
        detailsPane.setVisibility(View.VISIBLE);
        if (detailsFragment == null) {
            detailsFragment = new DetailsFragment();
            detailsFragment.parent = this;
            // commitNow attaches the fragment at once, so setMarker and openHandler below act on a
            // live fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.detailsPane, detailsFragment).commitNow();
        }
        detailsFragment.setMarker(marker);
        detailsFragment.openHandler();
    }

    void detailsPane_Hide() {
        if (detailsPane != null)
            detailsPane.setVisibility(View.GONE);
    }

    void infoPane_Hide() {
        // the marker tap opens the details pane directly: there is no separate info pane
    }

    public void updateOpenPanes() {
        // Refreshes only when the pane is visible and showing a marker.
        if (detailsFragment != null && detailsFragment.marker != null && detailsPane.getVisibility() == View.VISIBLE)
            updatePanels(detailsFragment.marker.getPCID());
    }

    void updatePanels(String pcid) {
        Marker marker = MarkerDatabase.getMarkerAndReviewsPCID(pcid);
        // The marker may have been removed by a sync, so the pane closes.
        if (marker == null)
            detailsPane_Hide();
        else if (detailsFragment != null) {
            detailsFragment.setMarker(marker);
            detailsFragment.openHandler();
        }
    }

    void startForMarker(Class<?> activity, String markerID, String reviewID) {
        Intent i = new Intent(this, activity);
        i.putExtra("markerID", markerID);
        if (reviewID != null)
            i.putExtra("reviewID", reviewID);
        // Launched through siteLauncher, so an OK result redraws the map and refreshes the open
        // pane.
        siteLauncher.launch(i);
    }

    void addPhoto(Marker marker) {
        startForMarker(AddPhotoActivity.class, marker.getPCID(), null);
    }

    void addToList(Marker marker) {
        startForMarker(AddToListActivity.class, marker.getPCID(), null);
    }

    void openAddReview(Marker marker) {
        startForMarker(ReviewActivity.class, marker.getPCID(), null);
    }

    void openEditReview(Review review) {
        startForMarker(ReviewActivity.class, review.getMarkerID(), review.getReviewID());
    }

    void openEditSite(Marker marker) {
        startForMarker(AddSiteActivity.class, marker.getPCID(), null);
    }

    void showWeather(Marker marker) {
        Intent i = new Intent(this, WeatherActivity.class);
        i.putExtra("markerID", marker.getPCID());
        // Started without a launcher, so returning from it refreshes nothing.
        startActivity(i);
    }

    void showDetailMap(Marker marker) {
        // The pane is hidden first, then the camera flies to zoom 16 over 1000 ms.
        detailsPane_Hide();
        com.google.android.gms.maps.model.LatLng latLng = marker.getLocationLatLng();
        if (mMapboxMap != null)
            mMapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latLng.latitude, latLng.longitude), 16), 1000);
    }

    //
    //  LIFECYCLE
    //
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // keep_alive may have changed in another screen, so the screen-on flag is re-applied on
        // every resume.
        keepAlive();
    }

    void keepAlive() {
        if (Utilities.getPrefs("keep_alive", "0").equalsIgnoreCase("1"))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Updates are removed here because they were registered with this activity's listener.
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
        // A newer MainActivity may already have replaced instance, and must keep it.
        if (instance == this)
            instance = null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration overrideConfiguration = new Configuration(newBase.getResources().getConfiguration());
        // Fixing fontScale at 1.0 stops the system font size from scaling this screen's text.
        overrideConfiguration.fontScale = 1.0f;
        applyOverrideConfiguration(overrideConfiguration);
        super.attachBaseContext(newBase);
    }
}
