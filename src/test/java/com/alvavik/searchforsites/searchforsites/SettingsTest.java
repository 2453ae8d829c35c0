/*
 * Drives the settings screen through Robolectric: each test starts a logged-in main screen with
 * startLoggedIn, opens settings through the main menu, clicks its views and checks the outcome in
 * dialog text, shared preferences, files under the app's root folder, Mapbox offline regions and
 * the map style. A confirmation dialog must be read with dialogText before clickDialog answers it.
 * Work the screen does later is awaited with settle, which is given a time and a condition. The
 * static helpers hold no state of their own; the map and its offline manager are reached through
 * MainActivity's static getters.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.alvavik.searchforsites.searchforsites.AppTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Settings (from the main menu): offline data by country, offline maps, distance units, coordinate format, clustering.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Goes through the main menu as a user would: SyncTest.openMenu clicks the menu button, then
     * the settings button starts the screen, which next picks up from the menu as the activity it
     * launched.
     */
    static SettingsActivity openSettings(MainActivity main) throws InterruptedException {
        MainMenuActivity menu = SyncTest.openMenu(main);
        menu.findViewById(R.id.settingsButton).performClick();
        SettingsActivity settings = next(menu, SettingsActivity.class).get();
        // The condition never turns true, so nothing ends the wait early and the screen's delayed
        // setup has run before it is returned.
        settle(1, () -> false);   // it sets itself up half a second after it opens
        return settings;
    }

    // The tick box of the row showing `name` in a list of countries or maps.
    static CheckBox row(SettingsActivity settings, int container, String name) {
        // Scans the rows in order and returns the box of the first row whose text equals name
        // exactly, case included; the null check passes over rows that have no optionText view.
        ViewGroup list = settings.findViewById(container);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.optionText);
            if (text != null && text.getText().toString().equals(name))
                return list.getChildAt(i).findViewById(R.id.optionCheck);
        }
        // Failing with the missing name puts a wrong label straight into the test report, instead
        // of a null box failing later.
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Names of the files in the thumbs folder under the app's root, sorted in String's natural
     * order so they can be compared with a fixed list. The folder must exist, since File.list
     * gives null otherwise and building the list then fails.
     */
    static List<String> thumbs(Context context) {
        List<String> names = new ArrayList<>(Arrays.asList(new File(Utilities.getRoot(context), "thumbs").list()));
        names.sort(null);
        return names;
    }

    @Test
    public void syncCountriesDownloadsTheirPictures() throws Exception {
        MainActivity main = startLoggedIn();
        SettingsActivity settings = openSettings(main);
        assertEquals(List.of(), thumbs(settings));

        settings.findViewById(R.id.syncCountriesButton).performClick();
        // With no country ticked, the sync stops at a warning instead of asking to continue.
        assertEquals("Warning / No countries selected", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        row(settings, R.id.offlineDataContainer, "United Kingdom").performClick();
        settings.findViewById(R.id.syncCountriesButton).performClick();
        assertEquals("Sync Countries / This operation could take several minutes. Continue?", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Sync Complete / Synchronization completed successfully\n\nNo new data available!", SyncTest.syncResult());
        // The choice is saved as country codes, so one country gives a single code with no comma.
        assertEquals("GB", Utilities.getPrefs("selected_countries"));
        // Pictures for the ticked country arrive even though the sync reported no new data.
        assertEquals(List.of("1001.jpg", "1002.jpg", "1003.jpg", "1007.jpg"), thumbs(settings));
    }

    @Test
    public void deleteDataRemovesThePicturesAndTheChoice() throws Exception {
        Utilities.savePrefs("selected_countries", "GB,FR");   // chosen before: the first sync brings their pictures
        MainActivity main = startLoggedIn();
        // GB and FR together give six pictures, against four for GB alone in the previous test, so
        // France brings two.
        assertEquals(6, thumbs(main).size());
        SettingsActivity settings = openSettings(main);
        CheckBox france = row(settings, R.id.offlineDataContainer, "France");
        assertTrue(france.isChecked());

        settings.findViewById(R.id.deleteCountriesButton).performClick();
        assertEquals("Delete Data / Delete ALL offline data?", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Offline Data / Offline data was deleted successfully", dialogText());
        // The saved choice becomes an empty string. The France box was fetched before the delete
        // and is now unticked, so the rows already on screen are updated in place.
        assertEquals(List.of(), thumbs(settings));
        assertEquals("", Utilities.getPrefs("selected_countries"));
        assertFalse(france.isChecked() || row(settings, R.id.offlineDataContainer, "United Kingdom").isChecked());
    }

    /**
     * Asks the offline manager for its regions and returns what the callback delivered; onError
     * adds nothing, so an error reads the same as having no regions.
     */
    static List<OfflineRegion> regions() {
        List<OfflineRegion> found = new ArrayList<>();
        MainActivity.getOfflineManager().listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                found.addAll(Arrays.asList(offlineRegions));
            }

            @Override
            public void onError(String error) {
            }
        });
        // Idling the main looper lets the callback run before found is returned; without it the
        // list would still be empty.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return found;
    }

    @Test
    public void installAndRemoveAnOfflineMap() throws Exception {
        MainActivity main = startLoggedIn();
        SettingsActivity settings = openSettings(main);
        ViewGroup maps = settings.findViewById(R.id.offlineMapsContainer);
        // Only the first row of a group shows its header: here the first row carries "Europe" and
        // the second hides its own.
        assertEquals("Europe", ((TextView) maps.getChildAt(0).findViewById(R.id.optionHeader)).getText().toString());
        assertEquals(View.GONE, maps.getChildAt(1).findViewById(R.id.optionHeader).getVisibility());

        CheckBox france = row(settings, R.id.offlineMapsContainer, "France");
        france.performClick();
        assertEquals("Install Map / Install the 'France' map now?", dialogText());
        // Declining leaves the box unticked.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(france.isChecked());

        row(settings, R.id.offlineMapsContainer, "Great Britain").performClick();
        assertEquals("Install Map / Install the 'Great Britain' map now?", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Waits up to 5 for the success dialog before it is checked and closed.
        settle(5, () -> dialogText().equals("Install Map / Map successfully installed"));
        assertEquals("Install Map / Map successfully installed", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Each call to regions queries the manager afresh: exactly one region exists, with maximum
        // zoom 10 and a northern bound of 58.7.
        assertEquals(1, regions().size());
        assertEquals(10, regions().get(0).getDefinition().getMaxZoom(), 0);
        assertEquals(58.7, regions().get(0).getDefinition().getBounds().getLatNorth(), 1e-9);

        // the screen opened again shows the installed map ticked; untick it to remove it
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(1, () -> false);
        CheckBox britain = row(settings, R.id.offlineMapsContainer, "Great Britain");
        assertTrue(britain.isChecked());
        assertFalse(row(settings, R.id.offlineMapsContainer, "France").isChecked());
        // Unticking an installed map asks to delete it instead of installing it.
        britain.performClick();
        assertEquals("Remove Map / Delete the 'Great Britain' map now?", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Remove Map / Map removed successfully", dialogText());
        assertEquals(0, regions().size());
    }

    @Test
    public void europeanBaseMapIsInstalledShownAndRemoved() throws Exception {
        MainActivity main = startLoggedIn();
        SettingsActivity settings = openSettings(main);
        CheckBox baseMap = settings.findViewById(R.id.baseMapCheckBox);
        assertFalse(baseMap.isChecked());
        baseMap.performClick();
        // Waits up to 10 for any dialog titled Install Map, then checks that it is the success
        // message.
        settle(10, () -> dialogText().startsWith("Install Map"));
        assertEquals("Install Map / European Base map installed successfully", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // This is the stored tile for zoom 0, column 0, row 0. Its bytes are compared below with
        // what the app serves at that address.
        File tile = new File(Utilities.getRoot(settings), "tiles/0/0/0.jpg");

        // the map screen started again draws the base map under the markers, its tiles served by the app itself
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the new map shows all seven markers, so that its style has loaded.
        settle(5, () -> markerCount() == 7);
        Style style = MainActivity.getMapboxMap().getStyle();
        // The base layer is the first in the list, so every other layer draws above it.
        assertEquals("base-map-layer", style.getLayers().get(0).getId());
        // The source's first tile URL is a template with {z}/{x}/{y}. Filling in 0/0/0 and
        // fetching it must return exactly the bytes of the stored tile.
        String url = ((RasterSource) style.getSource("base-map-source")).getTileSet().getTiles()[0];
        try (InputStream in = new URL(url.replace("{z}/{x}/{y}", "0/0/0")).openStream()) {
            assertArrayEquals(Files.readAllBytes(tile.toPath()), in.readAllBytes());
        }

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(1, () -> false);
        baseMap = settings.findViewById(R.id.baseMapCheckBox);
        assertTrue(baseMap.isChecked());
        baseMap.performClick();
        // Waits for a style object other than the one kept above, with all seven markers back.
        settle(5, () -> MainActivity.getMapboxMap().getStyle() != style && markerCount() == 7);   // the map is redrawn
        AlertDialog removed = ShadowAlertDialog.getLatestAlertDialog();
        // The title and message are read from the latest alert through its shadow.
        assertEquals("Remove Map / European Base map removed successfully", shadowOf(removed).getTitle() + " / " + shadowOf(removed).getMessage());
        // The whole tiles folder is gone, and the new style has no base-map source.
        assertFalse(new File(Utilities.getRoot(settings), "tiles").exists());
        assertNull(MainActivity.getMapboxMap().getStyle().getSource("base-map-source"));
    }

    @Test
    public void unitsAndCoordinateFormatShowInTheSiteDetails() throws Exception {
        MainActivity main = startLoggedIn();
        SyncTest.moveTo(51.45, -2.59, 0);   // 521 m from site 1004
        SettingsActivity settings = openSettings(main);
        assertTrue(((RadioButton) settings.findViewById(R.id.optionKM)).isChecked());
        // Miles and the second coordinate format are chosen by click. The screen is then closed,
        // and the choices show on the main screen.
        settings.findViewById(R.id.optionMiles).performClick();
        settings.findViewById(R.id.coordinatesFormat2).performClick();
        settings.finish();

        tapSite(main, "1004");
        settle(2, () -> false);
        // 521 m is 521 / 1609.344 ≈ 0.324 miles, which is shown with one decimal as 0.3.
        assertEquals("0.3 miles from your current location.", ((TextView) main.findViewById(R.id.distanceText)).getText().toString());
        // The second format is degrees, minutes and seconds with a hemisphere letter: N
        // 51°27'16.20" is 51 + 27/60 + 16.2/3600 = 51.4545, and W 2°35'16.44" is longitude
        // -2.5879.
        assertEquals("N 51\u00b027'16.20\", W 2\u00b035'16.44\"", ((TextView) main.findViewById(R.id.locationText)).getText().toString());
    }

    @Test
    public void clusteringLevelRedrawsTheMap() throws Exception {
        MainActivity main = startLoggedIn();
        SettingsActivity settings = openSettings(main);
        // The second clustering option is ticked by default.
        assertTrue(((RadioButton) settings.findViewById(R.id.clusteringZoom2)).isChecked());
        Source before = MainActivity.getMapboxMap().getStyle().getSource("marker_source");
        settings.findViewById(R.id.clusteringZoom3).performClick();
        // Clicking the third option stores "2", so the saved value is not the digit in the
        // option's id.
        assertEquals("2", Utilities.getPrefs("cluster_zoom_level"));
        // The map's marker source is replaced by a new object, and all seven markers are still
        // drawn.
        settle(5, () -> MainActivity.getMapboxMap().getStyle().getSource("marker_source") != before);
        assertNotSame(before, MainActivity.getMapboxMap().getStyle().getSource("marker_source"));
        assertEquals(7, markerCount());

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(1, () -> false);
        // A fresh screen reads the saved level back and ticks the third option.
        assertTrue(((RadioButton) settings.findViewById(R.id.clusteringZoom3)).isChecked());
    }
}
