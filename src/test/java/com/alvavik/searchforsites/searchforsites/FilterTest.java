package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.alvavik.searchforsites.searchforsites.Database.Marker;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;

import java.util.Arrays;
import java.util.Calendar;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// What the map shows after the quick filter (groups, types, open this month, defaults), the advanced search, the
// main menu's latest sites and latest reviews, and the map's search by name.
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    /**
     * All seven seeded sites in id order, the same order markerIds uses.
     */
    static final String ALL = "1001,1002,1003,1004,1005,1006,1007";

    @Test
    public void quickFilterByGroupsAndTypes() throws Exception {
        MainActivity main = AppTest.startLoggedIn();
        assertEquals(ALL, AppTest.markerIds());

        QuickFilterActivity filter = openQuickFilter(main);
        // Turning Motorhome off drops 1001, 1002 and 1005.
        filter.findViewById(R.id.cb1).performClick();                      // Motorhome off
        apply(main, filter);
        assertEquals("1003,1004,1006,1007", mapAfterwards("1003,1004,1006,1007"));

        filter = openQuickFilter(main);
        assertEquals(false, ((CheckBox) filter.findViewById(R.id.cb1)).isChecked());
        // Index 2 depends on the order of the filter list, and the assert below pins it.
        View campsite = ((ViewGroup) filter.findViewById(R.id.filterList)).getChildAt(2);
        assertEquals("Campsite", ((TextView) campsite.findViewById(R.id.textView)).getText().toString());
        campsite.findViewById(R.id.filterItemView).performClick();
        assertTrue(((CheckBox) filter.findViewById(R.id.cb4)).isChecked());  // a type of its own turns "Custom" on
        apply(main, filter);
        assertEquals("1004,1007", mapAfterwards("1004,1007"));
    }

    @Test
    public void quickFilterOpenThisMonthThenDefaults() throws Exception {
        MainActivity main = AppTest.startLoggedIn();
        // sites.json's opening months (id, from, to); Nov to Feb runs over the new year
        int[][] seasons = {{1001, 1, 12}, {1002, 4, 10}, {1003, 3, 11}, {1004, 11, 2}, {1005, 1, 12}, {1006, 4, 9}, {1007, 1, 12}};
        // Calendar.MONTH counts from 0; adding 1 matches sites.json's 1-based months.
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        String open = Arrays.stream(seasons)
                .filter(s -> s[1] <= s[2] ? s[1] <= month && month <= s[2] : month >= s[1] || month <= s[2])
                .map(s -> String.valueOf(s[0])).collect(Collectors.joining(","));

        QuickFilterActivity filter = openQuickFilter(main);
        filter.findViewById(R.id.cb5).performClick();                      // Open this month
        apply(main, filter);
        assertEquals(open, mapAfterwards(open));

        filter = openQuickFilter(main);
        // This menu item offers to reset to the defaults rather than apply.
        shadowOf(filter).clickMenuItem(R.id.action_apply_filter);
        assertEquals("Set Defaults / Do you want to set the default filter options?", AppTest.dialogText());
        AppTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(filter.isFinishing());
        AppTest.returnResult(main, filter);
        assertEquals(ALL, mapAfterwards(ALL));
        assertEquals("{\"motorhomes\":true,\"touring\":true,\"other\":true,\"custom\":false,\"open\":false}", Utilities.getPrefs("quickFilterOptions"));
    }

    // Opened with no saved list of site types (MainActivity saves one first), the group boxes and the defaults still work.
    @Test
    public void quickFilterWithNoSavedSiteTypes() {
        // Built alone, without MainActivity, so no list of site types has been saved.
        QuickFilterActivity filter = Robolectric.buildActivity(QuickFilterActivity.class).setup().get();
        filter.findViewById(R.id.cb2).performClick();                      // Touring off
        shadowOf(filter).clickMenuItem(R.id.action_apply_filter);
        AppTest.clickDialog(AlertDialog.BUTTON_POSITIVE);                  // Set Defaults: Yes
        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // The Touring-off click is thrown away because "Set Defaults" was accepted: every group is
        // on, and Custom and Open are off.
        assertEquals("{\"motorhomes\":true,\"touring\":true,\"other\":true,\"custom\":false,\"open\":false}", Utilities.getPrefs("quickFilterOptions"));
    }

    // "Open this month" rests on Marker.isOpenInMonth (0-based months): a season's first and last months are open,
    // also for a season over the new year, whatever month the test runs in.
    @Test
    public void seasonsKeepTheirFirstAndLastMonthsOpen() {
        // The string takes months from 1, while isOpenInMonth takes them from 0. So "11,2" is
        // November (10) to February (1), with March (2) and October (9) closed.
        Marker marker = new Marker();
        marker.setOpen("11,2");
        assertTrue(marker.isOpenInMonth(10) && marker.isOpenInMonth(0) && marker.isOpenInMonth(1));
        assertFalse(marker.isOpenInMonth(2) || marker.isOpenInMonth(9));
        marker.setOpen("4,9");
        assertTrue(marker.isOpenInMonth(3) && marker.isOpenInMonth(8));
        assertFalse(marker.isOpenInMonth(2) || marker.isOpenInMonth(9));
    }

    @Test
    public void advancedSearchByCountryAndOptions() throws Exception {
        MainActivity main = AppTest.startLoggedIn();
        MainMenuActivity menu = openMenu(main);
        menu.findViewById(R.id.advancedSearchButton).performClick();
        AdvancedSearchActivity search = AppTest.next(menu, AdvancedSearchActivity.class).get();

        search.findViewById(R.id.submitButton).performClick();
        assertEquals("Missing Country / Please select a country and try again!", AppTest.dialogText());
        AppTest.clickDialog(AlertDialog.BUTTON_POSITIVE);

        search.findViewById(R.id.countryCombo).performClick();
        // Country names are sorted A-Z, so item 0 is France. Idling lets the selection post before
        // the text is read.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);   // France, first of the names A-Z
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("France", ((TextView) search.findViewById(R.id.countryText)).getText().toString());
        search.findViewById(R.id.submitButton).performClick();
        assertEquals("1005,1006", mapAfterwards("1005,1006"));
        assertEquals("Search Results", main.getSupportActionBar().getTitle());

        // Child 0 of the facilities is taken as toilets; the expected "1006" relies on that order.
        CheckBox toilets = ((ViewGroup) search.findViewById(R.id.facilitiesContainer)).getChildAt(0).findViewById(R.id.optionCheck);
        toilets.setChecked(true);
        search.findViewById(R.id.submitButton).performClick();
        assertEquals("1006", mapAfterwards("1006"));

        toilets.setChecked(false);
        ((EditText) search.findViewById(R.id.maxCost)).setText("10");
        search.findViewById(R.id.submitButton).performClick();
        assertEquals("1005", mapAfterwards("1005"));

        ((EditText) search.findViewById(R.id.maxCost)).setText(".");            // no number: no cost limit
        search.findViewById(R.id.submitButton).performClick();
        assertEquals("1005,1006", mapAfterwards("1005,1006"));
    }

    @Test
    public void latestSitesAndLatestReviews() throws Exception {
        MainActivity main = AppTest.startLoggedIn();
        MainMenuActivity menu = openMenu(main);

        menu.findViewById(R.id.incCountButton).performClick();
        assertEquals("Show 40 sites", ((TextView) menu.findViewById(R.id.latestSiteCount)).getText().toString());
        menu.findViewById(R.id.latestSites).performClick();
        // Robolectric only records the started intent, so the test hands it to onNewIntent itself.
        main.onNewIntent(shadowOf(menu).getNextStartedActivity());   // CLEAR_TOP | SINGLE_TOP: back to the map
        // contentEquals compares with whatever CharSequence the action bar returns.
        AppTest.settle(10, () -> "Latest 40 Sites".contentEquals(main.getSupportActionBar().getTitle()));
        assertEquals("Latest 40 Sites", main.getSupportActionBar().getTitle());
        // All seven seeded sites are among the latest 40.
        assertEquals(ALL, mapAfterwards(ALL));

        menu.findViewById(R.id.latestReviews).performClick();
        main.onNewIntent(shadowOf(menu).getNextStartedActivity());
        assertEquals("1001,1002,1003,1005,1006", mapAfterwards("1001,1002,1003,1005,1006"));   // reviews.json's sites
        assertEquals("Latest 40 Reviews", main.getSupportActionBar().getTitle());
    }

    @Test
    public void searchTheMapForSitesAndPlaces() throws Exception {
        MainActivity main = AppTest.startLoggedIn();
        // Sites named or located in the town come first, then places.
        assertEquals("Search / Harbour View Aire, Truro", search(main, "Truro"));       // site 1001 in Truro, then the place
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Harbour View Aire", ((TextView) main.findViewById(R.id.titleText)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.detailsPane).getVisibility());

        assertEquals("Search / Paris", search(main, "Paris"));                          // places.json: 48.85341, 2.3488
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The latitude is a double, so it is compared within 1e-6.
        assertEquals(48.85341, MainActivity.getMapboxMap().getCameraPosition().target.getLatitude(), 1e-6);

        // lite mode: Meadow Farm (1002, Cambridge) is not a lite site
        assertTrue(MarkerDatabase.getMarkerAndReviewsPCID("1002") != null);
        assertEquals("Search / No sites or places match 'Cambridge'.", search(main, "Cambridge"));
    }

    // Types the text into the map's search field and presses the keyboard's search key: "title / items" of the list,
    // or "title / message" of a message.
    static String search(MainActivity main, String text) {
        EditText field = main.findViewById(R.id.searchText);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        // A dialog without a list view is a message, read as "title / message".
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog.getListView() == null)
            return AppTest.dialogText();
        String items = "";
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            items += (i > 0 ? ", " : "") + dialog.getListView().getItemAtPosition(i);
        return shadowOf(dialog).getTitle() + " / " + items;
    }

    static QuickFilterActivity openQuickFilter(MainActivity main) {
        main.findViewById(R.id.filterButton).performClick();
        return AppTest.next(main, QuickFilterActivity.class).get();
    }

    static MainMenuActivity openMenu(MainActivity main) {
        main.findViewById(R.id.menuButton).performClick();
        return AppTest.next(main, MainMenuActivity.class).get();
    }

    // The quick filter's toolbar Up button applies the filter and hands the result back to the map.
    static void apply(MainActivity main, Activity filter) {
        Toolbar toolbar = filter.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        AppTest.returnResult(main, filter);
    }

    // The sites on the map once it has redrawn to the expected ones (or after 10 s).
    static String mapAfterwards(String expected) throws InterruptedException {
        // Returns the ids actually shown even after a timeout, so a failed assert shows the
        // difference.
        AppTest.settle(10, () -> expected.equals(AppTest.markerIds()));
        return AppTest.markerIds();
    }
}
