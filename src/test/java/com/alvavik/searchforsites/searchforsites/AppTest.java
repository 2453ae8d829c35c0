package com.alvavik.searchforsites.searchforsites;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

// What the tests share: the app started as a user starts it (launcher intent, login screen, first sync), the next screen
// an Activity starts, the main looper run while background tasks work, and the dialog on screen.
class AppTest {

    // Starts the app from its launcher intent with a GPS fix, logs in as the seeded user on the login screen and lets
    // the first sync finish (its "Sync Complete" dialog is closed).
    static MainActivity startLoggedIn() throws InterruptedException {
        MainActivity main = launch();
        logIn(main, openLogin(main));
        return main;
    }

    // Starts the app from its launcher intent with a GPS fix; with no user on the phone it opens the login screen.
    static MainActivity launch() throws InterruptedException {
        MainActivity.currentLocation = null;    // a static: the last test's fix must not stand in for this one's
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before MainActivity starts, so it can read the fix on
        // start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.45);
        fix.setLongitude(-2.59);
        // The fix is at 51.45, -2.59.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // Started as the launcher starts it, so MainActivity takes the path of a normal app start.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle(2, () -> false);
        return main;
    }

    // The login screen MainActivity opened for a result.
    static LoginActivity openLogin(MainActivity main) {
        // Built from the very intent MainActivity started for a result, so the result can be
        // handed back with a matching request.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    // Logs in as the seeded user, hands the result back to MainActivity and lets the first sync finish.
    static void logIn(MainActivity main, LoginActivity loginActivity) throws InterruptedException {
        ((TextView) loginActivity.findViewById(R.id.loginNameText)).setText("demo");
        ((TextView) loginActivity.findViewById(R.id.loginPasswordText)).setText("password1");
        ((CheckBox) loginActivity.findViewById(R.id.agreeTermsLogin)).setChecked(true);
        loginActivity.findViewById(R.id.loginSubmitButton).performClick();
        settle(20, loginActivity::isFinishing);
        // Robolectric does not deliver the login result to MainActivity by itself.
        shadowOf(main).receiveResult(loginActivity.getIntent(), shadowOf(loginActivity).getResultCode(), shadowOf(loginActivity).getResultIntent());

        // The sync dialog may not show within 120 s; it is closed only if it is on screen.
        settle(120, () -> PlacesAPI.dialog != null && PlacesAPI.dialog.isShowing());
        if (PlacesAPI.dialog != null && PlacesAPI.dialog.isShowing())
            PlacesAPI.dialog.findViewById(R.id.btn_dialog).performClick();
        // Waits until the synced sites are drawn on the map.
        settle(10, () -> markerCount() > 0);
    }

    // Builds and starts (through onResume) the screen that `from` started last, as Android would.
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Each call takes the started intent off the queue, so one start can be matched by next()
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing or different screen fails the test, naming what did start.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        return Robolectric.buildActivity(type, intent).setup();
    }

    // Runs the main looper (and its clock) while the app's background tasks work, until done or the time is up.
    static void settle(int seconds, BooleanSupplier done) throws InterruptedException {
        // Up to seconds × 10 steps of 100 ms; settle(10, ...) takes at most 100 steps. idleFor
        // advances the looper's clock, and the sleep gives real background threads the same time.
        // done is checked before each step, so a condition already true costs no step.
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Runs what is due now, even when done was true from the start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int markerCount() {
        // 0 until the map and its style exist, so settle can poll this before the map loads.
        if (MainActivity.getMapboxMap() == null || MainActivity.getMapboxMap().getStyle() == null)
            return 0;
        GeoJsonSource source = MainActivity.getMapboxMap().getStyle().getSourceAs("marker_source");
        return source == null ? 0 : source.querySourceFeatures(null).size();
    }

    // The ids of the sites on the map (features of MainActivity's marker source), sorted: "1001,1003".
    static String markerIds() {
        GeoJsonSource source = MainActivity.getMapboxMap().getStyle().getSourceAs("marker_source");
        return source.querySourceFeatures(null).stream().map(f -> f.getStringProperty("id")).sorted()
                .collect(java.util.stream.Collectors.joining(","));
    }

    // Taps a site's marker on the map as a user does (the map moved over it first): MainActivity opens its details pane.
    static void tapSite(MainActivity main, String pcid) {
        GeoJsonSource source = MainActivity.getMapboxMap().getStyle().getSourceAs("marker_source");
        // Throws if no marker on the map has this id.
        Point p = (Point) source.querySourceFeatures(null).stream()
                .filter(f -> pcid.equals(f.getStringProperty("id"))).findFirst().get().geometry();
        LatLng site = new LatLng(p.latitude(), p.longitude());
        // Centres the marker at zoom 14 first, so its screen point falls inside the map view.
        MainActivity.getMapboxMap().moveCamera(CameraUpdateFactory.newLatLngZoom(site, 14));
        PointF at = MainActivity.getMapboxMap().getProjection().toScreenLocation(site);
        long t = SystemClock.uptimeMillis();
        // A tap: DOWN and UP at the same point, 50 ms apart.
        main.findViewById(R.id.mapView).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        main.findViewById(R.id.mapView).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
    }

    // Hands the result of a screen started for a result back to the one that started it, as Android does when it finishes.
    static void returnResult(Activity to, Activity from) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    // "title / message" of the dialog on screen (Utilities' AlertDialogs and PlacesAPI's sync dialog), or "none".
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return "none";
        if (dialog instanceof AlertDialog)
            return shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage();
        // PlacesAPI's sync dialog is not an AlertDialog. Its title and text are read from its
        // layout, and any other dialog is shown by its toString.
        TextView title = dialog.findViewById(R.id.title_dialog), text = dialog.findViewById(R.id.text_dialog);
        return title == null ? dialog.toString() : title.getText() + " / " + text.getText();
    }

    // Taps a view and returns "title / message" of the AlertDialog it leads to (closing it with its first button), or "none".
    static String tapForDialog(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle(20, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        String text = dialogText();
        // Dialogs without a positive button are left open.
        if (!text.equals("none") && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE) != null)
            clickDialog(AlertDialog.BUTTON_POSITIVE);
        return text;
    }

    // Taps a button of the AlertDialog on screen (AlertDialog.BUTTON_POSITIVE is a simpleDialog's first button).
    static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs what the button queued, so the next dialog or result is in place.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
