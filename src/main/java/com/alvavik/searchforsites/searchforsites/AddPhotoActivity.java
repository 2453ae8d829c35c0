/*
 * Lets the user pick a photo from the library or take one with the camera, shows it in the
 * selectPhoto image view, and uploads it with a typed description. A picked or captured image
 * comes back through onActivityResult, which decodes it, scales it down when either side exceeds
 * 2048 pixels and sets bHasSelectedImage; submitting later reads the bitmap back out of the image
 * view. When the markerID extra matches a stored marker, the photo is attached to that place and
 * the user may upload more. Otherwise a temporary upload hands a thumbnail, the server file name
 * and the description back to the caller. imageFilePath links createImageFile to the camera result
 * and survives recreation through onSaveInstanceState.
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
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.alvavik.searchforsites.searchforsites.Database.Marker;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPhotoActivity extends AppCompatActivity {

    /**
     * Request codes that tell onActivityResult which started activity is returning.
     */
    static final int SELECT_PICTURE_RESULT = 1;
    static final int TAKE_PICTURE_RESULT = 2;
    static final int CAMERA_PERMISSION_GRANTED = 3;

    /**
     * Place the photo belongs to. It stays null when there is no markerID extra or no marker
     * matches it, and a null marker switches submit to the temporary upload path.
     */
    Marker marker;
    /**
     * Set only after a decoded bitmap is put into selectPhoto. Both submit paths refuse to upload
     * until it is true, since the image view otherwise holds the default drawable.
     */
    Boolean bHasSelectedImage = false;
    ImageView selectPhoto;
    /**
     * Absolute path of the file handed to the camera. createImageFile writes it, and the
     * TAKE_PICTURE_RESULT branch reads it back.
     */
    String imageFilePath = null;
    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to portrait when the portrait_only boolean resource is true for the
        // current configuration.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if(savedInstanceState != null) {
            // The camera app may have been in front while this screen was recreated
            imageFilePath = savedInstanceState.getString("imageFilePath");
        }

        setContentView(R.layout.add_photo_activity);
        setupActionBar();
        Utilities.setTitle(this, "Add Photo");

        titleView = (TextView)findViewById(R.id.placeTitle);
        Intent it = getIntent();

        if(it != null) {
            String markerID = it.getStringExtra("markerID");
            if(markerID != null) {
                // The extra holds the id as a string, and parseInt throws NumberFormatException if
                // it is not numeric.
                marker = MarkerDatabase.getMarkerWithPCID(Integer.parseInt(markerID));
                if(marker != null){
                    titleView.setText(marker.getTitle());
                }
            }
        }

        selectPhoto = findViewById(R.id.selectPhoto);
        selectPhoto.setOnClickListener(v -> {

            Utilities.dialogResult res = new Utilities.dialogResult() {
                @Override
                public void pressed(int index) {

                    // Index 1 opens a picker for any image type; any other index takes the camera
                    // route.
                    if(index==1) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // The chooser lets the user pick which app supplies the image, and the
                        // result arrives under SELECT_PICTURE_RESULT.
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE_RESULT );
                    }else{

                        if (ActivityCompat.checkSelfPermission(AddPhotoActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                            // CAMERA is enabled, so open CAMERA
                            openCameraIntent();
                        } else {
                            // Request the camera permission.
                            List<String> permissionsRequired = new ArrayList<>();
                            permissionsRequired.add(Manifest.permission.CAMERA);
                            // Only the permission is requested here, so this tap does not open the
                            // camera.
                            ActivityCompat.requestPermissions(AddPhotoActivity.this,  permissionsRequired.toArray(new String[permissionsRequired.size()]), 11);
                        }
                    }
                }
            };

            Utilities.simpleDialog(AddPhotoActivity.this, "Select Photo", "Select an option.", "Photo Library", "Camera", res);

        });

        final LinearLayout submitButton = findViewById(R.id.submitButton);
        // A null marker means there is no stored place to attach to, so the photo goes to
        // temporary storage and its details are returned to the caller.
        submitButton.setOnClickListener(v -> {
                if(marker==null) {
                    performTempSubmit();
                }else{
                    performSubmit();
                }
        });
    }

    /**
     * Starts the camera without an output file. resolveActivity guards against devices with no app
     * that handles the capture intent.
     */
    private void openCameraIntentSimple(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, AddPhotoActivity.TAKE_PICTURE_RESULT);
        }
    }

    /**
     * Gives the camera app a FileProvider content URI for a fresh file, so the full-size photo is
     * written there and later decoded from imageFilePath. If no camera app resolves or the file
     * cannot be created, nothing is started.
     */
    private void openCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match a provider declared for this app, or
                // getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(this.getApplicationContext(), "com.alvavik.searchforsites.searchforsites.provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, TAKE_PICTURE_RESULT);
            }
        }
    }

    /**
     * Creates an empty JPEG and records its path. createTempFile inserts a generated number
     * between the timestamped prefix and the suffix, so two calls in the same second still get
     * distinct names.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        // getExternalFilesDir can return null when shared storage is unavailable, and
        // createTempFile then falls back to the default temporary directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Stored before the camera starts so the result handler knows which file to decode, even
        // if the activity is recreated in between.
        imageFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Uploads the shown bitmap with its description to the marker's place. It needs a selected
     * image and a description of at most 100 characters; on success the user either closes the
     * screen or resets it for another photo.
     */
    void performSubmit(){

        if(!bHasSelectedImage){
            Utilities.verySimpleDialog(this, "Missing Photo", "Tap on the default image above to select a photo from your photo library.");
            return;
        }

        final EditText text = findViewById(R.id.photoDescriptionText);
        if(text!=null){

            final String photoDescription = text.getText().toString();

            // Rejects descriptions of 101 characters or more; exactly 100 passes.
            if(photoDescription.length()>100){
                Utilities.verySimpleDialog(this, "Invalid Title", "Please specify a title of less that 100 characters.");
                return;
            }

            if(photoDescription!=null){
                // The cast holds because setImageBitmap wraps the bitmap in a BitmapDrawable.
                final Bitmap bitmap = ((BitmapDrawable) selectPhoto.getDrawable()).getBitmap();
                PlacesAPI.uploadPlacePhoto uploadPlacePhoto = new PlacesAPI.uploadPlacePhoto(this, bitmap, marker.getPCID(), photoDescription,
                        new PlacesAPI.httpCompletionHandler() {
                            @Override
                            public void complete(Boolean success, String message) {
                                if(success){

                                    Utilities.dialogResult res = new Utilities.dialogResult() {
                                        @Override
                                        public void pressed(int index) {
                                            // Index 0 closes the screen with RESULT_OK. Any other
                                            // index clears the image, the flag and the description
                                            // so another photo can go to the same place.
                                            if(index==0){
                                                setResult(Activity.RESULT_OK);
                                                finish();
                                            }else{
                                                bHasSelectedImage = false;
                                                selectPhoto.setImageResource(R.drawable.defaultimage);
                                                text.setText("");
                                            }
                                        }
                                    };
                                    Utilities.simpleDialog(AddPhotoActivity.this, "Upload Success", "Your photo was uploaded successully. Upload another photo?",  "YES",  "NO", res);
                                }else{
                                    Utilities.verySimpleDialog(AddPhotoActivity.this, "Upload Photo", message);
                                }
                            }
                        });
                // Starts the upload, and the handler above runs when it completes.
                uploadPlacePhoto.execute();
            }
        }
    }

    /**
     * Runs the same checks as performSubmit but uploads without a place id. On success it returns
     * the server's "file" value, a thumbnail and the description to the calling activity and
     * finishes; a JSON error leaves the screen open with no message.
     */
    void performTempSubmit(){

        if(!bHasSelectedImage){
            Utilities.verySimpleDialog(this, "Missing Photo", "Tap on the default image above to select a photo from your photo library.");
            return;
        }

        final EditText text = findViewById(R.id.photoDescriptionText);
        if(text!=null){

            final String photoDescription = text.getText().toString();

            if(photoDescription.length()>100){
                Utilities.verySimpleDialog(this, "Invalid Title", "Please specify a title of less that 100 characters.");
                return;
            }

            if(photoDescription!=null) {
                final Bitmap bitmap = ((BitmapDrawable) selectPhoto.getDrawable()).getBitmap();
                PlacesAPI.uploadTempPlacePhoto uploadPlacePhoto = new PlacesAPI.uploadTempPlacePhoto(AddPhotoActivity.this, bitmap, photoDescription,
                        new PlacesAPI.syncCompletionHandler() {
                            @Override
                            public void complete(Boolean success, String message, JSONObject jsonObject) {
                                if (success) {
                                    try {
                                        String file = jsonObject.getString("file");
                                        // extractThumbnail center-crops to a 320 by 320 square.
                                        // This keeps the result intent small, since a full
                                        // 2048-pixel bitmap in the extras could exceed the Binder
                                        // transaction size limit.
                                        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 320, 320);
                                        Intent intent = new Intent();
                                        intent.putExtra("image", thumbnail);
                                        intent.putExtra("file", file);
                                        intent.putExtra("description", photoDescription);
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    } catch (JSONException e) {

                                    }
                                } else {
                                    Utilities.verySimpleDialog(AddPhotoActivity.this, "Upload Photo", message);
                                }
                            }
                        });
                uploadPlacePhoto.execute();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled results are ignored, leaving any earlier selection shown.
        if (resultCode == RESULT_OK) {

            if(requestCode == SELECT_PICTURE_RESULT) {
                if (data != null) {
                    Uri uri = data.getData();
                    try {
                        Bitmap bitmap = getBitmapFromUri(uri);
                        if (bitmap != null) {
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();

                            // A 4000 by 3000 image passes this check and goes to scaleDown, while
                            // a 2048 by 1536 one is kept as decoded.
                            if (width > 2048 || height > 2048) {
                                bitmap = Utilities.scaleDown(bitmap, 2048f, false);
                            }

                            selectPhoto.setImageBitmap(bitmap);
                            bHasSelectedImage = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            if(requestCode == TAKE_PICTURE_RESULT) {
                try {
                    // The camera wrote into the file made by createImageFile, so the image is read
                    // back by that path rather than from the returned intent.
                    Uri uri = Uri.fromFile(new File(imageFilePath));
                    if(uri!=null)
                    {
                        Bitmap bitmap = getBitmapFromUri(uri);
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();

                        if (width > 2048 || height > 2048) {
                            bitmap = Utilities.scaleDown(bitmap, 2048f, false);
                        }

                        // Rotation is applied after scaling, using the original file at
                        // imageFilePath.
                        bitmap = Utilities.RotateIfRequired(bitmap, imageFilePath);
                        selectPhoto.setImageBitmap(bitmap);
                        bHasSelectedImage = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target path across rotation or process death so onCreate can restore it
        // before the camera result is delivered.
        outState.putString("imageFilePath", imageFilePath);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Forces fontScale to 1 on a copy of the configuration so the system text-size setting
        // does not resize this screen. The override is applied before the base context is
        // attached, while the activity's resources are not yet created.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = (float) 1; // 1 is the normal font size
        applyOverrideConfiguration(configuration);
        super.attachBaseContext(newBase);
    }

    /**
     * Opens the URI read-only through the content resolver, so both content and file URIs work,
     * and decodes the whole image at full resolution. The decoder returns null when the data is
     * not a decodable image.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return bitmap;
    }

    /**
     * Installs the toolbar as the action bar and makes its up arrow finish the activity without
     * setting a result.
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
