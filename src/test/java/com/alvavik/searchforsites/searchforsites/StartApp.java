package com.alvavik.searchforsites.searchforsites;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The README's start command (mvn -q test -Dtest=StartApp): starts the app from its launcher intent against the backend
// replacement (TestMainApplication), logs in as the seeded user, lets the first sync finish, prints what the screen shows
// and writes target/startapp.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = AppTest.startLoggedIn();

        System.out.println("Screen: " + main.getSupportActionBar().getTitle() + ", markers on the map: " + AppTest.markerCount()
                + ", camera: " + MainActivity.getMapboxMap().getCameraPosition() + ", dialog: " + AppTest.dialogText());

        View decor = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/startapp.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
