package com.alvavik.searchforsites.searchforsites;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

// The README's start command (mvn -q test -Dtest=StartApp): starts the app from its launcher intent against the backend
// replacement (TestMainApplication), logs in as the seeded user, lets the first sync finish, prints what the screen shows
// and writes target/startapp.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.45);
        fix.setLongitude(-2.59);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle(2, () -> false);

        // no stored user: the login screen
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        if (login != null && login.intent.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            ActivityController<LoginActivity> loginController = Robolectric.buildActivity(LoginActivity.class, login.intent).setup();
            LoginActivity loginActivity = loginController.get();
            ((TextView) loginActivity.findViewById(R.id.loginNameText)).setText("demo");
            ((TextView) loginActivity.findViewById(R.id.loginPasswordText)).setText("password1");
            ((CheckBox) loginActivity.findViewById(R.id.agreeTermsLogin)).setChecked(true);
            loginActivity.findViewById(R.id.loginSubmitButton).performClick();
            settle(20, loginActivity::isFinishing);
            System.out.println("Login: " + (loginActivity.isFinishing() ? "done" : "not finished") + ", dialog: " + dialogText());
            shadowOf(main).receiveResult(login.intent, shadowOf(loginActivity).getResultCode(), shadowOf(loginActivity).getResultIntent());
        }

        // the first sync ends with its "Sync Complete" dialog; OK draws the markers
        settle(120, () -> PlacesAPI.dialog != null && PlacesAPI.dialog.isShowing());
        System.out.println("Dialog: " + dialogText());
        if (PlacesAPI.dialog != null && PlacesAPI.dialog.isShowing())
            PlacesAPI.dialog.findViewById(R.id.btn_dialog).performClick();
        settle(10, () -> markerCount() > 0);

        System.out.println("Screen: " + main.getSupportActionBar().getTitle() + ", markers on the map: " + markerCount()
                + ", camera: " + MainActivity.getMapboxMap().getCameraPosition() + ", dialog: " + dialogText());

        View decor = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/startapp.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    // runs the main looper (and its clock) while the app's background tasks work, until done or the time is up
    static void settle(int seconds, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int markerCount() {
        if (MainActivity.getMapboxMap() == null || MainActivity.getMapboxMap().getStyle() == null)
            return 0;
        GeoJsonSource source = MainActivity.getMapboxMap().getStyle().getSourceAs("marker_source");
        return source == null ? 0 : source.querySourceFeatures(null).size();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return "none";
        if (dialog instanceof AlertDialog)
            return shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage();
        TextView title = dialog.findViewById(R.id.title_dialog), text = dialog.findViewById(R.id.text_dialog);
        return title == null ? dialog.toString() : title.getText() + " / " + text.getText();
    }
}
