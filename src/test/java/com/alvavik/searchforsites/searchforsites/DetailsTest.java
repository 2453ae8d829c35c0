/*
 * Robolectric tests that start the app logged in, tap a seeded site's marker and check the details
 * pane. The first test reads the pane's text fields, opens the photo gallery with a double tap,
 * expands a review, and switches the coordinate format through saved preferences. The second test
 * follows each contact, share and navigation button to the intent, clipboard entry, toast or
 * dialog it produces. Both rely on AppTest helpers to start the app, tap sites, wait for loading
 * and pick up started activities.
 */
package com.alvavik.searchforsites.searchforsites;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.alvavik.searchforsites.searchforsites.AppTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// A site's details pane, opened by a tap on its marker (DetailsFragment in MainActivity).
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first row of the reviews container whose reviewName text equals the writer
     * exactly. It returns null until such a row exists, so it also works as a wait condition while
     * the reviews are still loading.
     */
    static View reviewBy(MainActivity main, String writer) {
        ViewGroup reviews = main.findViewById(R.id.reviewDetails);
        for (int i = 0; i < reviews.getChildCount(); i++) {
            if (((TextView) reviews.getChildAt(i).findViewById(R.id.reviewName)).getText().toString().equals(writer))
                return reviews.getChildAt(i);
        }
        return null;
    }

    // The site's data, its photos (full screen on a double tap), its reviews and their writers, the coordinates in each format.
    @Test
    public void siteDetailsPhotosAndReviews() throws Exception {
        MainActivity main = startLoggedIn();
        tapSite(main, "1001");
        DetailsFragment details = main.detailsFragment;
        // The pane fills in asynchronously, so the test waits for both of site 1001's photos and
        // for hilda's review row before it reads any field.
        settle(10, () -> details.imageAdapter.imageURLList.size() == 2 && reviewBy(main, "hilda") != null);

        assertEquals(View.VISIBLE, main.findViewById(R.id.detailsPane).getVisibility());
        assertEquals("Harbour View Aire", text(main, R.id.titleText));
        assertEquals("Motorhome Aire", text(main, R.id.descriptionText));
        assertEquals("7.38", text(main, R.id.scoreText));
        assertEquals("Truro, Carrick, Cornwall, TR1 2AB, GB", text(main, R.id.addressText));
        assertEquals("N 50.265200, W 5.052700", text(main, R.id.locationText));
        // The distance is measured from the test's current location, the point that appears as
        // saddr 51.45,-2.59 in the second test's navigation link.
        assertEquals("217.8 km from your current location.", text(main, R.id.distanceText));
        assertEquals("Open from Jan to Dec", text(main, R.id.openText));
        assertEquals(Color.rgb(0, 128, 0), ((TextView) main.findViewById(R.id.openText)).getCurrentTextColor());   // open this month
        assertEquals("Satnav Quick Search ID: S1001S", text(main, R.id.satnavIDText));
        assertEquals("1", text(main, R.id.listCount));   // in the seeded user's "Favourites"
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.facilities_icons)).getChildCount());
        assertEquals("Summary of 2 reviews of Harbour View Aire", text(main, R.id.reviewSummaryDescription));
        assertFalse(main.findViewById(R.id.gallery_left).isShown());   // on the first of two photos: only "Next"
        assertTrue(main.findViewById(R.id.gallery_right).isShown());

        // a double tap on the photos opens them full screen
        View pager = main.findViewById(R.id.viewPager);
        // Two down-up pairs at the same point, 100 ms apart and each lifting 20 ms after pressing,
        // fall inside Android's standard double-tap window, so the pager sees one double tap
        // rather than two single taps.
        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 100}) {
            pager.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        FullScreenGallaryActivity gallery = next(main, FullScreenGallaryActivity.class).get();
        assertEquals(2, gallery.pager.getAdapter().getCount());
        assertEquals("The harbour", ((TextView) gallery.findViewById(R.id.imageTitle)).getText().toString());

        // a review opened shows its ratings and its writer's avatar (getReviewUserDetail)
        View hilda = reviewBy(main, "hilda");
        // Expanding the row is what brings in the writer's avatar, so the wait checks that the
        // avatar view exists and that an image has been set in it.
        hilda.findViewById(R.id.expandReviewButton).performClick();
        settle(10, () -> hilda.findViewById(R.id.avatarImage) != null && ((ImageView) hilda.findViewById(R.id.avatarImage)).getDrawable() != null);
        assertEquals(View.VISIBLE, hilda.findViewById(R.id.avatarImage).getVisibility());
        assertEquals("9.00", ((TextView) hilda.findViewById(R.id.userScoreView)).getText().toString());
        assertFalse(hilda.findViewById(R.id.reviewEditButton).isShown());   // not the user's own

        // coordinates in the format chosen in Settings
        Utilities.savePrefs("coord_format", "1");
        tapSite(main, "1003");
        // The condition never holds, so this call only gives the newly tapped site's details time
        // to load before the location is read.
        settle(1, () -> false);
        assertEquals("N 54°27'39.24\", W 3°05'18.96\"", text(main, R.id.locationText));
        Utilities.savePrefs("coord_format", "2");
        tapSite(main, "1002");
        settle(1, () -> false);
        assertEquals("N 52°12.318', E 0°07.308'", text(main, R.id.locationText));
        assertEquals("Motorhome Stopover\nLocation at private home or business", text(main, R.id.descriptionText));
    }

    // The site's contacts (getMarkerContacts): call, e-mail, web; share, navigation, and a navigation app not installed.
    @Test
    public void contactShareAndNavigate() throws Exception {
        MainActivity main = startLoggedIn();
        tapSite(main, "1003");
        // The call button becoming visible marks the site's contacts as loaded.
        settle(10, () -> main.findViewById(R.id.call2Button).getVisibility() == View.VISIBLE);

        // ACTION_CALL needs CALL_PHONE, so the permission is granted to the application before the
        // button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.call2Button).performClick();
        settle(1, () -> false);
        AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Call", shadowOf(numbers).getTitle().toString());
        assertEquals("[017687 50000, 017687 50001]", Arrays.toString(shadowOf(numbers).getItems()));
        shadowOf(numbers).clickOnItem(1);
        // Picking index 1 of the two listed numbers calls the second one. getNextStartedActivity
        // removes the intent it returns, so each later call reads the next button's activity.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:017687 50001", call.getDataString());

        main.findViewById(R.id.email2Button).performClick();
        // The started intent carries the e-mail intent under EXTRA_INTENT, as a chooser does, so
        // the addresses are read from there.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"stay@lakeside.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        main.findViewById(R.id.web2Button).performClick();
        assertEquals("https://www.lakeside.example", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals("Launching website", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.shareButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.pitchfinder.example/marker.php?id=1003", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied to clipboard", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.navGoogleMaps).performClick();
        assertEquals("http://maps.google.com/maps?saddr=51.45,-2.59&daddr=54.4609,-3.0886", shadowOf(main).getNextStartedActivity().getDataString());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, as on a device without Waze. The app answers with a download
        // dialog, and the pane still holds its marker afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no app answers the Waze link
        main.findViewById(R.id.navWaze).performClick();
        settle(1, () -> false);
        assertEquals("Open in Waze / Waze maps is not installed. Download from Play Store?", dialogText());
        assertNotNull(main.detailsFragment.marker);
    }
}
