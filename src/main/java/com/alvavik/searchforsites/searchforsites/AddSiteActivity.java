/*
 * Presents a form and a Mapbox map for submitting a new site or proposing edits to an existing
 * marker, where the camera centre marks the site's position. onCreate binds every control and
 * fills the option lists from PlacesAPI resource lists. When a markerID extra names a marker, it
 * loads that marker and may fetch online details before populateData fills the controls. Changes
 * are recorded by name through signalChanged and by camera moves in sitePositionChanged.
 * submitSite validates the form, turns each recorded change into JSON through addNewModifiedField
 * and posts it, while setupMap and addClusteredGeoJsonSource redraw existing markers after every
 * style load.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.GeoDataClient;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.PlaceBufferResponse;
import com.google.android.libraries.places.compat.Places;
import com.google.gson.JsonObject;
import com.alvavik.searchforsites.searchforsites.Database.Marker;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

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

public class AddSiteActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Overlay holding the central pin; it is told the camera zoom on every camera move and once
     * when the map first loads.
     */
    TargetView targetView;
    MapView mapView;
    /**
     * Stays null until the getMapAsync callback in onCreate runs. submitSite, setSateliteMode, the
     * lock toggle and the find-me button all dereference it, so they rely on the map having
     * loaded.
     */
    MapboxMap mMapboxMap;
    /**
     * Existing marker being edited, or null when adding a new site. This one null test switches
     * the title, the search pane, the lock toggle, validation, the submit prompts and whether
     * originalValue entries are sent.
     */
    Marker marker = null;
    /**
     * Extra details fetched online for an edited marker: a phone object, email, href and facebook.
     * It stays null when adding or without a network, and the contact fields then have no original
     * value to compare against.
     */
    JSONObject onlineData = null;

    EditText siteName;
    EditText siteDistrict;
    EditText siteTown;
    EditText sitePostcode;
    EditText siteRegion;

    ExpandableLayout contactDetailsExpander;
    ImageView contactDetailsArrow;
    LinearLayout contactDetailsPane;

    EditText siteWebsite;
    EditText siteFacebook;
    CheckBox privatelyOwned;
    EditText siteEmail;
    EditText sitePhone;
    EditText siteAltPhone;

    LinearLayout locationTypeCombo;
    TextView locationTypeText;
    /**
     * ID of the chosen tblMarkerType entry, not its description; it stays empty until chosen or
     * loaded, and submitSite refuses to submit while it is empty.
     */
    String selectedLocationType = "";
    LinearLayout countryCombo;
    TextView countryText;
    /**
     * countryID of the chosen tblCountry entry, empty until set; submitSite requires it to be
     * non-empty.
     */
    String selectedCountry = "";

    FlexboxLayout imageListContainer;
    ExpandableLayout imageListExpander;
    ImageView imageDetailsArrow;
    LinearLayout imagesPane;

    /**
     * Review returned by ReviewActivity as a serialized map. It is handed back to ReviewActivity
     * when that screen is reopened, and it is sent only with a new site's submission.
     */
    HashMap<String, Object> reviewData = null;

    ExpandableLayout informationExpander;
    ImageView informationArrow;
    LinearLayout informationPane;

    EditText infoText;
    EditText infoCaution;
    EditText tarrifText;
    EditText minCostText;
    EditText maxCostText;
    CheckBox ACSiAccepted;
    CheckBox chequesAccepted;
    EditText pitchCountText;
    TextView openFromText;
    TextView openToText;
    LinearLayout openFromCombo;
    LinearLayout openToCombo;
    /**
     * Opening months use 1 for January through 12 for December, and 0 means not set. submitSite
     * joins them as from,to, so May to September becomes 5,9.
     */
    int openFromMonth = 0;
    int openToMonth = 0;

    ExpandableLayout partnersExpander;
    ImageView partnersArrow;
    FlexboxLayout partnersContainer;
    LinearLayout partnersPane;
    ExpandableLayout facilitiesExpander;
    ImageView facilitiesArrow;
    FlexboxLayout facilitiesContainer;
    LinearLayout facilitiesPane;
    ExpandableLayout dogsExpander;
    ImageView dogsArrow;
    RadioGroup dogOptions;
    TextView dogsMaxText;
    LinearLayout maxDogCombo;
    /**
     * Last value picked in the dog count dialog, one of 1 to 6 as text; submitSite reads the
     * submitted value from dogsMaxText.
     */
    String maxDogsAllowed = "";
    EditText dogsCostText;
    LinearLayout dogsPane;
    ExpandableLayout locationExpander;
    FlexboxLayout locationContainer;
    ImageView locationArrow;
    LinearLayout locationPane;
    ExpandableLayout unitExpander;
    FlexboxLayout unitContainer;
    ImageView unitArrow;
    LinearLayout unitPane;
    EditText unitMaxLength;
    ExpandableLayout pitchExpander;
    FlexboxLayout pitchContainer;
    ImageView pitchArrow;
    LinearLayout pitchPane;
    /**
     * Each entry is a map keyed file, text and image. The list order is the thumbnail order, and
     * the delete buttons map back into it by position.
     */
    ArrayList<Map> imageList = null; //  file, text, bitmap
    ArrayList<CheckBox> facilitiesCheckboxes = new ArrayList<CheckBox>();

    /**
     * Names of controls the user has changed, each held at most once. submitSite sends only fields
     * whose name appears here. populateData clears it after filling the form, because filling the
     * form fires the same listeners.
     */
    ArrayList<String> valueChanged = new ArrayList<String>();
    /**
     * Set by any camera move. A new site cannot be submitted until it is true. In edit mode it is
     * reset once the automatic fly-to ends, so only a later move by the user sends a new latlng.
     */
    Boolean sitePositionChanged = false;

    /**
     * Style URI chosen by the map/satellite toggle; it stays null until setSateliteMode runs.
     */
    String currentStyle = null;

    /**
     * Month names for the opening-month dialogs. The month number is the position plus one, so
     * index 0 is month 1, January.
     */
    ArrayList<String> months = new ArrayList<String>()
    {{
        add("January");
        add("February");
        add("March");
        add("April");
        add("May");
        add("June");
        add("July");
        add("August");
        add("September");
        add("October");
        add("November");
        add("December");
    }};

    /**
     * Builds the screen in a fixed order. The marker lookup comes first because many later steps
     * branch on marker being null. Each form section follows, then the map, the result launchers
     * and the buttons, and finally the data load. Every change listener is attached before
     * populateData runs, which is why populateData must clear valueChanged when it is done.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Lock to portrait if set in XML config
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        this.setContentView(R.layout.add_site_activity);
        setupActionBar();

        Intent intent = this.getIntent();
        if (intent != null) {
            String markerID = intent.getStringExtra("markerID");
            if (markerID != null) {
                // The extra is a string parsed with Integer.parseInt, so a non-numeric value
                // throws NumberFormatException here. An absent extra leaves marker null and the
                // screen in add mode.
                int intID = Integer.parseInt(markerID);
                marker = MarkerDatabase.getMarkerWithPCID(intID);
            }
        }
        // The toolbar title reflects the mode decided just above.
        Utilities.setTitle(this, marker == null ? "Add Site" : "Edit Site");

        // In this activity the target view only displays the central pin
        // which indicates the location we will add or edit
        targetView = findViewById(R.id.targetView);

        if (marker != null) {
            // The place search only serves to position a new site, so the pane is hidden in edit
            // mode; the null check allows layouts without it.
            LinearLayout googleSearchPane = findViewById(R.id.googleSearchPane);
            if (googleSearchPane != null)
                googleSearchPane.setVisibility(View.GONE);
        }

        // Starts empty on every launch; entries are added only from AddPhotoActivity results.
        imageList = new ArrayList<Map>();
        imageListContainer = (FlexboxLayout) findViewById(R.id.imagesContainer);
        imageListExpander = findViewById(R.id.imagesExpandable);
        imageDetailsArrow = findViewById(R.id.imageDetailsArrow);
        imagesPane = findViewById(R.id.imagesPane);
        // Tapping a section header toggles its expandable body and then updates its arrow; every
        // collapsible section below uses the same pattern.
        imagesPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageListExpander.toggle();
                setArrow(imageListExpander, imageDetailsArrow);
            }
        });

        siteName = findViewById(R.id.siteName);
        // Each text field reports edits under a fixed name. These names are the exact keys
        // submitSite looks for in valueChanged, so renaming one here means renaming it there too.
        addChangeListener(siteName, "siteName");
        siteRegion = findViewById(R.id.siteRegion);
        addChangeListener(siteRegion, "siteRegion");
        siteDistrict = findViewById(R.id.siteDistrict);
        addChangeListener(siteDistrict, "siteDistrict");
        siteTown = findViewById(R.id.siteTown);
        addChangeListener(siteTown, "siteTown");
        sitePostcode = findViewById(R.id.sitePostCode);
        addChangeListener(sitePostcode, "sitePostcode");
        siteWebsite = findViewById(R.id.siteWebsite);
        addChangeListener(siteWebsite, "siteWebsite");
        siteFacebook = findViewById(R.id.siteFacebook);
        addChangeListener(siteFacebook, "siteFacebook");
        siteEmail = findViewById(R.id.siteEmailAddress);
        addChangeListener(siteEmail, "siteEmail");
        sitePhone = findViewById(R.id.siteContactPhone);
        addChangeListener(sitePhone, "sitePhone");
        siteAltPhone = findViewById(R.id.siteContactAltPhone);
        addChangeListener(siteAltPhone, "siteAltPhone");

        contactDetailsExpander = findViewById(R.id.contactDetailsExpandable);
        contactDetailsArrow = findViewById(R.id.contactDetailsArrow);
        contactDetailsPane = findViewById(R.id.contactDetailsPane);
        contactDetailsPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactDetailsExpander.toggle();
                setArrow(contactDetailsExpander, contactDetailsArrow);
            }
        });

        EditText searchText = findViewById(R.id.searchText);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search runs only for the keyboard's search action with non-empty text, and
                // performSearch also needs at least 3 characters. Returning false leaves the event
                // to the default keyboard handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String text = searchText.getText().toString();
                    if (text.length() > 0)
                        performSearch(text);
                }
                return false;
            }
        });

        privatelyOwned = findViewById(R.id.sitePrivate);
        // Checkboxes report on click rather than on checked change, so the setChecked calls in
        // populateData do not mark them as changed.
        privatelyOwned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signalChanged("sitePrivate");
            }
        });

        locationTypeCombo = findViewById(R.id.siteLocationTypeCombo);
        locationTypeCombo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> menuOptions = new ArrayList<>();
                // The type list is read again on every tap. If the resource file is missing, no
                // dialog appears.
                JSONArray jsonArray = PlacesAPI.getResourceFile(null, "tblMarkerType");
                if (jsonArray != null) {

                    // The list is sorted by ShortDescription once, and that same sorted array is
                    // used both to build the menu and to look up the chosen entry in the callback,
                    // so positions match.
                    JSONArray jsonArraySorted = sortJsonArray(jsonArray, "ShortDescription");

                    for (int i = 0; i < jsonArraySorted.length(); i++) {
                        try {
                            JSONObject jsonObject = (JSONObject) jsonArraySorted.get(i);
                            if (jsonObject != null) {
                                String description = jsonObject.getString("ShortDescription");
                                menuOptions.add(description);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Utilities.menuDialog(AddSiteActivity.this, "Location Type", "Select a location type from the list below.", menuOptions, new Utilities.dialogResult() {
                        @Override
                        public void pressed(int item) {
                            // The dialog result is treated as 1-based, with 0 or less meaning
                            // nothing was chosen. Item 3 reads sorted entry 2 and stores its ID,
                            // while its ShortDescription only labels the combo.
                            if (item > 0) {
                                try {
                                    JSONObject jsonObject = (JSONObject) jsonArraySorted.get(item - 1);
                                    if (jsonObject != null) {
                                        selectedLocationType = jsonObject.getString("ID");
                                        locationTypeText.setText(jsonObject.getString("ShortDescription"));
                                        signalChanged("siteLocationType");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });
        // Assigned after the click listener is created. The listener reads it only when tapped,
        // and by then it is set.
        locationTypeText  = findViewById(R.id.siteLocationType);

        countryCombo = findViewById(R.id.siteCountryCombo);
        countryCombo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> menuOptions = new ArrayList<>();
                JSONArray jsonArray = PlacesAPI.getResourceFile(null, "tblCountry");

                // Countries are sorted by countryName with case-sensitive String.compareTo. A name
                // starting with an uppercase letter therefore comes before any name starting with
                // a lowercase letter.
                JSONArray jsonArraySorted = sortJsonArray(jsonArray, "countryName");

                for (int i = 0; i < jsonArraySorted.length(); i++) {
                    try {
                        JSONObject jsonObject = (JSONObject) jsonArraySorted.get(i);
                        if (jsonObject != null) {
                            String description = jsonObject.getString("countryName");
                            menuOptions.add(description);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Utilities.menuDialog(AddSiteActivity.this, "Country", "Select a country from the list below.", menuOptions, new Utilities.dialogResult() {
                    @Override
                    public void pressed(int item) {
                        if (item > 0) {
                            try {
                                JSONObject jsonObject = (JSONObject) jsonArraySorted.get(item - 1);
                                if (jsonObject != null) {
                                    // The stored value is countryID; countryName is only shown in
                                    // the combo.
                                    selectedCountry = jsonObject.getString("countryID");
                                    countryText.setText(jsonObject.getString("countryName"));
                                    signalChanged("siteCountry");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
        countryText  = findViewById(R.id.siteCountry);

        informationExpander = findViewById(R.id.informationExpandable);
        informationArrow = findViewById(R.id.informationArrow);
        informationPane = findViewById(R.id.informationPane);
        informationPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                informationExpander.toggle();
                setArrow(informationExpander, informationArrow);
            }
        });

        infoCaution = findViewById(R.id.infoCautionText);
        addChangeListener(infoCaution, "infoCaution");
        infoText = findViewById(R.id.infoInformationText);
        addChangeListener(infoText, "infoText");
        // The info field scrolls inside a scrolling parent. While it is touched, it asks the
        // parent not to intercept the gesture, and it releases that request on ACTION_UP.
        // Returning false keeps normal text handling.
        infoText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.infoInformationText) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        tarrifText = findViewById(R.id.infoTarrifText);
        addChangeListener(tarrifText, "tarrifText");
        // Same scroll handling as the info field, applied to the tariff text.
        tarrifText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.infoTarrifText) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });
        minCostText = findViewById(R.id.infoMinCost);
        addChangeListener(minCostText, "minCostText");
        maxCostText = findViewById(R.id.infoMaxCost);
        addChangeListener(maxCostText, "maxCostText");
        openFromText = findViewById(R.id.infoOpenFromText);
        openToText = findViewById(R.id.infoOpenToText);
        openFromCombo = findViewById(R.id.infoOpenFromCombo);
        openFromCombo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing item n stores n directly as the month number and shows months entry n -
                // 1. Item 1 stores 1 and shows January, and item 12 stores 12 and shows December.
                if (months != null) {
                    Utilities.menuDialog(AddSiteActivity.this, "Select Month", "Select a month from the list below.", months, new Utilities.dialogResult() {
                        @Override
                        public void pressed(int item) {
                            if (item > 0) {
                                openFromMonth = item;
                                openFromText.setText(months.get(item-1));
                                signalChanged("openFrom");
                            }
                        }
                    });
                }
            }
        });
        openToCombo = findViewById(R.id.infoOpenToCombo);
        // Mirrors the opening-month picker for the closing month and marks openTo as changed.
        openToCombo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (months != null) {
                    Utilities.menuDialog(AddSiteActivity.this, "Select Month", "Select a month from the list below.", months, new Utilities.dialogResult() {
                        @Override
                        public void pressed(int item) {
                            if (item > 0) {
                                openToMonth = item;
                                openToText.setText(months.get(item-1));
                                signalChanged("openTo");
                            }
                        }
                    });
                }
            }
        });

        ACSiAccepted = findViewById(R.id.infoACSICard);
        // Both payment checkboxes are submitted as 1 when ticked and 0 otherwise.
        ACSiAccepted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signalChanged("ACSiAccepted");
            }
        });

        chequesAccepted = findViewById(R.id.infoCampingCheques);
        chequesAccepted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signalChanged("chequesAccepted");
            }
        });

        partnersExpander = findViewById(R.id.partnersExpandable);
        partnersArrow = findViewById(R.id.partnersArrow);
        partnersContainer = (FlexboxLayout) findViewById(R.id.partnersContainer);
        fillPartnersContainer(partnersContainer);
        partnersPane = findViewById(R.id.partnersPane);
        partnersPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                partnersExpander.toggle();
                setArrow(partnersExpander, partnersArrow);
            }
        });

        facilitiesExpander = findViewById(R.id.facilitiesExpandable);
        facilitiesArrow = findViewById(R.id.facilitiesArrow);
        facilitiesContainer = (FlexboxLayout) findViewById(R.id.facilitiesContainer);
        fillFacilitiesContainer(facilitiesContainer);
        facilitiesPane = findViewById(R.id.facilitiesPane);
        facilitiesPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facilitiesExpander.toggle();
                setArrow(facilitiesExpander, facilitiesArrow);
            }
        });

        dogsExpander = findViewById(R.id.dogsExpandable);
        dogsArrow = findViewById(R.id.dogsArrow);
        dogsPane = findViewById(R.id.dogsPane);
        dogsPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dogsExpander.toggle();
                setArrow(dogsExpander, dogsArrow);
            }
        });
        dogOptions = findViewById(R.id.dogOptions);
        // Any radio change marks dogOptions, including the programmatic checks in populateData,
        // which clears the list afterwards.
        dogOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                signalChanged("dogOptions");
            }
        });
        dogsCostText = findViewById(R.id.dogsCostText);
        addChangeListener(dogsCostText, "dogsCost");
        dogsMaxText = findViewById(R.id.dogsMaxText);
        maxDogCombo = findViewById(R.id.dogsMaxCombo);
        maxDogCombo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The allowed dog counts are fixed at 1 to 6. Dialog item 2 picks options entry 1,
                // the string 2.
                ArrayList<String> options = new ArrayList<String>();
                options.add("1");
                options.add("2");
                options.add("3");
                options.add("4");
                options.add("5");
                options.add("6");

                Utilities.menuDialog(AddSiteActivity.this, "Allowed # of dogs", "Select a value from the list.", options, new Utilities.dialogResult() {
                    @Override
                    public void pressed(int item) {
                        if (item > 0) {
                            maxDogsAllowed = options.get(item - 1);
                            signalChanged("dogsMax");
                            dogsMaxText.setText(maxDogsAllowed);
                        }
                    }
                });
            }
        });

        locationExpander = findViewById(R.id.locationExpandable);
        locationArrow = findViewById(R.id.locationArrow);
        locationContainer = (FlexboxLayout) findViewById(R.id.locationContainer);
        // Location rows are ticked from the edited marker's comma-separated location keys; in add
        // mode null leaves every row unticked.
        fillContainer(locationContainer, "locations", marker != null ? marker.getLocation() : null);
        locationPane = findViewById(R.id.locationPane);
        locationPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationExpander.toggle();
                setArrow(locationExpander, locationArrow);
            }
        });

        unitExpander = findViewById(R.id.unitExpandable);
        unitArrow = findViewById(R.id.unitArrow);
        unitContainer = (FlexboxLayout) findViewById(R.id.unitContainer);
        // Unit rows are preselected from the marker's unit settings, which are a JSON object
        // string; in add mode they start unselected.
        fillUnitContainer(unitContainer, marker != null ? marker.getUnits() : null);
        unitMaxLength = findViewById(R.id.unitMaxLength);
        addChangeListener(unitMaxLength, "unitMaxLength");
        unitPane = findViewById(R.id.unitPane);
        unitPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unitExpander.toggle();
                setArrow(unitExpander, unitArrow);
            }
        });

        pitchExpander = findViewById(R.id.pitchExpandable);
        pitchArrow = findViewById(R.id.pitchArrow);
        pitchContainer = (FlexboxLayout) findViewById(R.id.pitchContainer);
        // Pitch option rows are ticked from the marker's comma-separated pitch keys, in the same
        // way as the location rows.
        fillContainer(pitchContainer, "pitches", marker != null ? marker.getPitches() : null);
        pitchPane = findViewById(R.id.pitchPane);
        pitchPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pitchExpander.toggle();
                setArrow(pitchExpander, pitchArrow);
            }
        });

        // The footer is added after the pitch option rows, so it is the last child of
        // pitchContainer; getOptions counts only children that hold an option checkbox.
        // pitchesNumber is looked up after addView so the activity's findViewById can reach it.
        View pitchesFooter = getLayoutInflater().inflate( R.layout.add_site_pitch_footer, facilitiesContainer, false);
        pitchContainer.addView(pitchesFooter);
        pitchCountText = findViewById(R.id.pitchesNumber);
        addChangeListener(pitchCountText, "pitchCount");

        mapView = (MapView) findViewById(R.id.mapView);
        // The map loads asynchronously and mMapboxMap is set only inside this callback. setupMap
        // waits for the style callback because sources, images and layers can be added only to a
        // loaded style.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                mMapboxMap = mapboxMap;
                mMapboxMap.setStyle("mapbox://styles/mapbox/outdoors-v11", new Style.OnStyleLoaded() {
                    @Override public void onStyleLoaded(@NonNull Style style) {
                        setupMap();
                    }
                });

                // Every camera move, whether a user gesture or an animation, flags the position as
                // changed and keeps the pin's zoom in step with the map.
                mMapboxMap.addOnCameraMoveListener(new MapboxMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        sitePositionChanged = true;
                        targetView.setZoom((float) mMapboxMap.getCameraPosition().zoom);
                    }
                });
                targetView.setZoom((float) mMapboxMap.getCameraPosition().zoom);

                // Rotation and tilt gestures stay off, so the centre pin always marks the camera
                // target on an unrotated, untilted map.
                mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
                mapboxMap.getUiSettings().setTiltGesturesEnabled(false);

                // After 500 ms, edit mode turns off panning and zooming and flies to the stored
                // position at zoom 16 over 1000 ms. Only a finished animation resets
                // sitePositionChanged, so the fly-to is not counted as a move; a cancelled one
                // leaves the flag set.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (marker != null) {

                            // Disable map gestures so only the UnLock button works
                            mMapboxMap.getUiSettings().setScrollGesturesEnabled(false);
                            mMapboxMap.getUiSettings().setZoomGesturesEnabled(false);

                            LatLng latLng = marker.getLocationLatLng();
                            // The marker's position is a Google Maps LatLng and is copied into the
                            // Mapbox LatLng type by latitude and longitude.
                            mMapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new com.mapbox.mapboxsdk.geometry.LatLng(latLng.latitude, latLng.longitude), 16),
                                    1000, new MapboxMap.CancelableCallback() {
                                        @Override
                                        public void onCancel() {
                                        }
                                        @Override
                                        public void onFinish() {
                                            sitePositionChanged = false;
                                        }
                                    }
                            );
                        }
                    }
                }, 500);
            }
        });

        // The map/satellite toggle reloads the style, which also triggers a fresh setupMap.
        RadioGroup satelliteMode = findViewById(R.id.sateliteMode);
        satelliteMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setSateliteMode(checkedId);
            }
        });

        // The lock toggle is shown only in edit mode. The unlock button turns panning and zooming
        // back on, and any other choice turns them off again.
        if (marker != null) {
            RadioGroup lockButtons = findViewById(R.id.lockMode);
            lockButtons.setVisibility(View.VISIBLE);
            lockButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.unlockButton) {
                        mMapboxMap.getUiSettings().setScrollGesturesEnabled(true);
                        mMapboxMap.getUiSettings().setZoomGesturesEnabled(true);
                    }
                    else {
                        mMapboxMap.getUiSettings().setScrollGesturesEnabled(false);
                        mMapboxMap.getUiSettings().setZoomGesturesEnabled(false);
                    }
                }
            });
        }

        LinearLayout findMeButton = findViewById(R.id.findMeButton);
        findMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flies to MainActivity.currentLocation and zooms in to at least 16, the level
                // submitSite requires; a current zoom of 18 is kept. Nothing happens when no
                // location is known.
                if (MainActivity.currentLocation != null)
                    mMapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new com.mapbox.mapboxsdk.geometry.LatLng(MainActivity.currentLocation.getLatitude(), MainActivity.currentLocation.getLongitude()), Math.max(16, mMapboxMap.getCameraPosition().zoom)),1000);
            }
        });

        ActivityResultLauncher<Intent> addImageActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only accepted results that carry a bitmap are added. The file name later
                        // identifies the photo both in the submission and when deleting the
                        // temporary upload.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                String file = data.getStringExtra("file");
                                String caption = data.getStringExtra("description");
                                Bitmap image = data.getParcelableExtra("image");
                                if (image != null)
                                    addToImageList(file, caption, image);
                            }
                        }
                    }
                });

        LinearLayout addImageButton = findViewById(R.id.addImageButton);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent photoIntent = new Intent(AddSiteActivity.this, AddPhotoActivity.class);
                // markerID and reviewID are sent as 0 from this screen in both add and edit mode.
                photoIntent.putExtra("markerID", 0);
                photoIntent.putExtra("reviewID", 0);
                addImageActivityResultLauncher.launch(photoIntent);
            }
        });


        ActivityResultLauncher<Intent> addReviewActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                // A returned review replaces any earlier one. It is kept only in
                                // memory until a new site is submitted.
                                reviewData = (HashMap)data.getSerializableExtra("reviewData");
                            }
                        }
                    }
                });

        LinearLayout addReviewButton = findViewById(R.id.addReviewButton);
        addReviewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent reviewIntent = new Intent(AddSiteActivity.this, ReviewActivity.class);
                reviewIntent.putExtra("markerID", 0);
                reviewIntent.putExtra("reviewID", 0);
                reviewIntent.putExtra("addingSite", "1");
                // A review returned earlier is passed back so ReviewActivity can start from it;
                // addingSite is always sent as 1 from here.
                if (reviewData != null)
                    reviewIntent.putExtra("reviewData", reviewData);

                addReviewActivityResultLauncher.launch(reviewIntent);
            }
        });

        LinearLayout submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Edits go straight to a confirmation. A new site with no review and no photos
                // first asks whether to add them: item 1 (Yes) returns to the form, and any other
                // answer moves on to the submit confirmation.
                if (marker != null) {
                    Utilities.simpleDialog(AddSiteActivity.this, "Submit Changes", "Are you happy with the changes you have made? Upload now?", "Yes", "No", new Utilities.dialogResult() {
                        @Override
                        public void pressed(int item) {
                            if (item == 1)
                                submitSite();
                        }
                    });
                }
                else {
                    if (marker == null && reviewData == null && imageList.size() == 0) {
                        Utilities.simpleDialog(AddSiteActivity.this, "Add your Photo or Review", "Do you want to add your own review or any pictures you have before submitting the location?", "Yes", "No", new Utilities.dialogResult() {
                            @Override
                            public void pressed(int item) {
                                if (item == 1)
                                    return;
                                promptToSubmitSite();
                            }
                        });
                    }
                    else {
                        promptToSubmitSite();
                    }
                }
            }
        });

        // With a network and an existing marker, the online details are fetched first and
        // populateData runs in the completion handler. Otherwise populateData runs at once with
        // onlineData null, which leaves the contact fields empty.
        if (Utilities.hasNetworkConnection(this) && marker != null) {
            int pcid = Integer.parseInt(marker.getPCID());
            PlacesAPI.getMarkerOfflineInfo asyncTask = new PlacesAPI.getMarkerOfflineInfo(AddSiteActivity.this, pcid, new PlacesAPI.weatherCompletionHandler() {
                @Override
                public void complete(Boolean success, String tag, JSONObject jsonObject) {
                    onlineData = jsonObject;
                    if (marker != null)
                        populateData();
                }
            });
            asyncTask.execute();
        }
        else {
            if (marker != null)
                populateData();
        }
    }

//  USE THIS FUNCTION TO DISABLE AUTOSIZING OF ALL FONTS
    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the current configuration with fontScale forced to 1, so a system text scale such
        // as 1.3 no longer enlarges text. The override is applied before the base context is
        // attached.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = (float) 1;
        applyOverrideConfiguration(config);
        super.attachBaseContext(newBase);
    }

    /**
     * Final confirmation for a new site; only item 1 (Yes) calls submitSite.
     */
    void promptToSubmitSite() {
        Utilities.simpleDialog(AddSiteActivity.this, "Submit New Site", "Are you ready to submit your new site? Upload now?", "Yes", "No", new Utilities.dialogResult() {
            @Override
            public void pressed(int item) {
                if (item == 1)
                    submitSite();
            }
        });
    }

    /**
     * Copies the edited marker, and onlineData when present, into the controls; it requires marker
     * to be non-null. Every setText and check here fires the change listeners, so the list of
     * changes is cleared at the end.
     */
    void populateData() {

        siteName.setText(marker.getTitle());
        siteDistrict.setText(marker.getDistrict());
        siteTown.setText(marker.getTown());
        sitePostcode.setText(marker.getPostcode());
        siteRegion.setText(marker.getReg());

        if (onlineData != null) {
            try {
                // getJSONObject throws when there is no phone object, and the outer catch then
                // skips email, website and Facebook as well. optString returns an empty string for
                // a missing phone number.
                JSONObject telephoneData = onlineData.getJSONObject("phone");
                if (telephoneData != null) {

                    String phone1 = telephoneData.optString("phone1");
                    sitePhone.setText(phone1);

                    String phone2 = telephoneData.optString("phone2");
                    siteAltPhone.setText(phone2);
                }

                String email = onlineData.optString("email");
                siteEmail.setText(email);

                String website = null;
                try {
                    // href and facebook each have their own try, so if one is missing only that
                    // field stays empty.
                    website = onlineData.getString("href");
                    siteWebsite.setText(website);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    String facebook = onlineData.getString("facebook");
                    siteFacebook.setText(facebook);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Flags are stored as the string 1 for true; any other value leaves the box unticked.
        Boolean priv = marker.getPrivate().equals("1");
        privatelyOwned.setChecked(priv);

        selectedLocationType = marker.getType();
        // Type and country are kept as IDs and shown through descriptions looked up in PlacesAPI,
        // matching what the combo dialogs store.
        String typeDescription = PlacesAPI.getDescriptionForType(selectedLocationType);
        locationTypeText.setText(typeDescription);

        selectedCountry = marker.getCountry();
        String countryDescription = PlacesAPI.getDescriptionForCountryID(selectedCountry);
        countryText.setText(countryDescription);

        // Html.fromHtml turns the stored markup into styled text; submitSite reads these fields
        // back as plain text through toString.
        infoText.setText(Html.fromHtml(marker.getInfo()));

        tarrifText.setText(Html.fromHtml(marker.getTarrif()));

        infoCaution.setText(Html.fromHtml(marker.getCaution()));

        // Cost is a JSON object string with min and max, so {"min":"10","max":"25"} fills 10 and
        // 25. If the text cannot be parsed or either key is missing, both fields are left
        // unchanged, because setText runs only after both reads succeed.
        String costInfo = marker.getCost();
        if (costInfo != null && costInfo.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(costInfo);
                String min = jsonObject.getString("min");
                String max = jsonObject.getString("max");
                minCostText.setText(min);
                maxCostText.setText(max);
            }catch (JSONException e) {
            }
        }
        // Opening months are stored as from,to month numbers, so 6,9 shows June and September.
        // Anything other than exactly two parts is ignored, and a 0 leaves that label unchanged.
        // The local array shadows the field, hence this.months.
        String openInfo = marker.getOpen();
        if (openInfo != null && openInfo.length() > 0) {
            String[] months = openInfo.split(",");
            if (months.length == 2) {
                openFromMonth = Integer.valueOf(months[0]);
                openToMonth = Integer.valueOf(months[1]);
                if (openFromMonth > 0)
                    openFromText.setText(this.months.get(openFromMonth-1));
                if (openToMonth > 0)
                    openToText.setText(this.months.get(openToMonth-1));
            }
        }

        Boolean cards = marker.getACSI().equals("1");
        ACSiAccepted.setChecked(cards);

        Boolean cheques = marker.getCCHQ().equals("1");
        chequesAccepted.setChecked(cheques);

        // The stored maximum is shown only when it is non-empty.
        String dogsMaxAllowed = marker.getDogsMax();
        if (dogsMaxAllowed.length() > 0) {
                dogsMaxText.setText(dogsMaxAllowed);
        }

        String dogsCost = marker.getDogsCost();
        dogsCostText.setText(dogsCost);

        // Dog access starts at the first option and is then taken from the facility keys. Key 16
        // selects the second option, 17 the third and 18 the fourth. The checks run in that order,
        // so with several keys present the later one wins: 16,18 selects the fourth.
        dogOptions.check(R.id.dogOption1);

        String dogAccessPoints = marker.getFacilities();
        if (dogAccessPoints != null &&  dogAccessPoints.length() > 0) {
            List<String> items = Arrays.asList(dogAccessPoints.split(","));
            if (items.contains("16")) {
                dogOptions.check(R.id.dogOption2);
            }
            if (items.contains("17")) {
                dogOptions.check(R.id.dogOption3);
            }
            if (items.contains("18")) {
                dogOptions.check(R.id.dogOption4);
            }
        }
        String pitchCount = marker.getPitchCount();
        pitchCountText.setText(pitchCount);

        String maxLength = marker.getMaxLength();
        unitMaxLength.setText(maxLength);

        // Since we set each control it will have counted as a change. So clear it.
        valueChanged.clear();
    }

    /**
     * Validates and submits the form. Each check shows a dialog and returns on the first failure.
     * Each name recorded in valueChanged then adds its tag, such as title or dist, to the payload,
     * and a new site also gets its photos and review. The payload is posted through
     * PlacesAPI.submitSite, and success closes the activity with RESULT_OK.
     */
    void submitSite() {

        // The zoom must be at least 16, the same zoom used by the edit fly-to, search results and
        // the find-me button.
        if (mMapboxMap.getCameraPosition().zoom < 16) {
            Utilities.verySimpleDialog(AddSiteActivity.this, "Place Location", "Please zoom the map in until the cursor turns red and the location appears under the cursor.");
            return;
        }
        if (selectedLocationType.length() == 0) {
            Utilities.verySimpleDialog(AddSiteActivity.this, "Location Type", "Please select a location type.");
            return;
        }
        if (selectedCountry.length() == 0) {
            Utilities.verySimpleDialog(AddSiteActivity.this, "Country", "Please select a country.");
            return;
        }
        String title = siteName.getText().toString();
        // Names of 0 to 2 characters are rejected, so Ab fails and Abc passes.
        if (title.length() < 3) {
            Utilities.verySimpleDialog(AddSiteActivity.this, "Site Name", "Please enter a valid site name.");
            return;
        }
        // A new site must have had its map moved at least once, so the camera centre is a chosen
        // position.
        if (marker == null && sitePositionChanged == false) {
            Utilities.verySimpleDialog(AddSiteActivity.this, "Site Location", "Please position the map at the location of the site you wish to add.");
            return;
        }

        // If we get through all the above. The user has entered all manditory data
        JSONObject jsonObject = new JSONObject();

        double longitude = mMapboxMap.getCameraPosition().target.getLongitude();
        double latitude = mMapboxMap.getCameraPosition().target.getLatitude();

        // The position is sent whenever the map moved. It is formatted with six decimals and a dot
        // separator whatever the device locale, so latitude 51.5 and longitude -0.12 become
        // 51.500000,-0.120000.
        if (sitePositionChanged) {
            String latlng = String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
            addNewModifiedField(latlng, marker != null ? marker.getLatlng() : null, "latlng", jsonObject);
        }
        if (valueChanged.contains("siteName")) {
            addNewModifiedField(title, marker != null ? marker.getTitle() : null, "title",jsonObject);
        }
        if (valueChanged.contains("siteLocationType")) {
            addNewModifiedField(selectedLocationType, marker != null ? marker.getType(): null, "type", jsonObject);
        }
        if (valueChanged.contains("siteCountry")) {
            addNewModifiedField(selectedCountry, marker != null ? marker.getCountry(): null, "country", jsonObject);
        }
         if (valueChanged.contains("siteRegion")) {
             String newValue = siteRegion.getText().toString();
             addNewModifiedField(newValue, marker != null ? marker.getReg(): null, "reg", jsonObject);
         }

         if (valueChanged.contains("siteDistrict")) {
             String newValue = siteDistrict.getText().toString();
             addNewModifiedField(newValue, marker != null ? marker.getDistrict(): null, "dist", jsonObject);
         }
        if (valueChanged.contains("siteTown")) {
            String newValue = siteTown.getText().toString();
            addNewModifiedField(newValue, marker != null ? marker.getTown(): null, "town", jsonObject);
        }
        if (valueChanged.contains("sitePostcode")) {
            String newValue = sitePostcode.getText().toString();
            addNewModifiedField(newValue, marker != null ? marker.getPostcode(): null, "postcode", jsonObject);
        }
        if (valueChanged.contains("siteWebsite")) {
            String newValue = siteWebsite.getText().toString();
            addNewModifiedField(newValue, marker != null ? marker.getWebsite(): null, "href", jsonObject);
        }
        if (valueChanged.contains("sitePrivate")) {
            String newValue = privatelyOwned.isChecked() ? "1" : "0";
            addNewModifiedField(newValue, marker != null ? marker.getPrivate(): null, "priv", jsonObject);
        }
        // Contact fields have no counterpart on the marker, so their original value comes from
        // onlineData. When that lookup fails, oldValue stays null and only newValue is sent.
        if (valueChanged.contains("siteFacebook")) {
            String newValue = siteFacebook.getText().toString();
            String oldValue = null;
            try {
                oldValue = onlineData != null ? onlineData.getString("facebook") : null;
            } catch (JSONException e) {
             }
            addNewModifiedField(newValue, oldValue, "fBook", jsonObject);
        }
        if (valueChanged.contains("siteEmail")) {
            String newValue = siteEmail.getText().toString();
            String oldValue = null;
            try {
                oldValue = onlineData != null ? onlineData.getString("email") : null;
            } catch (JSONException e) {
            }
            addNewModifiedField(newValue, oldValue, "email", jsonObject);
        }
        if (valueChanged.contains("sitePhone")) {
            String newValue = sitePhone.getText().toString();
            String oldValue = null;
            try {
                oldValue = onlineData != null ? onlineData.getJSONObject("phone").getString("phone1") : null;
            } catch (JSONException e) {
            }
            addNewModifiedField(newValue, oldValue, "phone", jsonObject);
        }
        if (valueChanged.contains("siteAltPhone")) {
            String newValue = siteAltPhone.getText().toString();
            String oldValue = null;
            try {
                oldValue = onlineData != null ? onlineData.getJSONObject("phone").getString("phone2") : null;
            } catch (JSONException e) {
            }
            addNewModifiedField(newValue, oldValue, "phone2", jsonObject);
        }
        if (valueChanged.contains("infoText")) {
            String newValue = infoText.getText().toString();

            addNewModifiedField(newValue, marker != null ? marker.getInfo(): null, "info", jsonObject);
        }
        if (valueChanged.contains("infoCaution")) {
            String newValue = infoCaution.getText().toString();
            addNewModifiedField(newValue, marker != null ? marker.getCaution(): null, "caution", jsonObject);
        }
        if (valueChanged.contains("tarrifText")) {
            String newValue = tarrifText.getText().toString();
            addNewModifiedField(newValue, marker != null ? marker.getTarrif(): null, "tarrif", jsonObject);
        }
        if (valueChanged.contains("ACSiAccepted")) {
            String newValue = ACSiAccepted.isChecked() ? "1" : "0";
            addNewModifiedField(newValue, marker != null ? marker.getACSI(): null, "acsi", jsonObject);
        }
        if (valueChanged.contains("chequesAccepted")) {
            String newValue = chequesAccepted.isChecked() ? "1" : "0";
            addNewModifiedField(newValue, marker != null ? marker.getCCHQ(): null, "cchq", jsonObject);
        }

        // A change to either cost field sends both together as one JSON string, which is compared
        // with the marker's stored cost string.
        if (valueChanged.contains("minCostText") || valueChanged.contains("maxCostText")) {
            // min & max cost make a compound cost database record
            JSONObject jsonCost = new JSONObject();
            try {
                jsonCost.put("min", minCostText.getText().toString());
                jsonCost.put("max", maxCostText.getText().toString());
                String newValue = jsonCost.toString();

                addNewModifiedField(newValue, marker != null ? marker.getCost(): null, "cost", jsonObject);
            } catch (JSONException e) {
            }
        }
        // An unset month is sent as 0, so an opening month of April with no closing month gives
        // 4,0.
        if (valueChanged.contains("openFrom") || valueChanged.contains("openTo")) {
            // Create the open field from the open from and open to
            String newValue = String.format("%d,%d", openFromMonth, openToMonth);

            addNewModifiedField(newValue, marker != null ? marker.getOpen(): null, "open", jsonObject);
        }
        if (valueChanged.contains("dogsMax")) {
            String newValue = dogsMaxText.getText().toString();

            addNewModifiedField(newValue, marker != null ? marker.getDogsMax(): null, "dogsMax", jsonObject);
        }
        if (valueChanged.contains("dogsCost")) {
            String newValue = dogsCostText.getText().toString();

            addNewModifiedField(newValue, marker != null ? marker.getDogsCost(): null, "dogsCost", jsonObject);
        }
        // The four dog options are sent as an empty string, 0, 1 and 2 respectively. No original
        // value is passed, so dogs always carries only newValue.
        if (valueChanged.contains("dogOptions")) {
            int selectedRadioButtonID = dogOptions.getCheckedRadioButtonId();
            if(selectedRadioButtonID == R.id.dogOption1)
                addNewModifiedField("", null, "dogs", jsonObject);
            else if(selectedRadioButtonID == R.id.dogOption2)
                addNewModifiedField("0", null, "dogs", jsonObject);
            if(selectedRadioButtonID == R.id.dogOption3)
                addNewModifiedField("1", null, "dogs", jsonObject);
            if(selectedRadioButtonID == R.id.dogOption4)
                addNewModifiedField("2", null, "dogs", jsonObject);
        }
        // Option groups are sent as comma-separated keyIDs from getOptions. Facilities read the
        // grouped list, as fillFacilitiesContainer does, so positions line up with the rows.
        if (valueChanged.contains("partners")) {
            String newValue = getOptions(partnersContainer, "partners", "keyID", false);

            addNewModifiedField(newValue, marker != null ? marker.getPartners(): null, "partners", jsonObject);
        }
        if (valueChanged.contains("facilities")) {
            String newValue = getOptions(facilitiesContainer, "facilities", "keyID", true);

            addNewModifiedField(newValue, marker != null ? marker.getFacilities(): null, "fac", jsonObject);
        }
        if (valueChanged.contains("locations")) {
            String newValue = getOptions(locationContainer, "locations", "keyID", false);

            addNewModifiedField(newValue, marker != null ? marker.getLocation(): null, "loc", jsonObject);
        }
        if (valueChanged.contains("pitches")) {
            String newValue = getOptions(pitchContainer, "pitches", "keyID", false);

            addNewModifiedField(newValue, marker != null ? marker.getPitches(): null, "pit", jsonObject);
        }
        // Units are sent as the JSON object string built by getUnitOptions and compared with the
        // marker's stored unit settings.
        if (valueChanged.contains("units")) {
            String newValue = getUnitOptions(unitContainer);

            addNewModifiedField(newValue, marker != null ? marker.getUnits(): null, "units", jsonObject);
        }
        if (valueChanged.contains("unitMaxLength")) {
            String newValue = unitMaxLength.getText().toString();

            addNewModifiedField(newValue, marker != null ? marker.getMaxLength(): null, "maxLength", jsonObject);
        }
        // The pitch count uses the tag pitches, while the pitch option list above uses the tag
        // pit.
        if (valueChanged.contains("pitchCount")) {
            String newValue = pitchCountText.getText().toString();

            addNewModifiedField(newValue, marker != null ? marker.getPitchCount(): null, "pitches", jsonObject);
        }
        // Nothing has changed
        if (valueChanged.size() == 0 && sitePositionChanged == false) {
            Utilities.verySimpleDialog(AddSiteActivity.this, "Submit Site", "You didn't make any changes");
        }
        else {
            // Photos and the review are attached only for new sites. Both are added as strings
            // that hold JSON rather than as nested objects, so images holds text such as
            // [{"file":"a.jpg","caption":"Front"}].
            if (marker == null) {
                // For new sites we attach any photos and add a review
                String imagesList = stringifyImageList2();
                try {
                    jsonObject.put("images", imagesList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (reviewData != null) {
                    JSONObject jsonReviewData = new JSONObject(reviewData);
                    String reviewList = jsonReviewData.toString();
                    try {
                        jsonObject.put("review", reviewList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            // The PCID identifies the edited marker and is null for a new site. The site name is
            // passed alongside the JSON payload.
            PlacesAPI.submitSite asyncTask = new PlacesAPI.submitSite(AddSiteActivity.this, marker != null ? marker.getPCID() : null, siteName.getText().toString(),
                    jsonObject.toString(), new PlacesAPI.httpCompletionHandler() {
                        @Override
                        public void complete(Boolean success, String message) {
                            // Either success dialog waits for a tap, then returns RESULT_OK and
                            // finishes. A failure shows the returned message and keeps the form
                            // open for another try.
                            if (success) {
                                if (marker != null) {
                                    Utilities.simpleDialog(AddSiteActivity.this, "Edit Site", "Your edit was submitted and awaiting approval.", "OK", "", new Utilities.dialogResult() {
                                        @Override
                                        public void pressed(int item) {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    });
                                } else {
                                    Utilities.simpleDialog(AddSiteActivity.this, "Submit Site", "Your site was uploaded successully.", "OK", "", new Utilities.dialogResult() {
                                        @Override
                                        public void pressed(int item) {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    });
                                }
                            } else {
                                Utilities.verySimpleDialog(AddSiteActivity.this, "Submit Site", message);
                            }
                        }
                    });
            asyncTask.execute();
            Log.e("PostDate:", jsonObject.toString());
        }
    }

    /**
     * Maps ticked checkboxes back to resource keys by position. It walks the container's children
     * in order and counts only those holding an option checkbox, using that count as the index
     * into the resource list, so the container must have been filled from the same list in the
     * same order. If the first and third boxes are ticked and their entries have keyID 4 and 9,
     * the result is 4,9; no ticks give an empty string.
     */
    String getOptions(FlexboxLayout container, String name, String field, Boolean groupName) {
        JSONArray jsonArray = groupName ? PlacesAPI.getResourceListByGroup(name) : PlacesAPI.getResourceList(name);
        String selectedItems = "";
        int arrayIndex = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            View childLayout = container.getChildAt(i);
            if (childLayout != null) {
                // Each option item holds a single checkbox
                View view = childLayout.findViewById(R.id.optionCheckBox);
                if (view != null && view instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) view;
                    if (checkBox.isChecked()) {
                        try {
                            // arrayIndex advances for every checkbox, ticked or not, so it stays
                            // aligned with the list entry of the current row.
                            JSONObject jsonObject = jsonArray.getJSONObject(arrayIndex);
                            if (jsonObject != null) {
                                String keyID = jsonObject.getString(field);
                                if (selectedItems.length() > 0)
                                    selectedItems += ("," + keyID);
                                else
                                    selectedItems += keyID;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    arrayIndex++;
                }
            }
        }
        return selectedItems;
    }
    /**
     * Builds a JSON object of unit settings. Each child holding a radio group is matched by
     * position to the units resource list. Allowed stores 1, not allowed stores 0, and unknown or
     * no selection leaves the key out. Rows set to allowed, not allowed and unknown give two keys:
     * the first unit's key mapped to 1 and the second's to 0.
     */
    String getUnitOptions(FlexboxLayout container) {
        JSONArray jsonArray = PlacesAPI.getResourceList("units");
        JsonObject jsonObject = new JsonObject();

        int arrayIndex = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            View childLayout = container.getChildAt(i);
            if (childLayout != null) {
                // Each unit item holds a radio group
                View view = childLayout.findViewById(R.id.radioGroup);
                if (view != null && view instanceof RadioGroup) {
                    RadioGroup radioGroup = (RadioGroup) view;
                    int selectedButton = radioGroup.getCheckedRadioButtonId();
                    try {
                        JSONObject jsonObjectUnits = jsonArray.getJSONObject(arrayIndex);
                        if (jsonObjectUnits != null) {
                            String unitKey = jsonObjectUnits.getString("unitKey");
                            if (selectedButton == R.id.unknownOption) {
                            }
                            else if (selectedButton == R.id.notAllowedOption)
                                jsonObject.addProperty(unitKey, "0");
                            else if (selectedButton == R.id.allowedOption)
                                jsonObject.addProperty(unitKey, "1");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    arrayIndex++;
                }
            }
        }
        return jsonObject.toString();
    }

    /**
     * Moves the map to the best place prediction for the text; it needs a network and at least 3
     * characters. Predictions are biased by Utilities.convertBounds around
     * MainActivity.currentLocation with 50000, or unbiased when no location is known, and use the
     * given type filter. The first prediction with a primary text is resolved by place ID, and the
     * camera flies there at zoom 16.
     */
    void performSearch(String searchText) {
        Boolean network = Utilities.hasNetworkConnection(this);
        if (searchText != null && searchText.length() > 0 && network == true && searchText.length() >= 3) {
            GeoDataClient mGeoDataClient = Places.getGeoDataClient(this);
            com.google.android.gms.tasks.Task<AutocompletePredictionBufferResponse> results;
            results = mGeoDataClient.getAutocompletePredictions(searchText, MainActivity.currentLocation == null ? null : Utilities.convertBounds(new LatLng(MainActivity.currentLocation.getLatitude(), MainActivity.currentLocation.getLongitude()), 50000), new AutocompleteFilter.Builder().setTypeFilter(1007).build());
            results.addOnSuccessListener(new OnSuccessListener<AutocompletePredictionBufferResponse>() {
                @Override
                public void onSuccess(AutocompletePredictionBufferResponse autocompletePredictions) {
                    Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
                    if (iterator.hasNext()) {
                        while (iterator.hasNext()) {
                            AutocompletePrediction prediction = iterator.next();
                            String description = prediction.getPrimaryText(null).toString();
                            String secondaryText = prediction.getSecondaryText(null).toString();
                            String placeID = prediction.getPlaceId();
                            if (description != null && description.length() > 0) {

                                // The place lookup runs asynchronously, so the loop ends before
                                // the camera moves.
                                Task<PlaceBufferResponse> place = mGeoDataClient.getPlaceById(placeID);
                                place.addOnCompleteListener(new OnCompleteListener<PlaceBufferResponse>() {
                                    @Override
                                    public void onComplete(com.google.android.gms.tasks.Task<PlaceBufferResponse> task) {
                                        if (task.isSuccessful()) {
                                            PlaceBufferResponse places = task.getResult();
                                            Place myPlace = places.get(0);
                                            LatLng latLng = myPlace.getLatLng();
                                            String tmp = myPlace.getName().toString();
                                            // The place buffer is released right after its
                                            // position is read; the prediction buffer is released
                                            // once the loop ends.
                                            places.release();
                                            mMapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new com.mapbox.mapboxsdk.geometry.LatLng(latLng.latitude, latLng.longitude), 16));
                                        }
                                    }
                                });
                                // Only the best match moves the map
                                break;
                            }
                        }
                    }
                    autocompletePredictions.release();
                }
            });
            results.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // A failed prediction request shows its localized message in a dialog; the map
                    // does not move.
                    Utilities.verySimpleDialog(AddSiteActivity.this, "Search Places", e.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * Adds tag mapped to an object with newValue and, when editing with a non-empty old value,
     * originalValue; in that case an equal new value adds nothing. New sites and empty old values
     * send only newValue. Editing a title from Lakeside to Lakeside Park adds title:
     * {"originalValue":"Lakeside","newValue":"Lakeside Park"}.
     */
    void addNewModifiedField(String newValue, String oldValue, String tag, JSONObject jsonObject) {
        JSONObject jsonObjectValue = new JSONObject();

        if (marker != null && oldValue != null && oldValue.length() > 0) {

            // Unchanged values are not submitted
            if (newValue.equals(oldValue))
                return;

            try {
                jsonObjectValue.put("originalValue", oldValue);
            } catch (JSONException e) {
            }
        }
        try {
            jsonObjectValue.put("newValue", newValue);
            jsonObject.put(tag, jsonObjectValue);
         } catch (JSONException e) {
        }

    }

    /**
     * Picks the outdoors or satellite style from the toggle and reloads the map with it. Loading a
     * style drops the previous sources, layers and images, so setupMap runs again 500 ms after the
     * new style loads. An unmatched button ID keeps the previous currentStyle.
     */
    void setSateliteMode(int checkedId) {
        if (checkedId == R.id.mapButton)
            currentStyle =  "mapbox://styles/mapbox/outdoors-v11";
        else if (checkedId == R.id.satelliteButton)
            currentStyle =  "mapbox://styles/mapbox/satellite-streets-v11";

        runOnUiThread(new Runnable() {
            public void run() {
                mMapboxMap.setStyle(currentStyle, new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(Style style) {
                        new Handler(getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setupMap();
                            }
                        }, 500);
                    }
                });
            }
        });
    }

    /**
     * Records a change by name at most once, so valueChanged behaves as a set, and logs every
     * call.
     */
    void signalChanged(String name) {
        if (valueChanged.contains(name) == false)
            valueChanged.add(name);
        Log.e("AddSite", name);
    }

    /**
     * Every text change, whether typed or set by code, reports the field's name from
     * onTextChanged; the other two callbacks do nothing.
     */
    void addChangeListener(EditText text, String name) {
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                signalChanged(name);
            }
        });
    }
    /**
     * Adds one checkbox row per entry of the named resource list, in list order, and ticks those
     * whose keyID appears in itemsString. Clicks report the field name, which is also the key
     * submitSite checks. itemsString 2,5 ticks the rows with keyID 2 and 5; keys are compared as
     * exact strings.
     */
    void fillContainer(FlexboxLayout container, String field, String itemsString) {

        List<String> items = null;
        if (itemsString != null && itemsString.length() > 0) {
            items = Arrays.asList(itemsString.split(","));
        }
        JSONArray jsonArray = PlacesAPI.getResourceList(field);
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    View view = getLayoutInflater().inflate(R.layout.add_site_list_item, container, false);
                    TextView text = view.findViewById(R.id.optionText);
                    text.setText(jsonObject.getString("title"));
                    CheckBox checkBox = view.findViewById(R.id.optionCheckBox);

                    String keyID = jsonObject.getString("keyID");
                    if (items != null && items.contains(keyID) == true)
                        checkBox.setChecked(true);

                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            signalChanged(field);
                        }
                    });
                    container.addView(view);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Builds rows like fillContainer, but from the facilities list grouped by
     * PlacesAPI.getResourceListByGroup and ticked from the marker's facilities string; clicks
     * report facilities. The same facilities string also carries the dog access keys read by
     * populateData.
     */
    void fillFacilitiesContainer(FlexboxLayout container) {
        JSONArray jsonArray = PlacesAPI.getResourceListByGroup("facilities");

        List<String> items = null;
        if (marker != null) {
            String itemsString = marker.getFacilities();
            if (itemsString != null && itemsString.length() > 0) {
                items = Arrays.asList(itemsString.split(","));
            }
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    View view = getLayoutInflater().inflate(R.layout.add_site_list_item, container, false);
                    TextView text = view.findViewById(R.id.optionText);
                    text.setText(jsonObject.getString("title"));
                    CheckBox checkBox = view.findViewById(R.id.optionCheckBox);

                    String keyID = jsonObject.getString("keyID");
                    if (items != null && items.contains(keyID) == true)
                        checkBox.setChecked(true);

                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            signalChanged("facilities");
                        }
                    });
                    container.addView(view);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Adds rows only for entries whose category equals partners, ignoring case. They are ticked
     * from the marker's comma-separated partners string, and clicks report partners.
     */
    void fillPartnersContainer(FlexboxLayout container) {
        // The same list getOptions maps the ticks back to
        JSONArray jsonArray = PlacesAPI.getResourceList("partners");

        List<String> items = null;
        if (marker != null) {
            String itemsString = marker.getPartners();
            if (itemsString != null && itemsString.length() > 0) {
                items = Arrays.asList(itemsString.split(","));
            }
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    String category = jsonObject.getString("category");
                    if (category.equalsIgnoreCase("partners")) {
                        View view = getLayoutInflater().inflate(R.layout.add_site_list_item, container, false);
                        TextView text = view.findViewById(R.id.optionText);
                        text.setText(jsonObject.getString("title"));
                        CheckBox checkBox = view.findViewById(R.id.optionCheckBox);

                        String keyID = jsonObject.getString("keyID");
                        if (items != null && items.contains(keyID) == true)
                            checkBox.setChecked(true);

                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                signalChanged("partners");
                            }
                        });
                        container.addView(view);
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Adds a three-way row per unit from the units resource list. When unitSettings parses as a
     * JSON object, a missing or null key selects unknown, 1 selects allowed and 0 not allowed;
     * other values leave the row unselected. Without settings every row starts unselected. The
     * listener is attached after the initial check, so prefilled rows are not counted as changes.
     */
    void fillUnitContainer(FlexboxLayout container, String unitSettings) {
        JSONArray jsonArray = PlacesAPI.getResourceList("units");

        JSONObject jsonObject = null;
        if (unitSettings != null && unitSettings.length() > 0) {
            try {
                jsonObject = new JSONObject(unitSettings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObjectItem = jsonArray.getJSONObject(i);
                if (jsonObjectItem != null) {
                    View view = getLayoutInflater().inflate(R.layout.add_site_unit_item, container, false);
                    TextView text = view.findViewById(R.id.unitText);
                    text.setText(jsonObjectItem.getString("title"));
                    SegmentedGroup radioGroup = view.findViewById(R.id.radioGroup);
                    String unitKey = jsonObjectItem.getString("unitKey");
                    if (jsonObject != null) {
                        if (jsonObject.isNull(unitKey))
                            radioGroup.check(R.id.unknownOption);
                        else {
                            String itemInfo = jsonObject.getString(unitKey);
                            if (itemInfo.equals("1"))
                                radioGroup.check(R.id.allowedOption);
                            else if (itemInfo.equals("0"))
                                radioGroup.check(R.id.notAllowedOption);
                        }
                    }
                    if (radioGroup != null) {
                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                signalChanged("units");
                            }
                        });
                    }
                    container.addView(view);
                }
            } catch (JSONException e) {
                Log.e("fillUnitContainer", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Shows the up arrow while the section reports expanded and the down arrow otherwise; it is
     * called right after each toggle.
     */
    void setArrow(ExpandableLayout expander, ImageView view) {
        if (expander.isExpanded()) {
            view.setImageResource(R.drawable.arrow_up);
        }
        else {
            view.setImageResource(R.drawable.arrow_down);
        }

    }

    /**
     * Installs the toolbar as the action bar with an up arrow. Tapping the arrow finishes the
     * activity without submitting anything.
     */
    private void setupActionBar() {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            // The back button just finishes the activity
            myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    //
    //  MAP RELATED FUNCTIONS
    //
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
        mapboxMap.getUiSettings().setTiltGesturesEnabled(false);
        mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupMap();
                    }
                }, 500);
            }
         });
    }

    /**
     * Loads marker data off the main thread while a progress overlay is shown. It joins all marker
     * type IDs as quoted, comma-separated text, so types A and B give 'A','B'. It saves the raw
     * type list under quickFilter and asks MarkerDatabase for markers of those types. Back on the
     * main thread it hides the overlay and adds the clustered source; any exception only hides the
     * overlay.
     */
    public void setupMap() {
        final KProgressHUD hud = KProgressHUD.create(AddSiteActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Configuring Markers")
                .setDetailsLabel("Please Wait")
                .setMaxProgress(100)
                .show();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // Build a quoted, comma separated list of all marker type IDs
                    String typeFilters = "";

                    JSONArray jsonTypeData = PlacesAPI.getResourceFile(null, "tblMarkerType");
                    if (jsonTypeData != null) {

                        for (int i = 0; i < jsonTypeData.length(); i++) {
                            try {
                                JSONObject jsonObject = (JSONObject) jsonTypeData.get(i);
                                if (jsonObject != null) {
                                    String typeID = jsonObject.getString("ID");
                                    if (typeFilters.length() > 0)
                                        typeFilters += (",'" + typeID + "'");
                                    else
                                        typeFilters += ("'" + typeID + "'");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Utilities.savePrefs("quickFilter", jsonTypeData.toString());
                    }
                    // If the type file is missing, typeFilters stays empty and is passed to the
                    // query as it is.
                    JSONObject jsonObject = MarkerDatabase.getMapMarkersMatchingTypes(AddSiteActivity.this, typeFilters, false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stuff that updates the UI
                            hud.dismiss();
                            // Map style changes must happen on the main thread, so the source and
                            // layers are added inside runOnUiThread after the background query.
                            if (jsonObject != null)
                                addClusteredGeoJsonSource(jsonObject, jsonTypeData);
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stuff that updates the UI
                            hud.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds the markers as a clustered GeoJSON source with three symbol layers. Each marker type
     * gets its icon under its ID and a favourite variant under ID_f. Both come from ImageCache, or
     * are created and cached on first use. It expects a freshly loaded style, since the source and
     * layer IDs are fixed.
     */
    private void addClusteredGeoJsonSource(JSONObject jsonObject, JSONArray jsonTypeData) {

        Style loadedMapStyle = mMapboxMap.getStyle();

        String json = jsonObject.toString();
        // Points cluster up to zoom 8 within a 50-pixel radius; above zoom 8 each marker is drawn
        // on its own.
        GeoJsonOptions options = new GeoJsonOptions().withCluster(true).withClusterMaxZoom(8).withClusterRadius(50);
        GeoJsonSource geoJsonSource = new GeoJsonSource("marker_source", json, options);
        loadedMapStyle.addSource(geoJsonSource);

        ImageCache imageCache = ImageCache.getInstance();

        // Search cache for image before retrieving
        if (jsonTypeData != null) {
            for (int i = 0; i < jsonTypeData.length(); i++) {
                try {
                    JSONObject jsonType = (JSONObject) jsonTypeData.get(i);
                    if (jsonType != null) {
                        String typeID = jsonType.getString("ID");
                        if (typeID != null) {

                            // Add the marker image to map
                            Bitmap icon = imageCache.getImageFromWarehouse(typeID);
                            if (icon == null) {
                                icon = PlacesAPI.getMarkerImage(typeID);
                                imageCache.addImageToWarehouse(typeID, icon);
                            }
                            // Images are added to the style on every call because a style reload
                            // discards them, even when the bitmap came from the cache.
                            mMapboxMap.getStyle().addImage(typeID, icon);

                            // Add a favourite version of the marker to the map
                            String key = typeID + "_f";
                            Bitmap favIcon = imageCache.getImageFromWarehouse(key);
                            if (favIcon == null) {
                                favIcon = Utilities.createFavouriteIcon(this, icon);
                                imageCache.addImageToWarehouse(key, favIcon);
                            }
                            mMapboxMap.getStyle().addImage(key, favIcon);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Add unknown marker
        Bitmap icon = imageCache.getImageFromWarehouse("BLK");
        // BLK is the fallback icon, decoded from the unknown drawable and scaled to 120 by 138
        // pixels before caching.
        if (icon == null) {
            icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.unknown);
            if (icon != null) {
                icon = Bitmap.createScaledBitmap(icon, 120, 138, false);
                imageCache.addImageToWarehouse("BLK", icon);
            }
        }
        mMapboxMap.getStyle().addImage("BLK", icon);

        // m1 to m4 are the cluster icons, chosen below by cluster size.
        icon = imageCache.getImageFromWarehouse("m1");
        if (icon == null) {
            icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.m1);
            imageCache.addImageToWarehouse("m1", icon);
        }
        Bitmap icon2 = imageCache.getImageFromWarehouse("m2");
        if (icon2 == null) {
            icon2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.m2);
            imageCache.addImageToWarehouse("m2", icon2);
        }
        Bitmap icon3 = imageCache.getImageFromWarehouse("m3");
        if (icon3 == null) {
            icon3 = BitmapFactory.decodeResource(this.getResources(), R.drawable.m3);
            imageCache.addImageToWarehouse("m3", icon3);
        }
        Bitmap icon4 = imageCache.getImageFromWarehouse("m4");
        if (icon4 == null) {
            icon4 = BitmapFactory.decodeResource(this.getResources(), R.drawable.m4);
            imageCache.addImageToWarehouse("m4", icon4);
        }

        mMapboxMap.getStyle().addImage("m1", icon);
        mMapboxMap.getStyle().addImage("m2", icon2);
        mMapboxMap.getStyle().addImage("m3", icon3);
        mMapboxMap.getStyle().addImage("m4", icon4);

        // Cluster images layer
        SymbolLayer clusterImages = new SymbolLayer("clustered-images", "marker_source");

        // Use the stops to change layer properties once a threshold is met
        Expression.Stop[] stops = {
                stop(0, "m1"),
                stop(10, "m2"),
                stop(100, "m3"),
                stop(1000, "m4"),
        };

        // step picks the icon of the highest stop not above point_count. Clusters of 1 to 9
        // markers use m1, 10 to 99 use m2, 100 to 999 use m3 and 1000 or more use m4, so a cluster
        // of 250 shows m3. The m4 literal applies only below the first stop.
        Expression countExpression = toNumber(get("point_count"));

        clusterImages.setProperties(
                iconAllowOverlap(true),
                iconImage(step(countExpression, Expression.literal("m4"), stops))
        );

        Expression pointCount = toNumber(get("point_count"));

        // Only features with a point_count of at least 1, which are clusters, get a cluster image.
        clusterImages.setFilter(
                Expression.gte(pointCount, Expression.literal(1))
        );
        loadedMapStyle.addLayer(clusterImages);

        // Writes each cluster's point_count as black text at size 12; it is added after the image
        // layer, so it draws on top.
        SymbolLayer clusterCount = new SymbolLayer("count", "marker_source");
        clusterCount.setProperties(
                textField("{point_count}"),
                textSize(12f),
                textColor(Color.BLACK)
        );

        loadedMapStyle.addLayer(clusterCount);
        // Individual marker layer
        SymbolLayer unclustered2 = new SymbolLayer("marker-layer", "marker_source");

        // Single markers use the icon registered under their type property at 0.225 scale. Overlap
        // is allowed so neighbouring markers are not hidden, and the cluster filter keeps
        // clustered points out of this layer.
        unclustered2.setProperties(
                iconAllowOverlap(true)
        );
        unclustered2.setProperties(
                PropertyFactory.iconSize(0.225f)
        );
        unclustered2.setProperties(
                PropertyFactory.iconImage(Expression.get("type"))
        );
        unclustered2.setFilter(
                eq(Expression.toBool(get("cluster")), false)
        );
        loadedMapStyle.addLayer(unclustered2);
    }
    /**
     * MapView needs the activity lifecycle forwarded; each override here calls super and then the
     * matching MapView method.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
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
    }

    /**
     * Returns a new array sorted ascending by the string under key with case-sensitive compareTo.
     * Entries that are not JSON objects are dropped. Zeta, alpha and Beta sort as Beta, Zeta,
     * alpha.
     */
    public JSONArray sortJsonArray(JSONArray array, final String key) {
        List<JSONObject> jsonList = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            try {
                jsonList.add(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        Collections.sort(jsonList, new Comparator<JSONObject>() {
            @Override
            public int compare(final JSONObject a, final JSONObject b) {
                String strA = "";
                String strB = "";
                try {
                    strA = a.getString(key);
                    strB = b.getString(key);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return strA.compareTo(strB);
            }
        });

        return new JSONArray(jsonList);
    }

    /**
     * Stores the photo's file name, caption and bitmap as one entry at the end of the list and
     * redraws every thumbnail.
     */
    void addToImageList(String file, String caption, Bitmap image) {
        HashMap<String, Object> photoData = new HashMap<String, Object>();
        photoData.put("file", file);
        photoData.put("text", caption);
        photoData.put("image", image);
        imageList.add(photoData);
        updateImageList();
    }
    // We no longer use this, instead use stringifyImageList2
    String stringifyImageList() {
        ArrayList<Object> photoList = new ArrayList<Object>();

        for (int i = 0; i < imageList.size(); i++) {
            String file = (String) imageList.get(i).get("file");
            String text = (String) imageList.get(i).get("text");
            HashMap<String, Object> photo = new HashMap<String, Object>();
            photo.put("file", file);
            photo.put("caption", text);
            photoList.add(photo);
        }
        return photoList.toString();
    }
    /**
     * Serializes the photos as a JSON array of objects with file and caption, leaving bitmaps out.
     * One photo gives [{"file":"a.jpg","caption":"Front"}], and an empty list gives [].
     */
    String stringifyImageList2() {
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < imageList.size(); i++) {
                String file = (String) imageList.get(i).get("file");
                String text = (String) imageList.get(i).get("text");

                JSONObject photoData = new JSONObject();
                photoData.put("file", file);
                photoData.put("caption", text);

                jsonArray.put(photoData);
            }
        } catch (JSONException e) {
        }
        return jsonArray.toString();
    }

    /**
     * Redraws all thumbnails from imageList into the images container.
     */
    void updateImageList() {
        fillImageContainer(imageListContainer, imageList);
    }
    /**
     * Rebuilds the thumbnail row from scratch. Each delete button's view ID is set to its 1-based
     * position, and the click handler turns it back into an index, so ID 2 removes entry 1. IDs
     * outside 1 to the list size are ignored. The temporary upload is deleted by file name, and
     * only on success is the entry removed and the row redrawn, which renumbers the remaining
     * buttons.
     */
    void fillImageContainer(FlexboxLayout container, ArrayList<Map>imageList) {

        container.removeAllViews();

        stringifyImageList2();

        for (int i = 0; i < imageList.size(); i++) {
            Map imageData = imageList.get(i);
            if (imageData != null) {
                View view = getLayoutInflater().inflate(R.layout.add_site_image_item, container, false);

                ImageView imageOption = view.findViewById(R.id.photoOption);
                Bitmap image = (Bitmap)imageData.get("image");
                if (image != null) {
                    imageOption.setImageBitmap(image);
                }

                FrameLayout deleteButton = view.findViewById(R.id.deleteImageButton);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int buttonID = v.getId();
                        if (buttonID < 1 || buttonID > imageList.size()) {
                            return;
                        }
                        String file = (String)imageData.get("file");

                        PlacesAPI.deleteTempPlacePhoto asyncTask = new PlacesAPI.deleteTempPlacePhoto(AddSiteActivity.this, file, new PlacesAPI.httpCompletionHandler() {
                            @Override
                            public void complete(Boolean success, String message) {
                                if (success) {
                                    imageList.remove(buttonID -1);
                                    fillImageContainer(container, imageList);
                                }
                                else {
                                    Utilities.verySimpleDialog(AddSiteActivity.this, "Delete Photo", message);
                                }
                            }
                        });
                        asyncTask.execute();
                    }
                });
                // The ID is set after the listener is attached; the handler reads it from the
                // clicked view at click time, so the order does not matter.
                deleteButton.setId(i + 1);
                container.addView(view);
            }
        }
    }
}
