/*
 * Exercises screens opened from the main menu and from a site's details pane. Each test starts
 * from a logged-in MainActivity built by AppTest, or from a bare MainMenuActivity built by
 * Robolectric with no user. It clicks through to the next activity with AppTest.next, then asserts
 * on that activity's views, its dialogs and the Backend outbox. Results that depend on a request
 * are awaited with AppTest.settle conditions before the assertions read them.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.AlertDialog;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavik.searchforsites.backend.Backend;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The main menu's Contact Us, Key to Symbols, Help and web Add Site screens, and a site's weather.
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * Clicks the main screen's menu button and returns the MainMenuActivity that the click
     * started. The main activity must already be set up.
     */
    static MainMenuActivity menu(MainActivity main) {
        main.findViewById(R.id.menuButton).performClick();
        return AppTest.next(main, MainMenuActivity.class).get();
    }

    /**
     * Reads the view's current text as a String. It takes the result of findViewById directly,
     * because the generic return type is inferred as TextView.
     */
    static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * The email field is filled from the logged-in account. The test types a name and a message,
     * confirms, and waits for both the mail and the success dialog.
     */
    @Test
    public void contactUsSendsTheMessage() throws Exception {
        MainMenuActivity menu = menu(AppTest.startLoggedIn());
        menu.findViewById(R.id.contactUsButton).performClick();
        ContactUsActivity contact = AppTest.next(menu, ContactUsActivity.class).get();
        assertEquals("demo@example.com", text(contact.findViewById(R.id.emailText)));
        ((TextView) contact.findViewById(R.id.userNameText)).setText("Dee Moe");
        ((TextView) contact.findViewById(R.id.messageText)).setText("The water tap at Orchard Small Site is broken.");
        contact.findViewById(R.id.submitButton).performClick();
        // The first dialog only asks for confirmation, and nothing is sent until its positive
        // button is clicked.
        assertEquals("Send Email / Do you want to send this email now?", AppTest.dialogText());
        AppTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The condition needs both the outbox entry and the sent dialog, since the lines below
        // read both.
        AppTest.settle(20, () -> !Backend.outbox().isEmpty() && AppTest.dialogText().contains("sent"));
        assertEquals("Send Email / Email sent successfully.", AppTest.dialogText());
        AppTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Dismissing the success dialog closes the contact screen.
        assertTrue(contact.isFinishing());

        Map<String, String> mail = Backend.outbox().get(0);
        assertEquals("Dee Moe", mail.get("contact-name"));
        assertEquals("demo@example.com", mail.get("contact-email"));
        assertEquals("The water tap at Orchard Small Site is broken.", mail.get("contact-message"));
        // The mail carries the token that PlacesAPI holds for the logged-in user.
        assertEquals(PlacesAPI.getUserInfo("token"), mail.get("token"));
    }

    /**
     * Validation runs on submit, name first and then message. A 24-character message passes
     * alongside an empty name, while the six characters of "Hello!" are refused.
     */
    @Test
    public void contactUsRefusesAnEmptyNameAndAShortMessage() {
        // No one is logged in here, so the email field has to be typed by hand.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.contactUsButton).performClick();
        ContactUsActivity contact = AppTest.next(menu, ContactUsActivity.class).get();
        ((TextView) contact.findViewById(R.id.emailText)).setText("dee@example.com");
        ((TextView) contact.findViewById(R.id.messageText)).setText("Hello there, a question.");
        contact.findViewById(R.id.submitButton).performClick();
        assertEquals("Send Email / Please enter a name of at least 3 characters.", AppTest.dialogText());

        ((TextView) contact.findViewById(R.id.userNameText)).setText("Dee Moe");
        ((TextView) contact.findViewById(R.id.messageText)).setText("Hello!");
        contact.findViewById(R.id.submitButton).performClick();
        assertEquals("Send Email / Please enter a message to send.", AppTest.dialogText());
        // Neither refusal reached the backend.
        assertTrue(Backend.outbox().isEmpty());
    }

    /**
     * With no logged-in user, the backend refuses the message. The screen then reports Unknown
     * Error and stays open.
     */
    @Test
    public void contactUsSaysSoWhenTheServerRefusesTheMessage() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();   // no one logged in
        menu.findViewById(R.id.contactUsButton).performClick();
        ContactUsActivity contact = AppTest.next(menu, ContactUsActivity.class).get();
        ((TextView) contact.findViewById(R.id.userNameText)).setText("Dee Moe");
        ((TextView) contact.findViewById(R.id.emailText)).setText("dee@example.com");
        ((TextView) contact.findViewById(R.id.messageText)).setText("Hello there, a question.");
        contact.findViewById(R.id.submitButton).performClick();
        // Confirms the send. The refusal arrives later, so the wait matches any dialog titled Send
        // Email.
        AppTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
        AppTest.settle(20, () -> AppTest.dialogText().startsWith("Send Email / "));
        assertEquals("Send Email / Unknown Error", AppTest.dialogText());
        assertFalse(contact.isFinishing());
        assertTrue(Backend.outbox().isEmpty());
    }

    /**
     * Taps a site's marker on the map by projecting its coordinates to screen pixels, then opens
     * the weather screen from the details pane. It checks the current conditions and eight daily
     * rows, and checks them again after the screen resumes.
     */
    @Test
    public void weatherShowsTheSitesConditionsAndForecast() throws Exception {
        MainActivity main = AppTest.startLoggedIn();
        // tap the marker of Orchard Small Site, then the details pane's weather button
        View mapView = main.findViewById(R.id.mapView);
        // The map projection turns the latitude and longitude into pixel coordinates on the map
        // view, so the touch events below land on that marker.
        PointF p = MainActivity.getMapboxMap().getProjection().toScreenLocation(new LatLng(51.4545, -2.5879));
        long t = SystemClock.uptimeMillis();
        // A DOWN event and an UP event 50 ms later at the same point form one tap. Both use t as
        // their down time, as the events of one gesture must.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // The condition never holds; it is used where no state change can be polled.
        AppTest.settle(5, () -> false);
        // The details pane showing this title proves the tap hit the intended marker.
        assertEquals("Orchard Small Site", text(main.findViewById(R.id.titleText)));
        main.findViewById(R.id.weatherButton).performClick();

        ActivityController<WeatherActivity> screen = AppTest.next(main, WeatherActivity.class);
        WeatherActivity weather = screen.get();
        ViewGroup days = weather.findViewById(R.id.dayContainer);
        AppTest.settle(20, () -> days.getChildCount() > 0);
        assertEquals("Weather", weather.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, weather.findViewById(android.R.id.content).getVisibility());
        // The patterns allow a leading minus for temperatures below zero, and they check the °C
        // and m/s units.
        assertTrue(text(weather.findViewById(R.id.currentlyTemperature)).matches("-?\\d+°C"));
        assertTrue(text(weather.findViewById(R.id.currentlyWindSpeedText)).matches("Windspeed\n\\d+m/s"));
        assertTrue(text(weather.findViewById(R.id.summaryText)).startsWith("Temperatures from "));
        assertEquals(8, days.getChildCount());
        View day = days.getChildAt(0);
        assertTrue(text(day.findViewById(R.id.dayTemps)).matches("Min: -?\\d+°C  Max: -?\\d+°C"));
        assertTrue(text(day.findViewById(R.id.daySunrise)).matches("Sunrise: \\d\\d:\\d\\d"));
        assertTrue(text(day.findViewById(R.id.dayCloudCover)).startsWith("Cloud cover: "));

        screen.pause().resume();                                            // back to the screen: fetched again
        // Waits for the dialog shown during the fetch on resume to close. A count still at 8 then
        // shows the day rows were replaced rather than appended.
        AppTest.settle(20, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(8, days.getChildCount());
    }

    /**
     * Opens Key to Symbols from the menu and checks the marker-type rows in order, their icons,
     * and the unit and facility sections.
     */
    @Test
    public void keyToSymbolsListsMarkerTypesAndIcons() throws Exception {
        MainMenuActivity menu = menu(AppTest.startLoggedIn());
        menu.findViewById(R.id.keyToSymbolsButton).performClick();
        KeyToSymbolsActivity keys = AppTest.next(menu, KeyToSymbolsActivity.class).get();
        ViewGroup types = keys.findViewById(R.id.mapContainer);
        // The rows are added after the screen opens, so the test waits for the first one.
        AppTest.settle(10, () -> types.getChildCount() > 0);

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < types.getChildCount(); i++)
            shown.add(text(types.getChildAt(i).findViewById(R.id.optionText)));
        assertEquals(Arrays.asList("Motorhome Specific", "Motorhome Aire", "Motorhome Stopover", "Touring Sites", "Campsite",
                "Small Site", "Other", "Pub Stopover", "Service Point"), shown);
        // Index 1 is Motorhome Aire, and its row must have an icon drawable set.
        assertNotNull(((ImageView) types.getChildAt(1).findViewById(R.id.optionImage)).getDrawable());
        ViewGroup units = keys.findViewById(R.id.unitContainer);
        assertEquals("Motorhomes", text(units.getChildAt(0).findViewById(R.id.optionText)));
        assertNotNull(((ImageView) units.getChildAt(0).findViewById(R.id.optionImage)).getDrawable());
        // The facilities section has nine rows.
        assertEquals(9, ((ViewGroup) keys.findViewById(R.id.facilitiesContainer)).getChildCount());
    }

    /**
     * Both buttons open HelpActivity with a different title and page. AppTest.next is called on
     * the same menu twice, once for each started activity.
     */
    @Test
    public void helpAndWebAddSiteOpenTheirPages() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.helpButton).performClick();
        HelpActivity help = AppTest.next(menu, HelpActivity.class).get();
        assertEquals("Help", help.getSupportActionBar().getTitle().toString());
        // Only the WebView's last requested address is checked, not the content of any page.
        assertEquals("https://www.sitefinder.example/mobile/help.php",
                shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());

        menu.findViewById(R.id.addSiteWebButton).performClick();
        HelpActivity addSite = AppTest.next(menu, HelpActivity.class).get();
        assertEquals("Add Site", addSite.getSupportActionBar().getTitle().toString());
        assertEquals("https://www.sitefinder.example/mobile/addNewMarkerApp.php",
                shadowOf((WebView) addSite.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
