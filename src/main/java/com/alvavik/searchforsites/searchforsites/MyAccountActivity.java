/*
 * Account settings screen that reads the stored user record through PlacesAPI to fill its panes,
 * and sends edits back through PlacesAPI request objects whose completion handlers update the
 * views. The panes are expandable layouts opened and closed by header taps, and the public methods
 * taking a View handle the submit and upload taps. Picking a unit type, manufacturer or profile
 * type only updates the selection fields; submitProfileChanges reads those fields when it builds
 * the request. An image tap either opens a gallery chooser or starts a camera capture into a
 * temporary file. onActivityResult then decodes, scales and rotates the image, shows it, and opens
 * the upload pane, and the upload methods send whatever bitmap the view then holds.
 */
package com.alvavik.searchforsites.searchforsites;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is kept in fields because listeners, activity results and completion handlers run later
 * than onCreate and read it back from here.
 */
public class MyAccountActivity extends AppCompatActivity {

    LinearLayout manufacturerCombo;
    LinearLayout profileTypeCombo;
    TextView manufacturerComboText;
    TextView profileTypeComboText;
    ExpandableLayout resetPasswordPane;
    LinearLayout unitTypeButton;
    LinearLayout emailButton;
    LinearLayout passwordButton;
    LinearLayout userButton;
    ExpandableLayout userPane;
    ExpandableLayout emailPane;
    ExpandableLayout passwordPane;
    ExpandableLayout unitTypePane;
    ExpandableLayout imageUploadPane;
    ExpandableLayout profilePane;
    FlexboxLayout unitTypeContainer;
    /**
     * One checkbox per inflated unit type, in the same order as the resource list; the click
     * handler uses a box's position here as the index into unit_types.
     */
    ArrayList<CheckBox> unitTypeCheckBoxes = new ArrayList<CheckBox>();
    /**
     * Loaded once in onCreate and indexed by selectedUnitTypeIndex by the checkbox handler,
     * unitTypeSubmitPressed and the profile completion handler.
     */
    JSONArray unit_types;
    /**
     * Holds the unitKey of the chosen unit type: first the stored value, then whatever a checkbox
     * click or unitTypeSubmitPressed sets; submitProfileChanges sends it as given.
     */
    String selectedUnitType = "";
    TextView unitLength;
    TextView unitTypeDescriptionComboText;
    /**
     * submitProfileChanges sends this id unless it is -1; with the initial 0 and no stored value,
     * the string "0" is sent.
     */
    int selectedProfileID = 0;
    int selectedManufacturerID = 0;
    /**
     * The four request codes let onActivityResult tell apart gallery and camera results for the
     * avatar and the unit image.
     */
    private static final int SELECT_AVATAR_PICTURE = 1;
    private static final int SELECT_UNIT_PICTURE = 2;
    private static final int TAKE_AVATAR_PICTURE_RESULT = 3;
    private static final int TAKE_UNIT_PICTURE_RESULT = 4;
    EditText modelName = null;
    ImageView avatarImageView = null;
    ImageView unitImageView = null;
    JSONObject userDetails = PlacesAPI.getUserDetails();
    /**
     * Set by createImageFile just before a camera launch; the camera branches of onActivityResult
     * open this path, and every branch passes it to RotateIfRequired.
     */
    String imageFilePath = null;
    /**
     * Position in unit_types of the checked unit type, or -1 while none is checked; fillContainer
     * and the checkbox handler set it.
     */
    int selectedUnitTypeIndex = -1;
    ImageView unitTypeImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is locked before the content view is set, so the layout is built for the
        // locked orientation.
        super.onCreate(savedInstanceState);

