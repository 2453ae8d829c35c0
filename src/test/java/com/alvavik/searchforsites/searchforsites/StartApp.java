package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The README's start command (mvn -q test -Dtest=StartApp): starts the app from its launcher intent against the backend
// replacement (TestMainApplication), shows the login screen (target/login.png), logs in there as the seeded user, lets
// the first sync finish, prints what the screen shows and writes target/startapp.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started from the launcher intent, as a device launch would start it.
        MainActivity main = AppTest.launch();
        LoginActivity login = AppTest.openLogin(main);
        System.out.println("Screen: " + login.getSupportActionBar().getTitle() + ", dialog: " + AppTest.dialogText());
        screenshot(login, "target/login.png");

        AppTest.logIn(main, login);
        System.out.println("Screen: " + main.getSupportActionBar().getTitle() + ", markers on the map: " + AppTest.markerCount()
                + ", camera: " + MainActivity.getMapboxMap().getCameraPosition() + ", dialog: " + AppTest.dialogText());

        screenshot(main, "target/startapp.png");
    }

    /**
     * The decor view must already be laid out, because a zero width or height makes createBitmap
     * throw. Real pixels need the NATIVE graphics mode set on the class.
     */
    static void screenshot(Activity activity, String path) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, and target/ must already exist
        // for the stream to open.
        File png = new File(path);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
