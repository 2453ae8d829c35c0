/*
 * Robolectric tests of the demo user's lists. Each test works the Add to List or My Lists screens
 * and then checks the same data in three places. serverList reads the backend's stored lists,
 * PlacesAPI gives the app's own list names and members, and typeOnMap reads each site's icon type
 * in the map's marker source, where an _f suffix marks list membership. Results go back to the map
 * through AppTest.returnResult or onNewIntent. Waits on settle cover the asynchronous server round
 * trips.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvavik.searchforsites.backend.Backend;
import com.google.gson.JsonElement;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

// The user's lists: adding a site to a list from its details pane and removing it (AddToListActivity), and going to,
// renaming, clearing and deleting lists, My Photos and My Reviews (MyListsActivity), as the map then shows them.
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Test
    public void addSiteToNewAndExistingListThenRemoveIt() throws Exception {
        MainActivity main = AppTest.startLoggedIn();
        // Site 1004 starts in no list. The seeded lists are Favourites, holding 1001 and 1003, and
        // France 2024, holding 1006.
        AddToListActivity add = openAddToList(main, "1004");
        assertEquals("'Orchard Small Site' is not in any of your lists.", text(add, R.id.noLists));

        ((EditText) add.findViewById(R.id.newListName)).setText("Wales 2025");
        // Creating the list selects it, so the first add puts 1004 into Wales 2025. The second add
        // goes to Favourites, picked from the menu.
        add.findViewById(R.id.createNewListButton).performClick();
        add.findViewById(R.id.addToListButton).performClick();
        add.findViewById(R.id.selectListMenu).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);   // "Favourites", first of the names A-Z
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.addToListButton).performClick();
        // Both additions reach the server asynchronously, so the test waits until both lists hold
        // 1004 before it compares their full contents.
        AppTest.settle(10, () -> serverList("Favourites").contains("1004") && serverList("Wales 2025").contains("1004"));
        assertEquals("[\"1001\",\"1003\",\"1004\"]", serverList("Favourites"));
        assertEquals("[\"1004\"]", serverList("Wales 2025"));
        assertEquals("'Orchard Small Site' is in the following lists:", text(add, R.id.listHeader));
        ViewGroup rows = add.findViewById(R.id.list_container);
        assertEquals(2, rows.getChildCount());

        // Handing the result back to the map redraws site 1004 with the list suffix, turning CL
        // into CL_f. The pane's count then shows its two lists.
        AppTest.returnResult(main, add);
        AppTest.settle(10, () -> "CL_f".equals(typeOnMap("1004")));
        assertEquals("CL_f", typeOnMap("1004"));
        assertEquals("2", text(main, R.id.listCount));

        // Row 0 is Favourites, so removing 1004 from it leaves the server and PlacesAPI with 1001
        // and 1003, and one row on the screen.
        rows.getChildAt(0).findViewById(R.id.removeFromListButton).performClick();
        assertEquals("Remove Marker / Are you sure you want to remove 'Orchard Small Site' from list 'Favourites'?", AppTest.dialogText());
        AppTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
        AppTest.settle(10, () -> !serverList("Favourites").contains("1004"));
        assertEquals("[\"1001\",\"1003\"]", serverList("Favourites"));
        assertEquals("1001,1003", PlacesAPI.getMarkersInList("Favourites"));
        assertEquals(1, rows.getChildCount());
    }

    @Test
    public void listNameOfThreeCharactersIsRefused() throws Exception {
        MainActivity main = AppTest.startLoggedIn();
        AddToListActivity add = openAddToList(main, "1004");

        ((EditText) add.findViewById(R.id.newListName)).setText("Hol");
        add.findViewById(R.id.createNewListButton).performClick();
        assertEquals("Create List / Please enter a valid list name.", AppTest.dialogText());
        AppTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
        add.findViewById(R.id.addToListButton).performClick();
        assertEquals("Add to list / Please select a valid list.", AppTest.dialogText());
        assertEquals("[Favourites, France 2024]", PlacesAPI.getListNames().toString());
        assertEquals(2, Backend.lists("demo").size());
    }

    @Test
    public void goToListShowsItsSitesOnTheMap() throws Exception {
        MainActivity main = AppTest.startLoggedIn();
        MyListsActivity lists = openMyLists(main);
        ViewGroup rows = lists.findViewById(R.id.list_container);
        assertEquals("Favourites", text(rows.getChildAt(0), R.id.listName));
        assertEquals("France 2024", text(rows.getChildAt(1), R.id.listName));

        // Going to Favourites leaves only its two sites on the map and puts the list's name in the
        // title.
        rows.getChildAt(0).findViewById(R.id.gotoList).performClick();
        main.onNewIntent(shadowOf(lists).getNextStartedActivity());   // CLEAR_TOP | SINGLE_TOP: back to the map
        AppTest.settle(10, () -> "1001,1003".equals(AppTest.markerIds()));
        assertEquals("1001,1003", AppTest.markerIds());
        assertEquals("Favourites", main.getSupportActionBar().getTitle());
    }

    @Test
    public void renameThenDeleteList() throws Exception {
        MainActivity main = AppTest.startLoggedIn();
        MyListsActivity lists = openMyLists(main);
        ViewGroup rows = lists.findViewById(R.id.list_container);

        ((EditText) rows.getChildAt(1).findViewById(R.id.changeNameText)).setText("france 2024");   // the same name to the app
        rows.getChildAt(1).findViewById(R.id.changeNameButton).performClick();
        // serverList matches names exactly, so a lower-case entry would show up here. The wait is
        // expected to run its full three seconds, after which the list keeps its stored name and
        // its site.
        AppTest.settle(3, () -> !serverList("france 2024").equals("none"));
        assertEquals("[\"1006\"]", serverList("France 2024"));

        ((EditText) rows.getChildAt(1).findViewById(R.id.changeNameText)).setText("France 2025");
        rows.getChildAt(1).findViewById(R.id.changeNameButton).performClick();
        // A real rename reaches the server, PlacesAPI and the row's label alike.
        AppTest.settle(10, () -> !serverList("France 2025").equals("none"));
        assertEquals("[\"1006\"]", serverList("France 2025"));
        assertEquals("[Favourites, France 2025]", PlacesAPI.getListNames().toString());
        assertEquals("France 2025", text(rows.getChildAt(1), R.id.listName));

        // After the confirmation the server's list count drops from two to one, and the row leaves
        // the screen.
        rows.getChildAt(1).findViewById(R.id.deleteListButton).performClick();
        assertEquals("Delete List / Are you sure you want to delete the list 'France 2025'", AppTest.dialogText());
        AppTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
        AppTest.settle(10, () -> Backend.lists("demo").size() == 1);
        assertEquals("none", serverList("France 2025"));
        assertEquals("[Favourites]", PlacesAPI.getListNames().toString());
        assertEquals(1, rows.getChildCount());
    }

    @Test
    public void clearListThenGoingToItSaysEmpty() throws Exception {
        MainActivity main = AppTest.startLoggedIn();
        // Site 1001 is in Favourites, so its type carries the _f suffix. Clearing the list takes
        // it back to MHA.
        assertEquals("MHA_f", typeOnMap("1001"));
        MyListsActivity lists = openMyLists(main);
        ViewGroup rows = lists.findViewById(R.id.list_container);

        rows.getChildAt(0).findViewById(R.id.clearListButton).performClick();
        assertEquals("Clear List / Are you sure you want to remove sites from list 'Favourites'", AppTest.dialogText());
        AppTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
        AppTest.settle(10, () -> serverList("Favourites").equals("[]") && "MHA".equals(typeOnMap("1001")));
        assertEquals("[]", serverList("Favourites"));
        assertEquals("", PlacesAPI.getMarkersInList("Favourites"));
        assertEquals("MHA", typeOnMap("1001"));

        // Started activities are cleared first, so the null check below sees only what the Goto
        // List click started. An empty list shows a message and starts nothing.
        shadowOf(lists).clearNextStartedActivities();
        rows.getChildAt(0).findViewById(R.id.gotoList).performClick();
        assertEquals("Goto List / The selected list is empty", AppTest.dialogText());
        assertNull(shadowOf(lists).getNextStartedActivity());
    }

    @Test
    public void updateKeepsAListMadeOfflineAndAListTheServerEmptiedTakesSitesAgain() throws Exception {
        MainActivity main = AppTest.startLoggedIn();
        ViewGroup rows = openMyLists(main).findViewById(R.id.list_container);
        // Favourites is emptied on the server first so the test can later check that a
        // server-emptied list takes sites again.
        rows.getChildAt(0).findViewById(R.id.clearListButton).performClick();
        AppTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
        AppTest.settle(10, () -> serverList("Favourites").equals("[]"));

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The active network info is saved, then set to null, so Wales 2025 is created and filled
        // while the app sees no connection. It is restored before the update.
        shadowOf(network).setActiveNetworkInfo(null);
        AddToListActivity add = openAddToList(main, "1004");
        ((EditText) add.findViewById(R.id.newListName)).setText("Wales 2025");
        add.findViewById(R.id.createNewListButton).performClick();
        add.findViewById(R.id.addToListButton).performClick();
        shadowOf(network).setActiveNetworkInfo(online);

        // Running the update from the menu sends the list made offline to the server and keeps it
        // in the app.
        SyncTest.updateNow(SyncTest.openMenu(main));
        AppTest.settle(10, () -> serverList("Wales 2025").contains("1004"));
        assertEquals("[\"1004\"]", serverList("Wales 2025"));
        assertEquals("1004", PlacesAPI.getMarkersInList("Wales 2025"));

        // Favourites, emptied on the server before the update, still takes 1004 afterwards. The
        // app keeps all three list names in A-Z order.
        add.findViewById(R.id.selectListMenu).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);   // "Favourites"
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.addToListButton).performClick();
        assertEquals("[Favourites, France 2024, Wales 2025]", PlacesAPI.getListNames().toString());
        assertEquals("1004", PlacesAPI.getMarkersInList("Favourites"));
    }

    @Test
    public void myPhotosAndMyReviewsShowTheirSites() throws Exception {
        MainActivity main = AppTest.startLoggedIn();
        MyListsActivity lists = openMyLists(main);

        // My Photos puts seeded sites 1001 and 1005 on the map under Filtered Sites. My Reviews
        // then narrows the map to 1006.
        lists.findViewById(R.id.myPhotosButton).performClick();
        AppTest.settle(10, () -> "1001,1005".equals(AppTest.markerIds()));
        assertEquals("1001,1005", AppTest.markerIds());
        assertEquals("Filtered Sites", main.getSupportActionBar().getTitle());

        lists.findViewById(R.id.myReviewsButton).performClick();
        AppTest.settle(10, () -> "1006".equals(AppTest.markerIds()));
        assertEquals("1006", AppTest.markerIds());
    }

    // The site's marker on the map, then its details pane's "add to list" button.
    static AddToListActivity openAddToList(MainActivity main, String pcid) {
        // Taps the marker so the details pane shows the site, presses the pane's add button, and
        // builds the activity that button started.
        AppTest.tapSite(main, pcid);
        main.findViewById(R.id.addToListButton).performClick();
        return AppTest.next(main, AddToListActivity.class).get();
    }

    /**
     * My Lists is reached through the main menu, so two activities are built in turn.
     */
    static MyListsActivity openMyLists(MainActivity main) {
        main.findViewById(R.id.menuButton).performClick();
        MainMenuActivity menu = AppTest.next(main, MainMenuActivity.class).get();
        menu.findViewById(R.id.myListsButton).performClick();
        return AppTest.next(menu, MyListsActivity.class).get();
    }

    // The server's copy of the demo user's list: its sites as JSON, or "none".
    static String serverList(String name) {
        // Names match exactly, case included. The markers array comes back as its JSON text, so an
        // empty list gives "[]" and a missing list gives "none".
        for (JsonElement list : Backend.lists("demo"))
            if (list.getAsJsonObject().get("listName").getAsString().equals(name))
                return list.getAsJsonObject().get("markers").toString();
        return "none";
    }

    // The icon the map gives a site ("<type>_f" when it is in a list), or null when it is not on the map.
    static String typeOnMap(String pcid) {
        // querySourceFeatures with a null filter returns every feature of marker_source. The first
        // feature whose id property matches supplies the type.
        GeoJsonSource source = MainActivity.getMapboxMap().getStyle().getSourceAs("marker_source");
        for (Feature feature : source.querySourceFeatures(null))
            if (pcid.equals(feature.getStringProperty("id")))
                return feature.getStringProperty("type");
        return null;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * This overload searches only inside one row of a list container, so the same ids in other
     * rows are not picked up.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
