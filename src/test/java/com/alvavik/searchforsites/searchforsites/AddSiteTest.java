/*
 * Drives AddSiteActivity under Robolectric, reaching it either from the main menu's add button or
 * from a tapped site's details pane. Each test fills the form through the small helpers at the end
 * of the class: search for placing the map, pick for the list dialogs, addPhoto for uploads, and
 * drag for moving the map by touch. Submissions go through the AlertDialogs the screen shows.
 * Results are checked as the JSON the Backend recorded, where each field under "changes" holds an
 * originalValue and a newValue. Some tests also check the dialogs the screen's validation shows,
 * in order, and that a refused submission records nothing.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alvavik.searchforsites.backend.Backend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.alvavik.searchforsites.searchforsites.AppTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Adding a new site from the main menu and editing a site from its details.
@RunWith(RobolectricTestRunner.class)
public class AddSiteTest {

    // Data older than an hour: the menu's Add a Site syncs first; the site is placed by a place search, filled in, given two
    // photos (one deleted again) and a review, and submitted.
    @Test
    public void addSiteAfterSyncWithPhotosAndReview() throws Exception {
        MainActivity main = startLoggedIn();
        // The stamp is in seconds; going back 7200 seconds makes the data two hours old, so the
        // add button asks for a sync first.
        Utilities.saveSyncTimeStanp("sync_data_tblMarkers", System.currentTimeMillis() / 1000 - 7200);
        main.findViewById(R.id.menuButton).performClick();
        MainMenuActivity menu = next(main, MainMenuActivity.class).get();
        menu.findViewById(R.id.addSiteButton).performClick();
        assertEquals("Perform Sync / To ensure you have the latest data before adding a site, a sync is required to update the database.",
                dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // A sync can run for up to 120 seconds; it ends with PlacesAPI's own dialog, whose
        // btn_dialog closes it.
        settle(120, () -> PlacesAPI.dialog != null && PlacesAPI.dialog.isShowing());
        PlacesAPI.dialog.findViewById(R.id.btn_dialog).performClick();
        // The new stamp falls within the last 3600 seconds, so the sync saved a fresh time.
        assertTrue(Utilities.getSyncTimeStamp("sync_data_tblMarkers") > System.currentTimeMillis() / 1000 - 3600);
        // Only after the sync does the menu start AddSiteActivity, so next is called on the menu
        // here.
        AddSiteActivity add = next(menu, AddSiteActivity.class).get();
        settle(2, () -> false);
        assertEquals("Add Site", add.getSupportActionBar().getTitle());

        search(add, "Bath");
        ((EditText) add.findViewById(R.id.siteName)).setText("Abbey Meadow Aire");
        // The two picks give Campsite and United Kingdom, as the following assertion checks.
        pick(add, R.id.siteLocationTypeCombo, 0);
        pick(add, R.id.siteCountryCombo, 1);
        assertEquals("Campsite, United Kingdom", text(add, R.id.siteLocationType) + ", " + text(add, R.id.siteCountry));
        ((ViewGroup) add.findViewById(R.id.partnersContainer)).getChildAt(2).findViewById(R.id.optionCheckBox).performClick();
        ((ViewGroup) add.findViewById(R.id.facilitiesContainer)).getChildAt(1).findViewById(R.id.optionCheckBox).performClick();

        addPhoto(add, "Entrance");
        addPhoto(add, "Pitches");
        ViewGroup images = add.findViewById(R.id.imagesContainer);
        assertEquals(2, images.getChildCount());
        // Taps the view with id 1 in the first image row, which removes the Entrance photo from
        // the form.
        images.getChildAt(0).findViewById(1).performClick();
        settle(10, () -> images.getChildCount() == 1);
        assertEquals(1, images.getChildCount());
        // Exactly one upload under "temp/" remains, so deleting the photo also removed its
        // temporary upload.
        assertEquals(1, Backend.uploads().keySet().stream().filter(k -> k.startsWith("temp/")).count());

        add.findViewById(R.id.addReviewButton).performClick();
        ReviewActivity review = next(add, ReviewActivity.class).get();
        review.findViewById(R.id.thisMonthButton).performClick();
        // All four ratings are set to 4; the view rating is read back as "view" in the submission.
        for (int id : new int[]{R.id.starViewPrice, R.id.starViewLocation, R.id.starViewFacilities, R.id.starViewView})
            ((RatingBar) review.findViewById(id)).setRating(4);
        ((EditText) review.findViewById(R.id.unitLength)).setText("7.5");
        ((EditText) review.findViewById(R.id.reviewText)).setText("Quiet level aire beside the abbey meadows.");
        review.findViewById(R.id.submitReviewButton).performClick();
        assertTrue(review.isFinishing());
        // Hands the finished review back to the add screen so it is attached to the new site.
        returnResult(add, review);

        add.findViewById(R.id.submitButton).performClick();
        assertEquals("Submit New Site / Are you ready to submit your new site? Upload now?", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Waits up to 10 seconds for the upload's result dialog to appear.
        settle(10, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Submit Site / Your site was uploaded successully.", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());

        JsonObject site = Backend.submissions().get(0);
        JsonObject changes = site.getAsJsonObject("changes");
        assertEquals("new Abbey Meadow Aire", site.get("kind").getAsString() + " " + site.get("name").getAsString());
        // The Bath search placed the site at 51.381100,-2.359000, with latitude and longitude at
        // six decimals. Type and country are sent as the codes CS and GB. The partner row at index
        // 2 is sent as id 3 and the facility row at index 1 as id 2.
        assertEquals("51.381100,-2.359000 CS GB 3 2", value(changes, "latlng") + " " + value(changes, "type") + " "
                + value(changes, "country") + " " + value(changes, "partners") + " " + value(changes, "fac"));
        // The images field is itself a JSON string and is parsed again; only Pitches is left after
        // Entrance was deleted.
        JsonObject photo = JsonParser.parseString(changes.get("images").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Pitches", photo.get("caption").getAsString());
        // The review is also nested as a JSON string; the unit length is sent as typed, "7.5".
        JsonObject attached = JsonParser.parseString(changes.get("review").getAsString()).getAsJsonObject();
        assertEquals("Quiet level aire beside the abbey meadows. 4 7.5", attached.get("review").getAsString() + " "
                + attached.get("view").getAsString() + " " + attached.get("unitLength").getAsString());
    }

    // The new-site checks, in their order: zoomed in far enough, a location type, a site name of 3 characters or more.
    @Test
    public void newSiteNeedsZoomTypeAndName() throws Exception {
        MainActivity main = startLoggedIn();
        main.findViewById(R.id.menuButton).performClick();
        MainMenuActivity menu = next(main, MainMenuActivity.class).get();
        menu.findViewById(R.id.addSiteButton).performClick();   // data just synced: no sync asked for
        AddSiteActivity add = next(menu, AddSiteActivity.class).get();
        settle(2, () -> false);

        // The map has not been zoomed in yet, so the location check fails first, before type or
        // name are looked at.
        assertEquals("Place Location / Please zoom the map in until the cursor turns red and the location appears under the cursor.",
                submitNew(add));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        search(add, "Keswick");
        // After the search places the map, the next check to fail is the missing location type.
        assertEquals("Location Type / Please select a location type.", submitNew(add));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        pick(add, R.id.siteLocationTypeCombo, 2);
        pick(add, R.id.siteCountryCombo, 1);
        ((EditText) add.findViewById(R.id.siteName)).setText("Ab");
        // "Ab" has two characters, one short of the minimum of three.
        assertEquals("Site Name / Please enter a valid site name.", submitNew(add));
        // Each failed check stopped the submission, so the Backend recorded nothing.
        assertTrue(Backend.submissions().isEmpty());
    }

    // Edit from the details pane: nothing changed is refused; the position moves only once unlocked; only changed fields
    // are sent, each with its old value.
    @Test
    public void editSiteFromDetails() throws Exception {
        MainActivity main = startLoggedIn();
        tapSite(main, "1003");
        settle(3, () -> main.findViewById(R.id.detailsPane).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.editSiteButton).performClick();
        AddSiteActivity edit = next(main, AddSiteActivity.class).get();
        // The form fills in after the screen opens, so this waits until the map reaches zoom 16
        // and the phone field is filled.
        settle(10, () -> edit.mMapboxMap != null && edit.mMapboxMap.getCameraPosition().zoom == 16
                && text(edit, R.id.siteContactPhone).length() > 0);
        assertEquals("Edit Site: Lakeside Camping Park, Campsite, 017687 50000", edit.getSupportActionBar().getTitle() + ": "
                + text(edit, R.id.siteName) + ", " + text(edit, R.id.siteLocationType) + ", " + text(edit, R.id.siteContactPhone));

        // The positive button of the first dialog is tapped before the screen reports that nothing
        // differs from the loaded values.
        edit.findViewById(R.id.submitButton).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Submit Site / You didn't make any changes", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        View map = edit.findViewById(R.id.mapView);
        drag(map);
        // While the position is locked the drag leaves the longitude at -3.0886 (within 1e-9).
        assertEquals(-3.0886, edit.mMapboxMap.getCameraPosition().target.getLongitude(), 1e-9);   // locked
        edit.findViewById(R.id.unlockButton).performClick();
        // After unlocking, the same drag moves the map, so latlng differs from the stored value in
        // the check below.
        drag(map);
        ((EditText) edit.findViewById(R.id.siteTown)).setText("Portinscale");
        ((EditText) edit.findViewById(R.id.siteContactPhone)).setText("017687 59999");
        edit.findViewById(R.id.submitButton).performClick();
        assertEquals("Submit Changes / Are you happy with the changes you have made? Upload now?", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        settle(10, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Edit Site / Your edit was submitted and awaiting approval.", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        JsonObject site = Backend.submissions().get(0);
        JsonObject changes = site.getAsJsonObject("changes");
        assertEquals("edit 1003", site.get("kind").getAsString() + " " + site.get("markerID").getAsString());
        assertNotEquals("54.460900,-3.088600", value(changes, "latlng"));
        assertEquals("{\"originalValue\":\"Keswick\",\"newValue\":\"Portinscale\"}", changes.get("town").toString());
        assertEquals("{\"originalValue\":\"017687 50000\",\"newValue\":\"017687 59999\"}", changes.get("phone").toString());
        // Gson keeps insertion order, so this shows that only the three changed fields were sent,
        // in this order, with the name and other fields left out.
        assertEquals("[latlng, town, phone]", changes.keySet().toString());
    }

    // A new site before the phone has a GPS fix: "find me" leaves the map be; a search matching several places moves the
    // map to the first; a partner kept in a filter group of its own among the partners is sent with its own id.
    @Test
    public void newSiteWithoutFixFromSearchWithPartner() throws Exception {
        MainActivity main = startLoggedIn();
        // A Britstops partner with keyID 4 in filter group "stopovers" goes first in the key list.
        JSONArray keys = new JSONArray().put(new JSONObject("{\"category\":\"partners\",\"keyID\":\"4\",\"title\":\"Britstops\",\"filterGroup\":\"stopovers\"}"));
        JSONArray stored = PlacesAPI.getResourceFile(null, "tblKey");
        for (int i = 0; i < stored.length(); i++)
            keys.put(stored.get(i));
        // The stored key rows follow it, and the list is written back under the same name before
        // the add screen opens and reads it.
        PlacesAPI.objectToFile(keys.toString(), "tblKey", "data");
        // With no location fix, "find me" has nothing to move to, and the zoom stays at 0.
        MainActivity.currentLocation = null;
        main.findViewById(R.id.menuButton).performClick();
        MainMenuActivity menu = next(main, MainMenuActivity.class).get();
        menu.findViewById(R.id.addSiteButton).performClick();
        AddSiteActivity add = next(menu, AddSiteActivity.class).get();
        settle(2, () -> false);

        add.findViewById(R.id.findMeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, add.mMapboxMap.getCameraPosition().zoom, 0);
        search(add, ", UK");   // York, Keswick and Bath
        // The search matches York, Keswick and Bath; the map goes to the first match, York, at
        // latitude 53.96.
        assertEquals(53.96, add.mMapboxMap.getCameraPosition().target.getLatitude(), 1e-9);
        ((EditText) add.findViewById(R.id.siteName)).setText("Minster Aire");
        pick(add, R.id.siteLocationTypeCombo, 0);
        pick(add, R.id.siteCountryCombo, 1);
        ViewGroup partners = add.findViewById(R.id.partnersContainer);
        // Only the row labelled France Passion is checked.
        for (int i = 0; i < partners.getChildCount(); i++) {
            if (((TextView) partners.getChildAt(i).findViewById(R.id.optionText)).getText().toString().equals("France Passion"))
                partners.getChildAt(i).findViewById(R.id.optionCheckBox).performClick();
        }
        submitNew(add);
        settle(10, () -> !Backend.submissions().isEmpty());
        // The partners value is France Passion's own id, 3, even with the added Britstops entry in
        // the key table.
        assertEquals("3", value(Backend.submissions().get(0).getAsJsonObject("changes"), "partners"));
    }

    // Submit on a new site with no photo or review: "No" to adding one, then "Yes" to upload; returns the dialog shown.
    static String submitNew(AddSiteActivity add) {
        add.findViewById(R.id.submitButton).performClick();
        assertEquals("Add your Photo or Review / Do you want to add your own review or any pictures you have before submitting the location?",
                dialogText());
        // Answers No to adding a photo or review first.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Submit New Site / Are you ready to submit your new site? Upload now?", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Returns whatever dialog is now on screen: a validation message, the upload result, or
        // "none".
        return dialogText();
    }

    // Types a place in the search box and presses the keyboard's search key.
    static void search(AddSiteActivity add, String place) throws InterruptedException {
        EditText search = add.findViewById(R.id.searchText);
        search.setText(place);
        // Calling onEditorAction with IME_ACTION_SEARCH triggers the field's action as the
        // keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(2, () -> false);
        // Zoom 16 after the search shows a place was found, so each caller fails here if the
        // search matched nothing.
        assertEquals(16, add.mMapboxMap.getCameraPosition().zoom, 0);
    }

    // Opens a combo's menu and taps the item (0-based).
    static void pick(Activity activity, int combo, int item) {
        activity.findViewById(combo).performClick();
        // The combo's menu is the latest AlertDialog; clickOnItem taps the row at that 0-based
        // index.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Adds a photo from the photo library with a caption through AddPhotoActivity (a temporary upload).
    static void addPhoto(AddSiteActivity add, String caption) throws Exception {
        add.findViewById(R.id.addImageButton).performClick();
        AddPhotoActivity photo = next(add, AddPhotoActivity.class).get();
        photo.findViewById(R.id.selectPhoto).performClick();
        // The positive button is the Photo Library option.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The file takes the caption as its name, so two photos with different captions never
        // overwrite each other.
        File file = new File(add.getCacheDir(), caption + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent chooser = shadowOf(photo).getNextStartedActivityForResult().intent;
        shadowOf(photo).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ((EditText) photo.findViewById(R.id.photoDescriptionText)).setText(caption);
        photo.findViewById(R.id.submitButton).performClick();
        // Waits up to 10 seconds for the photo screen to finish after its upload.
        settle(10, photo::isFinishing);
        returnResult(add, photo);
    }

    // Drags the map by a finger's move of (80, 60) pixels.
    static void drag(View map) {
        long t = SystemClock.uptimeMillis();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        // All four events share the down time t and are 50 ms apart, starting from the centre of
        // the map view.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 40, y + 30, 0));
        // The finger ends (80, 60) pixels from where it went down, after an intermediate step of
        // (40, 30).
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + 80, y + 60, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + 80, y + 60, 0));
        // Runs the posted work so the map has moved before the caller reads its camera.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String value(JsonObject changes, String field) {
        // Reads the newValue of one field's {originalValue, newValue} object; a field missing from
        // changes fails with a NullPointerException.
        return changes.getAsJsonObject(field).get("newValue").getAsString();
    }
}
