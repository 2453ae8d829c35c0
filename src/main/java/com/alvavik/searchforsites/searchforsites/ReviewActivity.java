/*
 * Runs the screen where a user writes or edits a review of a site: four star ratings, a visit
 * month and year, a unit type and a unit length, plus free text. The intent extras pick one of
 * three modes. With addingSite, the validated fields go back to the caller in a HashMap. With
 * reviewID, an existing stored review is loaded and sent as an edit. Otherwise a new review is
 * made for the marker. onCreate wires the pickers and restores any passed data, then setup() fills
 * from the stored review or the user's saved unit preferences. submit() validates, then returns
 * the data, queues it offline, or sends it through PlacesAPI.submitReview and updates
 * ReviewDatabase on success.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.alvavik.searchforsites.searchforsites.Database.Marker;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;
import com.alvavik.searchforsites.searchforsites.Database.Review;
import com.alvavik.searchforsites.searchforsites.Database.ReviewDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The picker labels are display only. submit reads the selected* fields and the rating and text
 * views, never the label text.
 */
public class ReviewActivity extends AppCompatActivity {
    EditText reviewText;
    LinearLayout submitButton;
    LinearLayout monthCombo;
    LinearLayout yearCombo;
    LinearLayout unitCombo;
    TextView monthText;
    TextView yearText;
    TextView unitText;
    TextView titleText;
    EditText unitLength;
    /**
     * A value of -1 means nothing has been chosen, and submit stops while any of these three is
     * still -1. selectedMonth is 0-based (January is 0), but the month that is stored and sent is
     * 1-based.
     */
    int selectedMonth = -1;
    int selectedYear = -1;
    int selectedUnitType = -1;
    SimpleRatingBar starViewPrice;
    SimpleRatingBar starViewLocation;
    SimpleRatingBar starViewFacilities;
    SimpleRatingBar starViewView;

    Marker marker;
    /**
     * Starts empty for a new review and is replaced by the stored review when editing. submit
     * fills it before it goes to ReviewDatabase.
     */
    Review review = new Review();
    /**
     * Null means a new review. When it is set, onCreate loads that review and submit sends the
     * request as an edit of this ID.
     */
    String reviewID = null;
    /**
     * Parsed from the addingSite extra. Any value above zero makes submit hand the fields back to
     * the calling screen instead of saving or sending them.
     */
    int addingSite = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The lock comes from a boolean resource, so resource qualifiers decide per configuration
        // whether the screen is held in portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.review_activity);
        setupActionBar();