        // lock to portrait where the resources ask for it
        if (this.getResources().getBoolean(R.bool.portrait_only)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Every findViewById below depends on this layout being inflated first.
        setContentView(R.layout.my_account_activity);
        setupActionBar();
        Utilities.setTitle(this, "My Account");

        imageUploadPane = (ExpandableLayout) findViewById(R.id.expandImageUpload);
        profilePane = (ExpandableLayout)findViewById(R.id.profilePane);

        manufacturerCombo = (LinearLayout)findViewById(R.id.manufacturerCombo);
        manufacturerComboText = (TextView)findViewById(R.id.manufacturerText);
        profileTypeCombo = (LinearLayout)findViewById(R.id.profileTypeCombo);
        profileTypeComboText = (TextView)findViewById(R.id.profileTypeText);

        unitLength = (TextView)findViewById(R.id.unitLength);
        // The unit length text is read back later by submitProfileChanges and used to format the
        // unit type header.
        unitLength.setText(PlacesAPI.getUserInfo("unitLength"));
        userPane = (ExpandableLayout)findViewById(R.id.expandUsername);
        userButton = (LinearLayout)findViewById(R.id.userNameButton);
        // Each header button only toggles its own pane, so several panes can be open at once.
        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userPane.toggle();
            }
        });

        emailPane = (ExpandableLayout)findViewById(R.id.expandEmail);
        emailButton = (LinearLayout)findViewById(R.id.emailButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailPane.toggle();
            }
        });

        passwordPane = (ExpandableLayout)findViewById(R.id.expandPassword);
        passwordButton = (LinearLayout)findViewById(R.id.passwordButton);
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordPane.toggle();
            }
        });

        unitTypePane = (ExpandableLayout)findViewById(R.id.expandUnitType);
        unitTypeButton = (LinearLayout)findViewById(R.id.unitTypeButton);
        unitTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unitTypePane.toggle();
            }
        });

        unitTypeContainer = (FlexboxLayout)findViewById(R.id.unitTypeDescriptionContainer);
        // unit_types must be loaded before any checkbox can be clicked, because the click handler
        // reads it rather than the list fillContainer loads.
        unit_types = PlacesAPI.getResourceList("userUnit");

        // selectedUnitType and the header text and image views must be ready before fillContainer,
        // which checks the matching unit type and writes its title and icon into them.
        selectedUnitType = PlacesAPI.getUserInfo("unitType");
        unitTypeDescriptionComboText = (TextView) findViewById(R.id.unitTypeHeaderText);
        unitTypeImageView = (ImageView)findViewById(R.id.unitTypeHeaderImage);
        // The stored unitKey is passed as the value to match, so the matching item starts checked
        // and sets selectedUnitTypeIndex.
        fillContainer(unitTypeContainer, "userUnit", "keyID", selectedUnitType);
        // Both spinner setups write into combo text views found above, so those lookups must come
        // first.
        setupManufacturerSpinner();
        setupProfileTypeSpinner();

        modelName = (EditText) findViewById(R.id.modelNameText);
        // The model name field is optional in the layout; when present it starts with the stored
        // value.
        if (modelName != null) {
            modelName.setText(PlacesAPI.getUserInfo("modelName"));
        }

        avatarImageView = (ImageView)findViewById(R.id.avatarImage);
        if (avatarImageView != null){
            try{
                String avatarName = PlacesAPI.getUserInfo("avatar");
                if (avatarName != null && !avatarName.isEmpty()){
                    // Loads the avatar from the "avatars" image folder; any exception is swallowed
                    // so the default image stays.
                    PlacesAPI.assignProfileImage(avatarName, "avatars", avatarImageView);
                }
            }catch(Exception e){

            }
            avatarImageView.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view){
                    // Button index 1 opens the gallery chooser; any other index takes the camera
                    // path.
                    Utilities.simpleDialog(MyAccountActivity.this, "Select Photo", "Select an option.", "Photo Library", "Camera", new Utilities.dialogResult() {
                        @Override
                        public void pressed(int idx) {
                            if (idx == 1){
                                Intent getIntent = new Intent();
                                getIntent.setType("image/*");
                                getIntent.setAction(Intent.ACTION_GET_CONTENT);

                                Intent chooserIntent = Intent.createChooser(getIntent, "Select Picture");
                                startActivityForResult(chooserIntent, SELECT_AVATAR_PICTURE);
                            }else{
                                // Without the camera permission, only the permission request with
                                // code 11 is made; no capture starts in that branch, so the user
                                // has to tap again.
                                if (ActivityCompat.checkSelfPermission(MyAccountActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    openCameraIntent(TAKE_AVATAR_PICTURE_RESULT);
                                }else{
                                    List<String> permissions = new ArrayList<>();
                                    permissions.add(Manifest.permission.CAMERA);
                                    String[] strings = permissions.toArray(new String[permissions.size()]);
                                    ActivityCompat.requestPermissions(MyAccountActivity.this, strings, 11);
                                }

                            }
                        }
                    });
                }
            });
        }

        // Same flow as the avatar, but images come from the "units" folder and results use the
        // unit request codes.
        unitImageView = (ImageView)findViewById(R.id.unitImage);
        if (unitImageView != null){
            String unitImg = PlacesAPI.getUserInfo("unitPic");
            if (unitImg != null && !unitImg.isEmpty()){
                PlacesAPI.assignProfileImage(unitImg, "units", unitImageView);
            }
            unitImageView.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view){
                    Utilities.simpleDialog(MyAccountActivity.this, "Select Photo", "Select an option.", "Photo Library", "Camera", new Utilities.dialogResult() {
                        @Override
                        public void pressed(int idx) {
                            if (idx == 1){
                                Intent getIntent = new Intent();
                                getIntent.setType("image/*");
                                getIntent.setAction(Intent.ACTION_GET_CONTENT);

                                Intent chooserIntent = Intent.createChooser(getIntent, "Select Picture");
                                startActivityForResult(chooserIntent, SELECT_UNIT_PICTURE);
                            }else{
                                if (ActivityCompat.checkSelfPermission(MyAccountActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    openCameraIntent(TAKE_UNIT_PICTURE_RESULT);
                                }else{
                                    List<String> permissions = new ArrayList<>();
                                    permissions.add(Manifest.permission.CAMERA);
                                    String[] strings = permissions.toArray(new String[permissions.size()]);
                                    ActivityCompat.requestPermissions(MyAccountActivity.this, strings, 11);
                                }

                            }
                        }
                    });
                }
            });
        }

        // set user and password details
        TextView username = (TextView)findViewById(R.id.userNameHeaderText);
        // The header keeps its layout text when the stored name is null or empty.
        if (username != null){
            String name = PlacesAPI.getUserInfo("username");
            if (name != null && !name.isEmpty()){
                username.setText(name);
            }
        }

        TextView email = (TextView)findViewById(R.id.emailHeaderText);
        if (email != null){
            String address = PlacesAPI.getUserInfo("email");
            if (address != null && !address.isEmpty()){
                email.setText(address);
            }
        }

        resetPasswordPane = (ExpandableLayout)findViewById(R.id.resetPasswordPane);
        if (resetPasswordPane != null) {
            TextView forgotPassword = (TextView) findViewById(R.id.forgotPasswordLink);
            Utilities.addUnderlineText(forgotPassword, "Forgot your password? Click here");
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetPasswordPane.toggle();
                }
            });
        }

        TextView softwareVersion = (TextView)findViewById(R.id.softwareVersion);
        if (softwareVersion != null){
            softwareVersion.setText("Software Version 2.99.13 Build 98");
        }

        TextView registered = (TextView)findViewById(R.id.registeredDate);
        if (registered != null){
            String timestamp = PlacesAPI.getUserInfo("appRegDate");
            if (timestamp != null && !timestamp.isEmpty()){
                // appRegDate is stored as a timestamp string and converted for display by
                // timeStampToDate.
                registered.setText("Registered Date: " + Utilities.timeStampToDate(timestamp));
            }
        }

        TextView subscription = (TextView)findViewById(R.id.subscriptionStatus);
        if (subscription != null){

            String subscriber = PlacesAPI.getUserInfo("appSubscriber");
            // The subscriber flag is parsed as an integer; only the value 1 counts as subscribed,
            // and any other value or a missing one takes the else branch.
            if (subscriber != null && !subscriber.isEmpty() && Integer.parseInt(subscriber) == 1){
                String timestamp = PlacesAPI.getUserInfo("appExpDate");
                if (timestamp != null){
                    String expiry = Utilities.timeStampToDate(timestamp);
                    // A negative minute count selects the "Expired on" wording; zero or more
                    // selects "Expires on", with the same formatted date either way.
                    long minutes = Utilities.getMinutesToExpire();
                    if (minutes < 0)
                        subscription.setText("Subscription Status: " + "Expired on " + expiry);
                    else
                        subscription.setText("Subscription Status: " + "Expires on " + expiry);
                }
            }else{
                // For non-subscribers the same minute count picks lite mode when negative,
                // otherwise the remaining trial time from getTrialExpireTime.
                long minutes = Utilities.getMinutesToExpire();
                if (minutes < 0)
                    subscription.setText(String.format("Subscription Status: Not subscribed, lite mode"));
                else
                    subscription.setText(String.format("Subscription Status: %s of free unrestricted access remaining.", Utilities.getTrialExpireTime()));
            }
        }

        TextView privacyPolicy = (TextView)findViewById(R.id.privacyPolicy);
        if (privacyPolicy != null){
            Utilities.addUnderlineText(privacyPolicy, "Tap here to view our Privacy Policy");
            privacyPolicy.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) {
                    // Opens the policy page in whatever app handles ACTION_VIEW for a web link;
                    // the toast appears once startActivity returns.
                    Intent policy = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.campfinder.example/policy.php"));
                    startActivity(policy);
                    Toast.makeText(MyAccountActivity.this, "Privacy Policy", Toast.LENGTH_SHORT).show();
                }
            });
        }

        TextView termsConditions = (TextView)findViewById(R.id.termsConditions);
        if (termsConditions != null){
            Utilities.addUnderlineText(termsConditions, "Tap here to view our Terms & Conditions");
            termsConditions.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) {
                    Intent license = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.campfinder.example/mobile/license.html"));
                    startActivity(license);
                    Toast.makeText(MyAccountActivity.this, "Terms & Conditions", Toast.LENGTH_SHORT).show();
                }
            });
        }

        TextView subscribe = (TextView)findViewById(R.id.subscribeLink);
        if (subscribe != null){
            String subscriber = PlacesAPI.getUserInfo("appSubscriber");
            // Subscribers never see the purchase link; everyone else gets an underlined link that
            // opens the benefits page.
            if (subscriber != null && !subscriber.isEmpty() && Integer.parseInt(subscriber) == 1){
                subscribe.setVisibility(View.GONE);
            }else{
                Utilities.addUnderlineText(subscribe, "Tap here to purchase a subscription now");
                subscribe.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View view){
                        tellMeHowToUpgrade();
                    }
                });
            }
        }
    }

    /**
     * Builds the benefits URL with the session token as a query parameter; with a null token
     * nothing happens.
     */
    private void tellMeHowToUpgrade(){
        String token = PlacesAPI.getUserInfo("token");
        if (token != null){
            // The token is inserted as is by String.format, so the stored value must already be
            // usable in a URL.
            String url = String.format("https://www.campfinder.example/mobile/benefits.php?token=%s", token);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Starts a full-size capture into an app file, using result as the request code that
     * onActivityResult later matches.
     */
    private void openCameraIntent(int result) {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Proceeds only when some app can handle ACTION_IMAGE_CAPTURE; otherwise the tap does
        // nothing.
        if(pictureIntent.resolveActivity(getPackageManager()) != null){
            //Create a file to store the image
            File photoFile = null;
            try {
                // An IOException leaves photoFile null, so no capture is started.
                photoFile = createImageFile();
            } catch (IOException ex) {

            }
            if (photoFile != null) {
                // FileProvider turns the private file into a content URI the camera app may write
                // to; the authority must match a provider declared for this app.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.alvavik.searchforsites.searchforsites.provider",photoFile);
                // With EXTRA_OUTPUT set, the camera writes the image into the file, which is why
                // the result branches read imageFilePath instead of the returned intent.
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(pictureIntent, result);
            }
        }
    }

    /**
     * Creates an empty jpg in the app's external pictures folder and records its path for the
     * camera result.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The name is IMG_ plus a yyyyMMdd_HHmmss stamp plus an underscore; createTempFile then
        // appends a unique number and ".jpg", so two captures in the same second still get
        // separate files.
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // remember the path for the camera result
        imageFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Sets the stored manufacturer ID and wires the manufacturer picker; the menu list comes from
     * the tblManufacturers resource.
     */
    void setupManufacturerSpinner(){

        ArrayList<String> items = new ArrayList<String>();
        String mid = PlacesAPI.getUserInfo("manufacturerID");
        // safeInt converts the stored ID; the field keeps its initial 0 when no ID is stored.
        if (mid != null)
            selectedManufacturerID = Utilities.safeInt(mid);

        String manufacturer = PlacesAPI.getUserInfo("manufacturer");
        // The menu list is only filled when a stored manufacturer name exists; otherwise items
        // stays empty and the picker shows no entries.
        if (manufacturer != null) {
            JSONArray manufacturers = PlacesAPI.getResourceFile(null, "tblManufacturers");
            if (manufacturers != null) {
                for (int i = 0; i < manufacturers.length(); i++) {
                    try {
                        JSONObject json = (JSONObject) manufacturers.get(i);
                        if (json != null) {
                            String val = json.getString("manufacturer");
                            if (val != null) {
                                items.add(val);
                                // Case-insensitive comparison, so a stored "ACME" still selects a
                                // table entry "Acme" for the header text.
                                if (manufacturer.equalsIgnoreCase(val)) {
                                    manufacturerComboText.setText(val);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        manufacturerCombo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                Utilities.menuDialog(MyAccountActivity.this, "Manufacturers", "Select a manufacturer.", items, new Utilities.dialogResult() {
                    @Override
                    public void pressed(int idx) {
                        // Menu indices start at 1, so index 2 maps to table row 1; 0 or less
                        // changes nothing.
                        if (idx > 0){
                            // menu indices are one-based
                            JSONArray manufacturers = PlacesAPI.getResourceFile(null, "tblManufacturers");
                            if (manufacturers != null){
                                try {
                                    JSONObject selectedObj = manufacturers.getJSONObject(idx - 1);
                                    selectedManufacturerID = Integer.parseInt(selectedObj.getString("manufacturerID"));
                                    manufacturerComboText.setText(selectedObj.getString("manufacturer"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Same pattern as the manufacturer picker, but it uses tblProfileType and fills the list
     * whether or not a profile type is stored.
     */
    void setupProfileTypeSpinner(){

        ArrayList<String> items = new ArrayList<String>();
        String profileID = PlacesAPI.getUserInfo("profileID");
        // Left at 0 when no profile ID is stored.
        if (profileID != null)
            selectedProfileID = Utilities.safeInt(profileID);

        String profileType = PlacesAPI.getUserInfo("profileType");
        JSONArray profileTypes = PlacesAPI.getResourceFile(null, "tblProfileType");
        if (profileTypes != null) {
            for (int i = 0; i < profileTypes.length(); i++) {
                try {
                    JSONObject json = (JSONObject) profileTypes.get(i);
                    if (json != null) {
                        String val = json.getString("profileType");
                        if (val != null) {
                            items.add(val);
                        }
                        // equalsIgnoreCase returns false for a null argument, so with no stored
                        // profile type no label is preselected.
                        if (val.equalsIgnoreCase(profileType)) {
                            profileTypeComboText.setText(val);
                        }
                    }
                } catch (JSONException e) { }
            }
        }

        profileTypeCombo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                Utilities.menuDialog(MyAccountActivity.this, "Manufacturers", "Select a manufacturer.", items, new Utilities.dialogResult() {
                    @Override
                    public void pressed(int idx) {
                        // One-based menu index again: row idx - 1 of tblProfileType gives the
                        // profile ID and label.
                        if (idx > 0){
                            // menu indices are one-based
                            JSONArray profiletypes = PlacesAPI.getResourceFile(null, "tblProfileType");
                            if (profiletypes != null){
                                try {
                                    JSONObject selectedObj = profiletypes.getJSONObject(idx - 1);
                                    selectedProfileID = Integer.parseInt(selectedObj.getString("profileID"));
                                    profileTypeComboText.setText(selectedObj.getString("profileType"));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up navigation is handled by the toolbar listener set in setupActionBar, so this case
            // only consumes the event.
            case android.R.id.home:
                return true;
            case R.id.action_edit_images:
                // Toggling both panes together swaps them when exactly one is open; the result
                // branches and upload handlers depend on that pairing.
                imageUploadPane.toggle();
                profilePane.toggle();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Installs the toolbar as the action bar and makes its navigation icon close this activity.
     */
    private void setupActionBar() {
        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            tb.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    public void unitTypeSubmitPressed(View v){
        // Does nothing until a unit type has been checked.
        if (selectedUnitTypeIndex != -1){
            try {
                JSONObject json = unit_types.getJSONObject(selectedUnitTypeIndex);
                if (json != null){
                    // Reloads the unitKey from the selected row and then sends the whole profile,
                    // so manufacturer, profile type, model name and length go out too.
                    selectedUnitType = json.getString("unitKey");
                    LinearLayout submit = (LinearLayout) findViewById(R.id.submitButton);
                    submitProfileChanges(submit);
                }
            } catch (JSONException e) { }
        }
    }

    /**
     * Sends a username change that needs the current password; each validation call returns true
     * when it has prompted, which ends the method.
     */
    public void nameChangeSubmitPressed(View v){
        EditText user = (EditText)findViewById(R.id.changeUserNameText);
        EditText password = (EditText)findViewById(R.id.changeUserPasswordText);
        final String newName = user.getText().toString();
        final String passwd = password.getText().toString();
        if (Validate.validateParameterWithPrompt(this, "Change Username", newName, 2))
            return;
        if (Validate.validateParameterWithPrompt(this, "Change Username", passwd, 3))
            return;

        // The completion handler closes the pane, writes the new name into the header and
        // confirms; on failure the server error is shown as a toast.
        PlacesAPI.changeUsername changeUsername = new PlacesAPI.changeUsername(this, newName, passwd, new PlacesAPI.httpCompletionHandler() {
            @Override
            public void complete(Boolean success, String error) {
                // newName is captured as a final local, so the header shows exactly the text that
                // was sent.
                if (success){
                    userPane.toggle();
                    TextView view = (TextView)findViewById(R.id.userNameHeaderText);
                    if (view != null){
                        view.setText(newName);
                    }
                    Utilities.simpleDialog(MyAccountActivity.this, "Change Username", "Username changed successfully", "OK", null, null);
                }else{
                    Toast.makeText(MainApplication.getAppContext(), error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        changeUsername.execute();
    }

    /**
     * Sends an email change in the same way as the username change, with the address and password
     * validated first.
     */
    public void emailChangeSubmitPressed(View v){
        Toast.makeText(this, "Email Change Submit", Toast.LENGTH_SHORT).show();
        EditText email = (EditText)findViewById(R.id.changeEmailText);
        EditText password = (EditText)findViewById(R.id.changeEmailPasswordText);
        final String address = email.getText().toString();
        final String passwd = password.getText().toString();
        if (Validate.validateParameterWithPrompt(this, "Change Email", address, 1))
            return;
        if (Validate.validateParameterWithPrompt(this, "Change Email", passwd, 3))
            return;

        // On success the email header is updated to the address that was sent and the pane is
        // closed.
        PlacesAPI.changeEmail changeEmail = new PlacesAPI.changeEmail(this, address, passwd, new PlacesAPI.httpCompletionHandler() {
            @Override
            public void complete(Boolean success, String error) {
                if (success){
                    emailPane.toggle();
                    TextView view = (TextView)findViewById(R.id.emailHeaderText);
                    if (view != null){
                        view.setText(address);
                    }
                    Utilities.simpleDialog(MyAccountActivity.this, "Change Email", "Email address changed successfully", "OK", null, null);
                }else{
                    Toast.makeText(MainApplication.getAppContext(), error, Toast.LENGTH_SHORT).show();
                }
                }
        });
        changeEmail.execute();
    }

    /**
     * Sends a password change; all three fields are validated with the same rule and passed to the
     * request as entered.
     */
    public void passwordChangeSubmitPressed(View v){
        Toast.makeText(this, "Password Change Submit", Toast.LENGTH_SHORT).show();
        TextInputEditText original = (TextInputEditText)findViewById(R.id.changePasswordOriginalText);
        TextInputEditText newpassword = (TextInputEditText)findViewById(R.id.changePasswordNewPasswordText);
        TextInputEditText passwordConfirm = (TextInputEditText)findViewById(R.id.changePasswordNewPasswordConfirmText);
        String oldPassword = original.getText().toString();
        String newPassword = newpassword.getText().toString();
        String confirmNew = passwordConfirm.getText().toString();

        if (Validate.validateParameterWithPrompt(this, "Change Password", oldPassword, 3))
            return;
        if (Validate.validateParameterWithPrompt(this, "Change Password", newPassword, 3))
            return;
        if (Validate.validateParameterWithPrompt(this, "Change Password", confirmNew, 3))
            return;

        PlacesAPI.changePassword changePassword = new PlacesAPI.changePassword(this, oldPassword, newPassword, confirmNew, new PlacesAPI.httpCompletionHandler(){
            @Override
            public void complete(Boolean success, String error) {
                // Nothing else on screen shows the password, so success only closes the pane and
                // confirms.
                if (success){
                    passwordPane.toggle();
                    Utilities.simpleDialog(MyAccountActivity.this, "Change Password", "Password changed successfully", "OK", null, null);
                }else{
                    Toast.makeText(MainApplication.getAppContext(), error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        changePassword.execute();
    }

    /**
     * Gathers every profile field from the current selections and views into one changeProfile
     * request.
     */
    public void submitProfileChanges(View v){

        // unitlength
        String unitLengthStr = unitLength.getText().toString();

        // unittype
        String unitType = selectedUnitType;

        // profile id and type
        String profileType = "";
        String profile_id = "";

        // A value of -1 means no choice, and then the ID and label go out as empty strings; any
        // other value, including the initial 0, is sent with the current label.
        if (selectedProfileID != -1) {
            profile_id = "" + selectedProfileID;
            profileType = profileTypeComboText.getText().toString();
        }

        // manufacturer
        String selectedManufacturer = "";
        String manufacturer_id = "";
        if (selectedManufacturerID != -1) {
            manufacturer_id = "" + selectedManufacturerID;
            selectedManufacturer = manufacturerComboText.getText().toString();
        }

        // modelname
        EditText modelname = (EditText) findViewById(R.id.modelNameText);
        // Reads the view again by id rather than using the modelName field.
        String fleetName = modelname.getText().toString();

        PlacesAPI.changeProfile changeProfile = new PlacesAPI.changeProfile(this, manufacturer_id, selectedManufacturer, fleetName, profile_id, profileType,
                unitType, unitLengthStr, new PlacesAPI.httpCompletionHandler() {
            @Override
            public void complete(Boolean success, String error) {
                if (success){
                    // The unit pane is closed only if it is open, because toggle would otherwise
                    // open it.
                    if (unitTypePane.isExpanded()) {
                        unitTypePane.toggle();
                    }

                    // update unit type description
                    if (selectedUnitTypeIndex != -1){
                        try {
                            JSONObject json = unit_types.getJSONObject(selectedUnitTypeIndex);
                            if (json != null){
                                String title = json.getString("title");
                                String unitLengthText = unitLength.getText().toString();
                                if (unitLengthText.length() > 0){
                                    // parseFloat needs a plain decimal in the length field, and
                                    // %.2f formats with the default locale, so some locales show a
                                    // comma.
                                    float unitLength = Float.parseFloat(unitLengthText);
                                    unitTypeDescriptionComboText.setText(String.format("%s (%.2fm)", title, unitLength));
                                }else{
                                    unitTypeDescriptionComboText.setText(title);
                                }
                            }
                        } catch (JSONException e) { }
                    }

                    Utilities.simpleDialog(MyAccountActivity.this, "Change Profile", "Profile changed successfully", "OK", null, null);
                }else{
                    Toast.makeText(MainApplication.getAppContext(), error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        changeProfile.execute();
        // This toast is shown as soon as execute returns, whatever the request later reports.
        Toast.makeText(this, "Submit Profiloe Changes", Toast.LENGTH_SHORT).show();
    }

    public void resetPasswordSubmitPressed(View v){
        Toast.makeText(this, "Reset Password Pressed", Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the crash reporting user and username key, logs out, then brings the main screen to
     * the front.
     */
    public void logOutPressed(View v){

        CustomKeysAndValues crashKeys = new CustomKeysAndValues.Builder()
                .putString("username", null)
                .build();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(null);
        crashlytics.setCustomKeys(crashKeys);

        PlacesAPI.performLogOut();

        // return to the main activity
        Intent i = new Intent(this,MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing MainActivity, this
        // one included, and hands the intent to that instance rather than creating a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored; each request code below is checked separately.
        if (resultCode == Activity.RESULT_OK) {

            // image was selected from the photo library
            if (requestCode == SELECT_AVATAR_PICTURE) {
                // A gallery result carries the picked image's URI in the returned intent; without
                // one nothing happens.
                if (data != null) {
                    Uri uri = data.getData();
                    try {
                        Bitmap bitMap = getBitmapFromUri(uri);
                        if (bitMap != null) {
                            int width = bitMap.getWidth();
                            int height = bitMap.getHeight();
                            // The check is strict: 1200x700 is scaled because 1200 > 800, while an
                            // 800x800 image is kept as is.
                            if (width > 800 || height > 800) {
                                bitMap = Utilities.scaleDown(bitMap, 800, true);
                            }

                            // The rotation step is given the last camera path, because the picked
                            // URI has no file path here.
                            bitMap = Utilities.RotateIfRequired(bitMap, imageFilePath);
                            if (bitMap != null) {
                                try {
                                    avatarImageView.setImageBitmap(bitMap);
                                } catch (Exception e) {

                                }
                            }

                            // Opens the upload pane and closes the profile pane, unless the upload
                            // pane is already open.
                            if (!imageUploadPane.isExpanded()){
                                imageUploadPane.toggle();
                                profilePane.toggle();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // image was selected from the photo library
            if (requestCode == SELECT_UNIT_PICTURE) {
                if (data != null) {
                    Uri uri = data.getData();
                    try {
                        Bitmap bitMap = getBitmapFromUri(uri);
                        if (bitMap != null) {
                            int width = bitMap.getWidth();
                            int height = bitMap.getHeight();
                            if (width > 800 || height > 800) {
                                bitMap = Utilities.scaleDown(bitMap, 800, true);
                            }
                            bitMap = Utilities.RotateIfRequired(bitMap, imageFilePath);

                            unitImageView.setImageBitmap(bitMap);

                            if (!imageUploadPane.isExpanded()){
                                imageUploadPane.toggle();
                                profilePane.toggle();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // unit picture from camera
            if (requestCode == TAKE_UNIT_PICTURE_RESULT){
                // Camera results are read from the file the capture wrote; any failure, including
                // a null path, is caught below and shown as a toast.
                try {
                    File imgFile = new  File(imageFilePath);
                    // A file URI works here because ContentResolver.openFileDescriptor also
                    // accepts the file scheme.
                    Uri uri = Uri.fromFile(imgFile);
                    if (uri != null) {
                        Bitmap bitMap = getBitmapFromUri(uri);
                        int width = bitMap.getWidth();
                        int height = bitMap.getHeight();

                        // Camera photos use a 1024 limit and false as scaleDown's last argument,
                        // unlike the 800 and true used for gallery picks.
                        if (width > 1024 || height > 1024){
                            bitMap = Utilities.scaleDown(bitMap, 1024, false);
                        }

                        bitMap = Utilities.RotateIfRequired(bitMap, imageFilePath);
                        unitImageView.setImageBitmap(bitMap);

                        if (!imageUploadPane.isExpanded()){
                            imageUploadPane.toggle();
                            profilePane.toggle();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            // avatar picture from camera
            if (requestCode == TAKE_AVATAR_PICTURE_RESULT){
                try {
                    File imgFile = new  File(imageFilePath);
                    Uri uri = Uri.fromFile(imgFile);
                    if (uri != null) {
                        Bitmap bitMap = getBitmapFromUri(uri);
                        int width = bitMap.getWidth();
                        int height = bitMap.getHeight();

                        if (width > 1024 || height > 1024){
                            bitMap = Utilities.scaleDown(bitMap, 1024, false);
                        }

                        bitMap = Utilities.RotateIfRequired(bitMap, imageFilePath);
                        avatarImageView.setImageBitmap(bitMap);

                        if (!imageUploadPane.isExpanded()){
                            imageUploadPane.toggle();
                            profilePane.toggle();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Opens the URI read-only, decodes it, then closes the descriptor; decodeFileDescriptor
     * returns null when the data is not a decodable image.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Looks up the file path column for a media URI and returns it from the first row, or null
     * when the query gives no cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } else
            return null;
    }

    /**
     * Uploads whatever bitmap the avatar view currently shows, whether loaded from the server or
     * just picked.
     */
    public void uploadAvatarImage(View v){


        // The cast expects a BitmapDrawable, the kind of drawable setImageBitmap installs.
        BitmapDrawable drawable = (BitmapDrawable) avatarImageView.getDrawable();
        Bitmap bitmap = drawable.getBitmap();
        if (bitmap != null){
            PlacesAPI.submitAvatarImage submitAvatarImage = new PlacesAPI.submitAvatarImage(this, bitmap, new PlacesAPI.httpCompletionHandler() {
                @Override
                public void complete(Boolean success, String error) {
                    if (success){
                        // On success both panes toggle back, closing the upload pane and reopening
                        // the profile pane.
                        imageUploadPane.toggle();
                        profilePane.toggle();
                        Utilities.simpleDialog(MyAccountActivity.this, "Submit Avatar", "Your avatar image was uploaded successfully", "OK", null, null);
                    }else{
                        Toast.makeText(MainApplication.getAppContext(), error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            submitAvatarImage.execute();
        }
    }

    /**
     * Same flow as the avatar upload, using the unit image view and the unit upload request.
     */
    public void uploadUnitImage(View v){
        BitmapDrawable drawable = (BitmapDrawable) unitImageView.getDrawable();
        Bitmap bitmap = drawable.getBitmap();
        if (bitmap != null){
            PlacesAPI.submitUnitImage submitUnitImage = new PlacesAPI.submitUnitImage(this, bitmap, new PlacesAPI.httpCompletionHandler() {
                @Override
                public void complete(Boolean success, String error) {
                    if (success){
                        imageUploadPane.toggle();
                        profilePane.toggle();
                        Utilities.simpleDialog(MyAccountActivity.this, "Submit Unit", "Your unit image was updated successully", "OK", null, null);
                    }else{
                        Toast.makeText(MainApplication.getAppContext(), error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            submitUnitImage.execute();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the system configuration and fixes fontScale at 1, so text on this screen ignores
        // the device font size setting.
        Configuration overrideConfiguration = new Configuration(newBase.getResources().getConfiguration());
        overrideConfiguration.fontScale = 1f;
        applyOverrideConfiguration(overrideConfiguration);
        super.attachBaseContext(newBase);
    }

    /**
     * Inflates one checkbox item per entry of the named resource list into layout, checks the one
     * whose unitKey equals value, and makes the boxes behave as a single choice.
     */
    void fillContainer(FlexboxLayout layout, String rlist, String keyID, String value) {
        JSONArray resourceList = PlacesAPI.getResourceList(rlist);
        if (resourceList != null) {
            for (int i = 0; i < resourceList.length(); i++) {
                try {
                    JSONObject json = resourceList.getJSONObject(i);
                    if (json != null) {
                        LayoutInflater inflater = getLayoutInflater();
                        // The container is passed only for layout params (attachToRoot is false);
                        // the view is added at the end of the loop.
                        View parent = inflater.inflate(R.layout.my_account_unit_type_item, unitTypeContainer, false);
                        TextView textView = (TextView) parent.findViewById(R.id.optionText);
                        textView.setText(json.getString("title"));
                        String kid = json.getString("keyID");
                        String ucid = json.getString("unitKey");

                        // icon for this unit type
                        Bitmap bitmap = PlacesAPI.getIconResource(rlist, kid);
                        ImageView img = parent.findViewById(R.id.optionImage);
                        if (img != null && bitmap != null) {
                            img.setImageBitmap(bitmap);
                        }

                        CheckBox check = parent.findViewById(R.id.optionCheck);
                        // Gives each box a distinct id counting from 1 in list order.
                        check.setId(i + 1);

                        // This is the currently selected unit type, check it
                        if (selectedUnitType != null && selectedUnitType.length() > 0 && ucid.contentEquals(value)) {
                            check.setChecked(true);
                            selectedUnitTypeIndex = i;
                            String title = json.getString("title");
                            String unitLengthStr = unitLength.getText().toString();
                            if (unitLengthStr.length() > 0) {
                                float unitLength = Float.parseFloat(unitLengthStr);
                                unitTypeDescriptionComboText.setText(String.format("%s (%.2fm)", title, unitLength));
                            }
                            else
                                unitTypeDescriptionComboText.setText(title);
                            if (unitTypeImageView != null && bitmap != null) {
                                unitTypeImageView.setImageBitmap(bitmap);
                            }
                        }

                        // Boxes are appended in inflation order, which is the order the click
                        // handler relies on to find a box's position.
                        unitTypeCheckBoxes.add(check);
                        check.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v){
                                // CompoundButton toggles its state before calling the listener, so
                                // re-checking the clicked box here keeps a checked box from being
                                // cleared by a second tap; every other box is unchecked.
                                for(int c = 0; c < unitTypeCheckBoxes.size(); c++){
                                    CheckBox box = unitTypeCheckBoxes.get(c);
                                    if (v == box){
                                        box.setChecked(true);

                                        selectedUnitTypeIndex = c;
                                        try {
                                            // Reads the row from unit_types at the box's position
                                            // and refreshes selectedUnitType, the header text and
                                            // the header icon.
                                            JSONObject json = unit_types.getJSONObject(selectedUnitTypeIndex);
                                            if (json != null){
                                                String title = json.getString("title");
                                                selectedUnitType = json.getString("unitKey");
                                                String unitLengthStr = unitLength.getText().toString();
                                                if (unitLengthStr.length() > 0){
                                                    float unitLength = Float.parseFloat(unitLengthStr);
                                                    unitTypeDescriptionComboText.setText(String.format("%s (%.2fm)", title, unitLength));
                                                }
                                                else
                                                    unitTypeDescriptionComboText.setText(title);
                                                String kid = json.getString("keyID");
                                                Bitmap bitmap = PlacesAPI.getIconResource(rlist, kid);
                                                if (unitTypeImageView != null && bitmap != null) {
                                                    unitTypeImageView.setImageBitmap(bitmap);
                                                }
                                            }
                                        } catch (JSONException e) { }
                                    }else{
                                        box.setChecked(false);
                                    }
                                }
                            }
                        });

                        layout.addView(parent);
                    }
                } catch (JSONException e) {
                }
            }
        }
    }
}
