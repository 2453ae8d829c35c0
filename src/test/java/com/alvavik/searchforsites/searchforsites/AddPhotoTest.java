/*
 * Drives AddPhotoActivity under Robolectric as a user would, starting from a logged-in
 * MainActivity whose details pane shows seeded site 1002 and opening the photo screen from its
 * camera button. The first test walks the screen's error dialogs, then writes a JPEG to the cache
 * directory and feeds it back as the library chooser's result. It then checks the uploads the
 * Backend recorded and the image lists MainActivity's details pane shows once the result returns.
 * The second test takes the camera route instead and recreates the screen between the capture
 * request and its result.
 */
package com.alvavik.searchforsites.searchforsites;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.alvavik.searchforsites.backend.Backend;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static com.alvavik.searchforsites.searchforsites.AppTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// Adding a photo with its title to a site (AddPhotoActivity from the details pane).
@RunWith(RobolectricTestRunner.class)
public class AddPhotoTest {

    // A photo from the library, after the mistakes the screen checks for (no photo, a title over 100 characters), for a
    // site that already has a photo: the new one gets a name of its own and shows beside the seeded one.
    @Test
    public void addPhotoWithTitle() throws Exception {
        MainActivity main = startLoggedIn();
        tapSite(main, "1002");   // one photo already: 1002_1.jpg, "The meadow"
        // The condition never holds, so this runs the looper for the full second (10 steps of 100
        // ms), letting the details pane load before the camera button is tapped.
        settle(1, () -> false);
        main.findViewById(R.id.cameraButton).performClick();
        // next fails with an AssertionError unless the last intent MainActivity started targets
        // AddPhotoActivity, so this also checks that the button opened the right screen.
        AddPhotoActivity photo = next(main, AddPhotoActivity.class).get();
        assertEquals("Meadow Farm Stopover", ((TextView) photo.findViewById(R.id.placeTitle)).getText().toString());

        photo.findViewById(R.id.submitButton).performClick();
        // Runs the posted work, so the dialog the click shows is on screen before dialogText reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Missing Photo / Tap on the default image above to select a photo from your photo library.", dialogText());
        // Closes the error dialog, since the following dialogText checks read whichever dialog
        // ShadowDialog reports as latest.
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        photo.findViewById(R.id.selectPhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Select Photo / Select an option.", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);   // Photo Library
        // The library request is wrapped in a chooser, so its GET_CONTENT action sits in the
        // EXTRA_INTENT extra rather than on the started intent itself.
        ShadowActivity.IntentForResult library = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) library.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A real 640x480 JPEG (quality 90) in the activity's cache directory gives the screen
        // decodable bytes behind a file URI.
        File file = new File(photo.getCacheDir(), "IMG_0001.jpg");
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Passing the started intent back lets the shadow match the request code the screen used,
        // so onActivityResult sees the library branch with RESULT_OK.
        shadowOf(photo).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        EditText title = photo.findViewById(R.id.photoDescriptionText);
        // new char[101] holds 101 NUL characters and replace turns each into 'x', giving a title
        // one character over the 100 limit.
        title.setText(new String(new char[101]).replace('\0', 'x'));
        photo.findViewById(R.id.submitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid Title / Please specify a title of less that 100 characters.", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        title.setText("The meadow at dusk");
        photo.findViewById(R.id.submitButton).performClick();
        // Stops as soon as the dialog text contains "Success", or after 10 seconds (100 steps of
        // 100 ms).
        settle(10, () -> dialogText().contains("Success"));
        assertEquals("Upload Success / Your photo was uploaded successully. Upload another photo?", dialogText());
        // Site 1002 already has 1002_1.jpg, so the new photo and its thumbnail are both stored as
        // 1002_2.jpg, and nothing else was uploaded.
        assertEquals(Set.of("photos/1002_2.jpg", "thumbs/1002_2.jpg"), Backend.uploads().keySet());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);   // no other photo
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        assertEquals("1002.jpg", MarkerDatabase.getMarkerWithPCID(1002).getThumb());   // the site keeps its thumbnail

        // Delivers the RESULT_OK to MainActivity; the wait below lasts until the details pane
        // lists both photos.
        returnResult(main, photo);
        DetailsFragment details = main.detailsFragment;
        settle(10, () -> details.imageAdapter.imageURLList.size() == 2);
        // The seeded photo comes first and the new one second, and the title list lines up with
        // the URL list by index.
        assertEquals(List.of("https://www.pitchfinder.example/images/photos/1002_1.jpg", "https://www.pitchfinder.example/images/photos/1002_2.jpg"),
                details.imageAdapter.imageURLList);
        assertEquals(List.of("The meadow", "The meadow at dusk"), details.imageAdapter.imageTitleList);
    }

    // A photo taken with the camera app while Android recreated the screen (the phone turned): it still comes back.
    @Test
    public void cameraPhotoAfterRecreation() throws Exception {
        MainActivity main = startLoggedIn();
        tapSite(main, "1002");
        settle(1, () -> false);
        main.findViewById(R.id.cameraButton).performClick();
        // The controller is kept because recreate replaces the activity instance; controller.get()
        // then returns the new one.
        ActivityController<AddPhotoActivity> controller = next(main, AddPhotoActivity.class);
        // Camera permission is granted before the camera option is chosen.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        // Robolectric's package manager resolves no activities by default; this entry lets a
        // lookup for an ACTION_IMAGE_CAPTURE handler find one.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        controller.get().findViewById(R.id.selectPhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);   // Camera
        Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The test writes the picture to the URI the screen put in EXTRA_OUTPUT, as a camera app
        // would.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // Recreation saves state and builds a new activity, so the pending capture's output URI
        // must be carried across it for the result below to work.
        controller.recreate();
        AddPhotoActivity photo = controller.get();
        // A camera that writes to EXTRA_OUTPUT returns no data intent, so the screen has to find
        // the picture through the URI it kept.
        shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, null);
        ((EditText) photo.findViewById(R.id.photoDescriptionText)).setText("Morning at the farm");
        photo.findViewById(R.id.submitButton).performClick();
        settle(10, () -> dialogText().contains("Success"));
        assertEquals("Upload Success / Your photo was uploaded successully. Upload another photo?", dialogText());
    }
}
