/*
 * Drives ReviewActivity from the details pane of seeded sites, both online and offline. Tests tap
 * a site through AppTest, open the review screen, fill the visit month, year, four star ratings
 * and text, and submit. They then check the dialog text, the Backend review list and, once the
 * result is returned, the details pane. submit clicks and then idles the main looper so any dialog
 * is showing before dialogText reads it. network switches the shadow connectivity and broadcasts
 * the change, and the offline test relies on that broadcast to send its queued review.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvavik.searchforsites.backend.Backend;
import com.alvavik.searchforsites.searchforsites.Database.ReviewDatabase;
import com.google.gson.JsonObject;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.alvavik.searchforsites.searchforsites.AppTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Writing, editing and deleting a review of a site (ReviewActivity from the details pane), online and offline.
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    static void submit(ReviewActivity review) {
        review.findViewById(R.id.submitReviewButton).performClick();
        // Idling runs the work the click posted, so a validation dialog is already showing when
        // the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void rate(ReviewActivity review, int rating) {
        // Sets the price, location, facilities and view ratings to the same value.
        for (int id : new int[]{R.id.starViewPrice, R.id.starViewLocation, R.id.starViewFacilities, R.id.starViewView})
            ((SimpleRatingBar) review.findViewById(id)).setRating(rating);
    }

    static JsonObject backendReview(String id) {
        // Returns null when no backend review has that id, which the delete and offline tests
        // assert on.
        return Backend.reviews().stream().filter(r -> r.get("reviewID").getAsString().equals(id)).findFirst().orElse(null);
    }

    // The phone's connection goes off or on, and Android tells the app so.
    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast lets the app's receiver react to the new state at once, and idling the
        // looper delivers it before network returns.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A new review, after the mistakes the screen checks for: no visit month, no ratings, under 20 characters.
    @Test
    public void writeReview() throws Exception {
        MainActivity main = startLoggedIn();
        // 1003 is the marker id of the site the review is for.
        tapSite(main, "1003");
        settle(1, () -> false);
        main.findViewById(R.id.reviewButton).performClick();
        ReviewActivity review = next(main, ReviewActivity.class).get();
        assertEquals("Lakeside Camping Park", ((TextView) review.findViewById(R.id.placeTitle)).getText().toString());
        // The unit text is filled in from the logged-in user's account.
        assertEquals("Motorhome", ((TextView) review.findViewById(R.id.unitText)).getText().toString());   // the user's unit

        submit(review);
        // With nothing filled, the visit month is the first thing checked.
        assertEquals("Invalid Month / Please select a visit month.", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        review.findViewById(R.id.monthCombo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);   // June
        review.findViewById(R.id.yearCombo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);   // last year
        submit(review);
        // With the month and year set, the ratings are checked next, value for money first.
        assertEquals("Invalid Review / Please specify a value for money rating (1-10).", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        rate(review, 8);
        ((EditText) review.findViewById(R.id.reviewText)).setText("Lovely lake.");
        submit(review);
        // "Lovely lake." has 12 characters, fewer than the 20 required.
        assertEquals("Invalid Review / The review description must be more than 20 characters.", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        ((EditText) review.findViewById(R.id.reviewText)).setText("A quiet lakeside stop with clean showers and a good shop.");
        submit(review);
        settle(10, () -> dialogText().contains("Success"));
        assertEquals("Submit Success / Your review was successully submitted", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The new review is expected to receive id 507 on the backend.
        JsonObject sent = backendReview("507");
        // Month 6 matches the June pick at list index 5. The year is one less than the current
        // year, matching the second item of the year list.
        assertEquals("1003 demo 6 " + (Utilities.getYear() - 1) + " 8 A quiet lakeside stop with clean showers and a good shop.",
                sent.get("markerID").getAsString() + " " + sent.get("reviewer").getAsString() + " " + sent.get("month").getAsString() + " "
                        + sent.get("year").getAsString() + " " + sent.get("price").getAsString() + " " + sent.get("review").getAsString());

        // Hands the finished review screen's result to the main activity, and the wait below then
        // finds the new review in the pane.
        returnResult(main, review);
        settle(5, () -> DetailsTest.reviewBy(main, "demo") != null);
        // The count rises to two with the new review.
        assertEquals("Summary of 2 reviews of Lakeside Camping Park", DetailsTest.text(main, R.id.reviewSummaryDescription));
        assertTrue(DetailsTest.reviewBy(main, "demo").findViewById(R.id.reviewEditButton).isShown());
    }

    // The user's own review edited, then deleted, from the details pane.
    @Test
    public void editAndDeleteOwnReview() throws Exception {
        // Site 1006 already has a July review by the logged-in user. The pane shows it with edit
        // and delete buttons.
        MainActivity main = startLoggedIn();
        tapSite(main, "1006");
        settle(5, () -> DetailsTest.reviewBy(main, "demo") != null);
        DetailsTest.reviewBy(main, "demo").findViewById(R.id.reviewEditButton).performClick();
        ReviewActivity review = next(main, ReviewActivity.class).get();
        // Opening an existing review switches the screen's title to Edit Review and fills in its
        // month.
        assertEquals("Edit Review", review.getTitle().toString());
        assertEquals("July", ((TextView) review.findViewById(R.id.monthText)).getText().toString());
        ((EditText) review.findViewById(R.id.reviewText)).setText("Still dear in July, but the lake views make up for it.");
        submit(review);
        settle(10, () -> dialogText().contains("Success"));
        assertEquals("Edit Success / Your review was successully edited.", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // 505 is the id of the edited review on the backend.
        assertEquals("Still dear in July, but the lake views make up for it.", backendReview("505").get("review").getAsString());
        returnResult(main, review);
        settle(2, () -> false);
        View mine = DetailsTest.reviewBy(main, "demo");
        assertEquals("Still dear in July, but the lake views make up for it.", ((TextView) mine.findViewById(R.id.reviewText)).getText().toString());

        mine.findViewById(R.id.reviewDeleteButton).performClick();
        // The delete click posts a confirmation dialog, which idling shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delete Review / Are you sure you want to delete this review?", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        settle(10, () -> dialogText().contains("Success"));
        assertEquals("Delete Success / Your review was successully deleted.", dialogText());
        // Deletion removes the review both from the backend and from the local ReviewDatabase.
        assertNull(backendReview("505"));
        assertNull(ReviewDatabase.getReviewWithReviewID(505));
        settle(2, () -> false);
        // With no reviews left for the site, the summary is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.reviewSummary).getVisibility());
    }

    // On a phone set to German (a decimal comma) the unit length shown again, on an edit and on a new site's review opened
    // once more, is still taken on submit.
    @Test
    public void unitLengthShownAgainOnACommaLocale() throws Exception {
        MainActivity main = startLoggedIn();
        // The previous default is saved and restored in finally, so later tests do not run with a
        // German locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            tapSite(main, "1006");
            settle(5, () -> DetailsTest.reviewBy(main, "demo") != null);
            DetailsTest.reviewBy(main, "demo").findViewById(R.id.reviewEditButton).performClick();
            ReviewActivity review = next(main, ReviewActivity.class).get();
            // Submitting the edit without changes checks that the length the screen filled in
            // under the German locale is still accepted.
            submit(review);
            settle(10, () -> dialogText().contains("Success"));
            assertEquals("Edit Success / Your review was successully edited.", dialogText());

            // The review data is passed as it would be for a new site, with unitLength written
            // with a dot as 7.5.
            HashMap<String, String> reviewData = new HashMap<>(Map.of("review", "A quiet aire by the river with fresh water.",
                    "unitType", "1", "unitLength", "7.5", "price", "4", "location", "4", "facilities", "4", "view", "4",
                    "visitMonth", "6", "visitYear", "2024"));
            ReviewActivity again = Robolectric.buildActivity(ReviewActivity.class, new Intent(main, ReviewActivity.class)
                    .putExtra("addingSite", "1").putExtra("reviewData", reviewData)).setup().get();
            submit(again);
            assertTrue(again.isFinishing());
            // 7.5 comes back as 7.50, with two decimals and a dot even though the default locale
            // uses a comma.
            assertEquals("7.50", ((HashMap<?, ?>) shadowOf(again).getResultIntent().getSerializableExtra("reviewData")).get("unitLength"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    // A review written offline is queued, and sent when the app notices it is online again.
    @Test
    public void offlineReviewIsSentOnceOnline() throws Exception {
        MainActivity main = startLoggedIn();
        tapSite(main, "1005");
        settle(1, () -> false);
        // The network goes off before the review screen opens, so the submit below queues the
        // review instead of sending it.
        network(false);
        main.findViewById(R.id.reviewButton).performClick();
        ReviewActivity review = next(main, ReviewActivity.class).get();
        // A single tap fills both the visit month and the year.
        review.findViewById(R.id.thisMonthButton).performClick();
        rate(review, 6);
        ((EditText) review.findViewById(R.id.reviewText)).setText("Written by the beach with no signal at all.");
        submit(review);
        assertEquals("Submit Review / You are currently offline. The review will be submitted once you have an internet connection.", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(review.isFinishing());
        // One review is queued in PlacesAPI and none has reached the backend yet.
        assertEquals(1, PlacesAPI.getOfflineReviews().length());
        assertNull(backendReview("507"));

        // Going online with the broadcast is what sets off sending the queue.
        network(true);
        settle(10, () -> PlacesAPI.getOfflineReviews().length() == 0);
        // The stored copy under offlineReviews is emptied to an empty JSON array, not only the
        // list held in memory.
        assertEquals("[]", Utilities.getStoredData(main, "offlineReviews"));
        JsonObject sent = backendReview("507");
        assertEquals("1005 demo Written by the beach with no signal at all.", sent.get("markerID").getAsString() + " "
                + sent.get("reviewer").getAsString() + " " + sent.get("review").getAsString());
    }
}
