/*
 * Drives the main menu's sync actions, its start-up options and Follow Me against the in-process
 * Backend. Most tests log in with startLoggedIn, change the Backend's rows with editSite,
 * removeSite or addRow, trigger a menu action, and check the result dialog read by syncResult, the
 * map's marker count and MarkerDatabase rows. The confirmation dialog must be answered with
 * clickDialog before syncResult waits for the result. SettingsTest also calls openMenu, syncResult
 * and moveTo. moveTo keeps a static count of fixes across calls, and syncResult reads PlacesAPI's
 * static dialog.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alvavik.searchforsites.backend.Backend;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;
import com.alvavik.searchforsites.searchforsites.Database.UserDatabase;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.Style;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.alvavik.searchforsites.searchforsites.AppTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Main menu: Sync Now, Update Now, the start-up options, and Follow-Me on the main screen; the users table's store.
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Clicks the main screen's menu button and returns the menu activity that the click started.
     */
    static MainMenuActivity openMenu(MainActivity main) {
        main.findViewById(R.id.menuButton).performClick();
        return next(main, MainMenuActivity.class).get();
    }

    // The sync dialog's "title / message" once the sync has run; its OK button is then pressed.
    static String syncResult() throws InterruptedException {
        // Waits up to 120 for PlacesAPI's static dialog to exist and be showing; the null check
        // comes first, so isShowing is never called on null.
        settle(120, () -> PlacesAPI.dialog != null && PlacesAPI.dialog.isShowing());
        String text = dialogText();
        // The result dialog has its own OK view, btn_dialog, so it is clicked through findViewById
        // rather than with clickDialog.
        PlacesAPI.dialog.findViewById(R.id.btn_dialog).performClick();
        // The text was read above, before OK closes the dialog; this pause lets the work that
        // follows OK run before returning.
        settle(1, () -> false);
        return text;
    }

    @Test
    public void syncNowReloadsEverything() throws Exception {
        MainActivity main = startLoggedIn();
        MainMenuActivity menu = openMenu(main);
        // These Backend changes are made after login, for the sync to bring down.
        Backend.editSite("1002", "title", "Meadow Farm Renamed");
        Backend.removeSite("1005");

        menu.findViewById(R.id.syncNow).performClick();
        assertEquals("Sync Now / This operation could take a minute or two to complete. Continue?", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // One removed site takes one review with it. The renamed title is stored, as checked
        // below, but Sync Now does not count it as a modification.
        assertEquals("Sync Complete / Synchronization completed successfully\n\n1 new markers removed\n1 new reviews removed\n", syncResult());
        // Seven markers less the removed one leaves six.
        settle(5, () -> markerCount() == 6);
        assertEquals(6, markerCount());
        assertEquals("Meadow Farm Renamed", MarkerDatabase.getMarkerAndReviewsPCID("1002").getTitle());
        // Running the sync stamps the menu's last-sync label.
        assertTrue(((TextView) menu.findViewById(R.id.lastSync)).getText().toString().startsWith("Last Sync: "));
    }

    @Test
    public void syncNowFinishesWhenTheServerHasNoReviews() throws Exception {
        MainActivity main = startLoggedIn();
        MainMenuActivity menu = openMenu(main);
        for (String site : new String[] {"1001", "1002", "1003", "1005", "1006"})   // every site with reviews
            Backend.removeSite(site);

        menu.findViewById(R.id.syncNow).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Five sites are removed, and they held six reviews between them.
        assertEquals("Sync Complete / Synchronization completed successfully\n\n5 new markers removed\n6 new reviews removed\n", syncResult());
        // Seven markers less five leaves two.
        assertEquals(2, markerCount());
    }

    @Test
    public void updateNowFetchesChangesSinceLastSync() throws Exception {
        MainActivity main = startLoggedIn();
        MainMenuActivity menu = openMenu(main);
        Backend.editSite("1003", "title", "Lakeside Renamed");
        Backend.removeSite("1006");

        menu.findViewById(R.id.updateNow).performClick();
        assertEquals("Update Now / Download updates since last sync?", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Unlike Sync Now, Update Now counts the renamed site as one modified marker.
        assertEquals("Sync Complete / Synchronization completed successfully\n\n1 new markers removed\n1 markers modified\n1 new reviews removed\n",
                syncResult());
        settle(5, () -> markerCount() == 6);
        assertEquals(6, markerCount());
        assertEquals("Lakeside Renamed", MarkerDatabase.getMarkerAndReviewsPCID("1003").getTitle());
        // The lookup returns null for the removed site.
        assertNull(MarkerDatabase.getMarkerAndReviewsPCID("1006"));
    }

    // Rows the website added since the last sync: a new site, review and place
    static final String SITE = "{\"ID\":1008,\"title\":\"Quarry Lane Aire\",\"type\":\"MHA\",\"latlng\":{\"lat\":51.21,\"lng\":-2.64},\"town\":\"Wells\",\"countryID\":\"GB\"}";
    /**
     * The review belongs to site 1003 and carries its numbers as strings. The test below strips
     * the ID by replacing the exact text "reviewID":600 with its comma, so that key must stay
     * written this way.
     */
    static final String REVIEW = "{\"reviewID\":600,\"markerID\":\"1003\",\"userID\":\"4\",\"unitTypeID\":\"4\",\"facilities\":\"6\",\"location\":\"7\",\"price\":\"7\",\"view\":\"8\","
            + "\"review\":\"Came back in spring, the lake path was open again.\",\"month\":\"5\",\"year\":\"2024\",\"reviewer\":\"marcus\",\"profileID\":\"2\",\"length\":\"5.4\"}";
    /**
     * Keyed "ID" like the site row, with its coordinates given as strings.
     */
    static final String PLACE = "{\"ID\":8,\"asciiname\":\"Wells\",\"Latitude\":\"51.20\",\"Longitude\":\"-2.64\",\"countryCode\":\"GB\"}";

    /**
     * Clicks Update Now, confirms it and returns the result dialog's text.
     */
    static String updateNow(MainMenuActivity menu) throws InterruptedException {
        menu.findViewById(R.id.updateNow).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        return syncResult();
    }

    // A row without its ID is passed over; the rows beside it are stored
    @Test
    public void updateNowStoresTheRowsBesideOnesWithoutAnID() throws Exception {
        MainMenuActivity menu = openMenu(startLoggedIn());
        // Removing the exact ID text and its comma leaves a site row with no ID, which is added
        // before the full copy; reviews and places follow the same pattern.
        Backend.addRow("markers", SITE.replace("\"ID\":1008,", ""));
        Backend.addRow("markers", SITE);
        Backend.addRow("reviews", REVIEW.replace("\"reviewID\":600,", ""));
        Backend.addRow("reviews", REVIEW);
        Backend.addRow("places", PLACE.replace("\"ID\":8,", ""));
        Backend.addRow("places", PLACE);

        // Each table reports exactly one row added, so the copies without an ID are passed over.
        assertEquals("Sync Complete / Synchronization completed successfully\n\n1 new markers added\n1 new reviews added\n1 new places added\n",
                updateNow(menu));
    }

    // A new row listed twice: the second copy cannot be stored, so the sync reports an error (that table rolled back)
    // and the database stays open to the sync's closing counts and all that follows
    static void updateNowWithARowListedTwice(String table, String row) throws Exception {
        MainMenuActivity menu = openMenu(startLoggedIn());
        // The same row is added twice, so the second insert meets the first.
        Backend.addRow(table, row);
        Backend.addRow(table, row);
        String result = updateNow(menu);
        // Passing the result as the assertion message shows the actual dialog text when the check
        // fails.
        assertTrue(result, result.startsWith("Sync Error / Error adding "));
    }

    @Test
    public void updateNowReportsASiteListedTwice() throws Exception {
        updateNowWithARowListedTwice("markers", SITE);
    }

    @Test
    public void updateNowReportsAReviewListedTwice() throws Exception {
        updateNowWithARowListedTwice("reviews", REVIEW);
    }

    @Test
    public void updateNowReportsAPlaceListedTwice() throws Exception {
        updateNowWithARowListedTwice("places", PLACE);
    }

    // The users table (tblUsers) as the website sends it; no sync step fetches it, so its store is called directly
    @Test
    public void usersStoreReportsAUserListedTwiceAndDeletesByUserID() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String hilda = "{\"userID\":\"3\",\"username\":\"hilda\",\"profileID\":\"3\",\"unitType\":\"cv\",\"avatar\":\"avatar_3.png\",\"unitPic\":\"\"}";
        String marcus = "{\"userID\":\"4\",\"username\":\"marcus\",\"profileID\":\"2\",\"unitType\":\"cp\",\"avatar\":\"\",\"unitPic\":\"\"}";
        // A list naming the same user twice returns false.
        assertFalse(UserDatabase.addUsersIfNotExist(app, new JSONArray("[" + hilda + "," + hilda + "]"), new JSONObject(), null));
        // Two different users return true, even though hilda was also in the list that failed.
        assertTrue(UserDatabase.addUsersIfNotExist(app, new JSONArray("[" + hilda + "," + marcus + "]"), new JSONObject(), null));

        // Deletion reads only the userID key of each object.
        UserDatabase.deleteUsersInList(app, new JSONArray("[{\"userID\":\"3\"}]"));
        assertNull(UserDatabase.getUserWithUserID("3"));
        assertEquals("marcus", UserDatabase.getUserWithUserID("4").getUsername());
    }

    @Test
    public void startUpOptionsTakeEffectOnTheNextLaunch() throws Exception {
        MainActivity main = startLoggedIn();
        // At first launch the camera is centred on the current location, since position-on-startup
        // starts ticked.
        assertEquals(MainActivity.currentLocation.getLatitude(), MainActivity.getMapboxMap().getCameraPosition().target.getLatitude(), 1e-6);
        MainMenuActivity menu = openMenu(main);

        CheckBox position = menu.findViewById(R.id.positionOnStartupMode);
        assertTrue(position.isChecked());
        position.performClick();
        // Each toggle shows a dialog describing its new setting, which is read straight after the
        // click.
        menu.findViewById(R.id.syncOnStartup).performClick();
        assertEquals("Sync On Startup / The program will automatically perform a quick sync with the server each time the program launches.", dialogText());
        menu.findViewById(R.id.keepAliveMode).performClick();
        assertEquals("Keep Alive / The program will keep the display on while on the main screen.", dialogText());
        // The current style is kept so the test can tell when offline mode reloads the map.
        Style online = MainActivity.getMapboxMap().getStyle();
        menu.findViewById(R.id.offlineMode).performClick();
        assertEquals("Offline Mode / The program will no longer attempt to download resources using your internet connection.", dialogText());
        // Waits for a new style with all seven markers back.
        settle(5, () -> MainActivity.getMapboxMap().getStyle() != online && markerCount() == 7);
        assertNotSame(online, MainActivity.getMapboxMap().getStyle());   // the map was reloaded
        assertEquals(7, markerCount());

        // the next launch runs a quick sync, stays where the map starts and keeps the screen on
        Backend.editSite("1004", "title", "Orchard Renamed");
        // Starts the app again with the launcher's action and category, the same way a launch from
        // the home screen does.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(main, MainActivity.class);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The quick sync reports only the one edit made since the last sync.
        assertEquals("Sync Complete / Synchronization completed successfully\n\n1 markers modified\n", syncResult());
        assertEquals("Orchard Renamed", MarkerDatabase.getMarkerAndReviewsPCID("1004").getTitle());
        // The camera's latitude is 0, because the unticked start-up option left it where the map
        // starts.
        assertEquals(0, MainActivity.getMapboxMap().getCameraPosition().target.getLatitude(), 1e-6);
        // Masking the window flags with FLAG_KEEP_SCREEN_ON is non-zero only when keep-alive set
        // that flag.
        assertNotEquals(0, again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The counter is static and never reset, so every fix in a run is stamped later than all
     * earlier ones, across tests too.
     */
    static int fixes = 0;

    /**
     * Feeds one GPS fix through Robolectric's LocationManager shadow, then idles the main looper
     * so the app's listeners have the fix before this returns.
     */
    static void moveTo(double latitude, double longitude, float bearing) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setBearing(bearing);
        // The third fix, for example, is stamped 3 × 60 s = 180 s.
        fix.setElapsedRealtimeNanos(++fixes * 60_000_000_000L);   // a minute apart: the app asks for at most one fix in 5 s
        shadowOf((LocationManager) MainApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void followMeTracksThePositionAndRotatesUnlessDisabled() throws Exception {
        MainActivity main = startLoggedIn();
        Button follow = main.findViewById(R.id.followMeButton);
        // Starting Follow Me relabels the button and shows the position marker.
        follow.performClick();
        assertEquals("Stop Following", follow.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.positionView).getVisibility());   // the position marker at the centre
        moveTo(52.0, -1.0, 90f);
        CameraPosition camera = MainActivity.getMapboxMap().getCameraPosition();
        assertEquals(52.0, camera.target.getLatitude(), 1e-6);
        // With rotation on, the map turns to the fix's bearing of 90.
        assertEquals(90.0, camera.bearing, 1e-6);

        // Turns rotation off; the map still follows the position.
        openMenu(main).findViewById(R.id.rotationDuringFollowMe).performClick();
        assertEquals("Follow Me / The map will not rotate in Follow Me mode.", dialogText());
        moveTo(52.1, -1.1, 180f);
        camera = MainActivity.getMapboxMap().getCameraPosition();
        assertEquals(52.1, camera.target.getLatitude(), 1e-6);
        // The camera's bearing stays at 0 although the fix gives 180.
        assertEquals(0.0, camera.bearing, 1e-6);

        // Stopping Follow Me relabels the button and hides the position marker.
        follow.performClick();
        assertEquals("Follow Me", follow.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.positionView).getVisibility());
        moveTo(53.0, -2.0, 0f);
        // A later fix no longer moves the camera, which stays at 52.1.
        assertEquals(52.1, MainActivity.getMapboxMap().getCameraPosition().target.getLatitude(), 1e-6);
    }
}