        titleText = findViewById(R.id.placeTitle);
        reviewText = findViewById(R.id.reviewText);
        reviewText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.reviewText) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Masking drops the pointer-index bits, so only the kind of action is compared
                    // when looking for the lift that releases the parent.
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Let the text field scroll instead of its parent until the finger lifts
                return false;
            }
        });

        submitButton = findViewById(R.id.submitReviewButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        monthText = findViewById(R.id.monthText);
        monthCombo = findViewById(R.id.monthCombo);
        monthCombo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reports a 1-based position. Picking the third entry gives num 3,
                // which stores selectedMonth 2 and shows March.
                final ArrayList<String> months = new ArrayList<String>() {{
                    add("January");add("February");add("March"); add("April");add("May");add("June");
                    add("July");add("August");add("September");add("October");add("November");add("December");
                }};

                Utilities.menuDialog(ReviewActivity.this, "Select Month", "Select a month from the list below.",
                        months, new Utilities.dialogResult() {
                    @Override
                    public void pressed(int num) {
                        // A num of 0 or below counts as no choice, so the earlier selection and
                        // label stay as they were.
                        if (num > 0) {
                            selectedMonth = num-1;
                            monthText.setText(months.get(selectedMonth));
                        }
                    }
                });

            }
        });

        yearText = findViewById(R.id.yearText);
        yearCombo = findViewById(R.id.yearCombo);
        yearCombo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<String> years = new ArrayList<>();

                int currentYear = Utilities.getYear();

                // The list holds the current year and the four before it, newest first. Picking
                // the second entry sets selectedYear to the current year minus one.
                years.add("" + currentYear);
                years.add("" + (currentYear-1));
                years.add("" + (currentYear-2));
                years.add("" + (currentYear-3));
                years.add("" + (currentYear-4));

                Utilities.menuDialog(ReviewActivity.this, "Select Year", "Select a year from the list below.",
                        years, new Utilities.dialogResult() {
                    @Override
                    public void pressed(int num) {
                        if (num > 0) {
                            selectedYear = Integer.parseInt(years.get(num-1));
                            yearText.setText(years.get(num-1));
                        }
                    }
                });
            }
        });

        unitText = findViewById(R.id.unitText);
        unitLength = findViewById(R.id.unitLength);
        unitCombo = findViewById(R.id.unitCombo);
        unitCombo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> units = new ArrayList<>();
                // Descriptions are collected in array order. So the chosen position num-1 is
                // looked up again in the same array to get the matching unitTypeID rather than the
                // text.
                final JSONArray array = PlacesAPI.getResourceFile(null,"tblUnitType");
                if (array != null) {
                    for (int i=0; i<array.length(); i++) {
                        try {
                            JSONObject jsonObject = (JSONObject)array.get(i);
                            if (jsonObject != null) {
                                units.add(jsonObject.getString("unitTypeDescription"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

                // Only the first fourteen descriptions are offered in the dialog.
                Utilities.menuDialog(ReviewActivity.this, "Select Unit Type", "Select a unit type from the list below.",
                        new ArrayList<>(units.subList(0,14)), new Utilities.dialogResult() {
                    @Override
                    public void pressed(int num) {
                        if (num > 0) {
                            try {
                                JSONObject jsonObject = (JSONObject)array.get(num-1);
                                if (jsonObject != null) {
                                    // The numeric ID, not the list position, is kept, because that
                                    // is what submit sends as the unit type.
                                    selectedUnitType = jsonObject.getInt("unitTypeID");
                                    unitText.setText(jsonObject.getString("unitTypeDescription"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

        starViewPrice = findViewById(R.id.starViewPrice);
        starViewLocation = findViewById(R.id.starViewLocation);
        starViewFacilities = findViewById(R.id.starViewFacilities);
        starViewView = findViewById(R.id.starViewView);


        // Restoring runs in a fixed order: handed-back review data first, then the marker, then
        // any stored review. setup() runs last so it sees all three.
        final Intent intent = getIntent();
        if (intent != null) {
            String adding = intent.getStringExtra("addingSite");
            if (adding != null) {
                // This branch runs only when the caller passed addingSite. The title text set
                // below may later be replaced by the marker title in setup().
                addingSite = Integer.parseInt(adding);

                // The keys read here are the same ones submit writes in adding mode, so a review
                // handed back earlier can be reopened with its values.
                HashMap<String,String> reviewData = (HashMap<String, String>) intent.getSerializableExtra("reviewData");
                if (reviewData != null) {
                    String reviewString = reviewData.get("review");
                    reviewText.setText(reviewString);

                    String unitLength = reviewData.get("unitLength");
                    if (unitLength != null && unitLength.length() > 0) {
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale is. A stored 7.5 shows as 7.50, not 7,50.
                        float fLength = Float.parseFloat(unitLength);
                        this.unitLength.setText(String.format(Locale.US, "%.2f", fLength));
                    }
                    String unitT = reviewData.get("unitType");
                    selectedUnitType = Integer.parseInt(unitT);
                    unitText.setText(PlacesAPI.getDescriptionForUnitTypeID(unitT));

                    String price = reviewData.get("price");
                    String location = reviewData.get("location");
                    String facilities = reviewData.get("facilities");
                    String view = reviewData.get("view");
                    starViewPrice.setRating(Integer.parseInt(price));
                    starViewLocation.setRating(Integer.parseInt(location));
                    starViewFacilities.setRating(Integer.parseInt(facilities));
                    starViewView.setRating(Integer.parseInt(view));

                    // visitMonth is stored 1-based, so a stored 3 becomes index 2 and shows March.
                    selectedMonth = Integer.parseInt(reviewData.get("visitMonth")) - 1;
                    monthText.setText(Utilities.getMonthLongString(selectedMonth));
                    String year = reviewData.get("visitYear");
                    selectedYear = Integer.parseInt(year);
                    yearText.setText(year);
                } else {
                    // With no earlier data, the unit length and type start from the user's saved
                    // preferences.
                    autoSetupUnitType();
                }

                Utilities.setTitle(this, "Add Review");
                titleText.setText("Add Site Review");
            }

            String markerID = intent.getStringExtra("markerID");
            if (markerID != null) {
                // The marker is looked up by its PCID. Its title is shown in setup() and its PCID
                // is attached to the review on submit.
                marker = MarkerDatabase.getMarkerWithPCID(Integer.parseInt(markerID));
            }

            String reviewID = intent.getStringExtra("reviewID");
            // Stored in the field so that setup() and submit can tell an edit from a new review.
            this.reviewID = reviewID;
            if (reviewID != null) {
                review = ReviewDatabase.getReviewWithReviewID(Integer.parseInt(reviewID));
                Utilities.setTitle(this, "Edit Review");
            } else {
                Utilities.setTitle(this, "Add Review");
            }
        }

        // This must come after the intent handling, because it reads marker, reviewID and review,
        // which are set above.
        setup();
    }

    /**
     * Fills the unit length and unit type from the user's stored profile values when no review
     * supplies them.
     */
    void autoSetupUnitType() {
        // Only an empty length field is filled, so a length already restored from review data is
        // kept.
        if (unitLength.getText().toString().length() == 0) {
            String lengthText = PlacesAPI.getUserInfo("unitLength");
            if (lengthText != null && lengthText.length() > 0) {
                unitLength.setText(lengthText);
            }
        }

        JSONArray jsonArray = PlacesAPI.getResourceList("userUnit");
        String unitTypePref = PlacesAPI.getUserInfo("unitType");
        if (jsonArray != null && unitTypePref != null && unitTypePref.length() > 0) {
            try {
                // The loop does not break, so if several entries share the preferred unitKey, the
                // last one decides the unit type.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (unitTypePref.equals(jsonObject.getString("unitKey"))) {
                        String keyID = jsonObject.getString("keyID");
                        String unitName = PlacesAPI.getDescriptionForUnitTypeID(keyID);
                        if (unitName != null) {
                            unitText.setText(unitName);
                            selectedUnitType = Integer.parseInt(keyID);
                        } else {
                            // With no description for the ID, the type is reset to -1 so submit
                            // asks the user to pick one.
                            selectedUnitType = -1;
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }
    }

    void setup() {
        if (marker != null) {
            titleText.setText(marker.getTitle());
        }

        // Editing path: every field comes from the stored Review, whose values are strings and are
        // parsed here.
        if (reviewID != null) {
            reviewText.setText(review.getReview());

            starViewPrice.setRating(Integer.parseInt(review.getPrice()));
            starViewLocation.setRating(Integer.parseInt(review.getLocation()));
            starViewFacilities.setRating(Integer.parseInt(review.getFacilities()));
            starViewView.setRating(Integer.parseInt(review.getView()));

            selectedMonth = Integer.parseInt(review.getMonth()) - 1;
            monthText.setText(Utilities.getMonthLongString(selectedMonth));
            selectedYear = Integer.parseInt(review.getYear());
            yearText.setText(review.getYear());

            selectedUnitType = Integer.parseInt(review.getUnitTypeID());
            unitText.setText(PlacesAPI.getDescriptionForUnitTypeID(review.getUnitTypeID()));

            // The length is shown only when it parses above zero, so an empty or zero stored
            // length leaves the field blank.
            float fLength = Utilities.safeFloat(review.getLength());
            if (fLength > 0)
                unitLength.setText(String.format(Locale.US, "%.2f", fLength));
        } else {
            // This also runs in adding mode when no reviewID is passed. A matching saved
            // preference can then replace a unit type restored from reviewData, while a restored
            // length stays because it is only filled when empty.
            autoSetupUnitType();
        }
    }
    /**
     * Sets both visit month and year to today's values in one step.
     */
    public void setThisMonth(View view) {
        // Calendar.MONTH is 0-based, the same convention as selectedMonth, so no adjustment is
        // needed here.
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        monthText.setText(Utilities.getMonthLongString(currentMonth));

        yearText.setText("" + currentYear);
        selectedMonth = currentMonth;
        selectedYear = currentYear;
    }

    /**
     * The checks run in a fixed order (month, year, unit type, the four ratings, length, then
     * text), and only the first failure is shown in a dialog.
     */
    void submit() {
        if (selectedMonth == -1) {
            Utilities.verySimpleDialog(this,"Invalid Month", "Please select a visit month.");
            return;
        }
        if (selectedYear == -1) {
            Utilities.verySimpleDialog(this,"Invalid Year", "Please select a visit year.");
            return;
        }
        if (selectedUnitType == -1) {
            Utilities.verySimpleDialog(this,"Invalid Unit Type", "Please select a unit type.");
            return;
        }

        // A rating of 0 means the user never set that bar, so each of the four must be at least
        // one star.
        if (starViewPrice.getRating() == 0) {
            Utilities.verySimpleDialog(this,"Invalid Review", "Please specify a value for money rating (1-10).");
            return;
        }
        if (starViewLocation.getRating() == 0) {
            Utilities.verySimpleDialog(this,"Invalid Review", "Please specify a location rating (1-10).");
            return;
        }
        if (starViewFacilities.getRating() == 0) {
            Utilities.verySimpleDialog(this,"Invalid Review", "Please specify a facilities rating (1-10).");
            return;
        }
        if (starViewView.getRating() == 0) {
            Utilities.verySimpleDialog(this,"Invalid Review", "Please specify a view rating (1-10).");
            return;
        }

        final String reviewT = reviewText.getText().toString();
        final String unitType = "" + selectedUnitType;
        // Converts back to the 1-based month: selectedMonth 2 is sent as "3".
        final String month = "" + (selectedMonth+1);
        final String year = ""+ selectedYear;
        // Ratings are cast to whole numbers before sending, so a rating of 7.0 becomes "7".
        final String price = "" + (int)starViewPrice.getRating();
        final String location = "" + (int)starViewLocation.getRating();
        final String facilities = "" + (int)starViewFacilities.getRating();
        final String view = "" + (int)starViewView.getRating();
        final String length = unitLength.getText().toString();
        float fLength = Utilities.safeFloat(length);
        // The length must lie between 3 and 15 inclusive. A length of 2.5 is rejected, while 7.5
        // or 15 is accepted.
        if (fLength < 3 || fLength > 15) {
            Utilities.verySimpleDialog(this,"Invalid Unit Type", "Please specify a valid unit type (3-15m).");
            return;
        }

        String userID = PlacesAPI.getUserInfo("id_user");
        String userName = PlacesAPI.getUserInfo("username");
        String profileID = PlacesAPI.getUserInfo("profileID");

        // The Review object is filled before the text length checks. If a check below fails, it
        // still holds these values until the next attempt overwrites them.
        review.setReview(reviewT);
        review.setView(view);
        review.setFacilities(facilities);
        review.setLocation(location);
        review.setPrice(price);
        review.setMonth(month);
        review.setYear(year);
        review.setUnitTypeID(unitType);
        review.setUserID(userID);
        review.setName(userName);
        review.setProfileID(profileID);
        review.setLength(length);
        if (marker != null) {
            review.setMarkerID(marker.getPCID());
        }

        // The accepted review length is 20 to 700 characters inclusive: 19 or 701 is rejected, 20
        // or 700 passes.
        if (reviewT.length() > 700) {
            Utilities.verySimpleDialog(this,"Invalid Review", "The review description must be less than 700 characters.");
            return;
        }
        if (reviewT.length() < 20) {
            Utilities.verySimpleDialog(this,"Invalid Review", "The review description must be more than 20 characters.");
            return;
        }

        // Adding mode does no saving or network work. The caller receives the values as strings
        // under the same keys onCreate reads.
        if (addingSite > 0) {
            final Intent intent = new Intent();
            HashMap<String,String> reviewData = new HashMap<>();
            reviewData.put("review",reviewT);
            reviewData.put("unitType",unitType);
            reviewData.put("visitMonth",month);
            reviewData.put("visitYear",year);
            reviewData.put("price",price);
            reviewData.put("location",location);
            reviewData.put("facilities",facilities);
            reviewData.put("view",view);
            reviewData.put("unitLength",length);
            // HashMap is Serializable, so it can travel as one intent extra.
            intent.putExtra("reviewData", reviewData);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // Offline path: the review is queued through PlacesAPI.saveOfflineReview, along with
            // reviewID when editing.
            if (!Utilities.hasNetworkConnection(this)) {
                Utilities.simpleDialog(this, "Submit Review", "You are currently offline. The review will be submitted once you have an internet connection.",
                        "OK", "Cancel", new Utilities.dialogResult() {
                    @Override
                    public void pressed(int button) {
                        // Button 1 is taken as the OK choice. The screen closes only when the
                        // offline save reports success; otherwise it stays open with the entered
                        // values.
                        if (button == 1) {
                            if (PlacesAPI.saveOfflineReview(marker.getPCID(),
                                    reviewT,unitType,length,month,year,price,location,facilities,view, reviewID)) {
                                finish();
                            }
                        }
                    }
                });
            } else {
                // Online edit: the local copy is updated only after the server reports success.
                if (reviewID != null) {
                    PlacesAPI.submitReview editReview = new PlacesAPI.submitReview(this, marker.getPCID(),
                            reviewT, unitType, month, year, price, location, facilities, view, length, reviewID, new PlacesAPI.httpCompletionHandler() {
                        @Override
                        public void complete(Boolean result, String resultObject) {
                            if (result) {
                                ReviewDatabase.updateReview(ReviewActivity.this, review);

                                Utilities.simpleDialog(ReviewActivity.this, "Edit Success", "Your review was successully edited.",
                                        "OK", "", new Utilities.dialogResult() {
                                    @Override
                                    public void pressed(int button) {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });

                            } else {
                                // On failure the handler's resultObject is shown to the user as
                                // the error message.
                                Utilities.verySimpleDialog(ReviewActivity.this, "Submit Review", resultObject);
                            }
                        }
                    });
                    editReview.execute();
                } else {
                    PlacesAPI.submitReview submitReview = new PlacesAPI.submitReview(this, marker.getPCID(),
                            reviewT, unitType, month, year, price, location, facilities, view, length, null, new PlacesAPI.httpCompletionHandler() {
                        @Override
                        public void complete(Boolean result, String resultObject) {
                            if (result) {
                                // On success for a new review, resultObject is used as the new
                                // review's ID before the review is added to the local database.
                                review.setReviewID(resultObject);

                                ReviewDatabase.addReview(ReviewActivity.this, review);

                                Utilities.simpleDialog(ReviewActivity.this, "Submit Success", "Your review was successully submitted",
                                        "OK", "", new Utilities.dialogResult() {
                                            @Override
                                            public void pressed(int button) {
                                                setResult(RESULT_OK);
                                                finish();
                                            }
                                        });

                            } else {
                                Utilities.verySimpleDialog(ReviewActivity.this, "Submit Review", resultObject);
                            }
                        }
                    });
                    submitReview.execute();
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the incoming configuration so that only the copy is changed.
        Configuration oConfig = new Configuration(newBase.getResources().getConfiguration());

        // A font scale of 1 makes text ignore the system font size setting, which keeps this
        // layout at its designed size.
        oConfig.fontScale = 1;
        // The override is applied before super.attachBaseContext, before this activity's resources
        // are first used.
        applyOverrideConfiguration(oConfig);

        super.attachBaseContext(newBase);
    }

    /**
     * Installs the toolbar as the action bar with an up arrow. Pressing the arrow closes the
     * screen without setting a result, so the caller receives RESULT_CANCELED.
     */
    private void setupActionBar() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
