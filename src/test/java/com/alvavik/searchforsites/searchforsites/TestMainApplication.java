package com.alvavik.searchforsites.searchforsites;

import com.alvavik.searchforsites.backend.Backend;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

// Robolectric uses this application class by itself (the manifest's class with a "Test" prefix): every test's fresh app
// talks to the backend replacement, back at its seed data, and has Picasso's provider made as Android's process start would.
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        // Runs before super.onCreate() so the port and URL redirect are set before the app opens
        // any connection.
        Backend.start();
        // start() seeds only once per loader; this resets each test's data.
        Backend.reset();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.alvavik.searchforsites.searchforsites.com.squareup.picasso");
        super.onCreate();
    }
}
