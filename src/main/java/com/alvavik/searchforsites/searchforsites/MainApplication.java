/*
 * Sets up process-wide state when the app starts. It turns on Crashlytics collection and tags
 * reports with the stored user. It keeps a static application context for other classes and caches
 * whether a network connection exists. A connectivity receiver updates that cache and refreshes
 * MainActivity's map only when the state flips. A lifecycle tracker counts started activities and
 * calls checkSubscription each time the count rises from zero, so the subscription is rechecked
 * whenever the app returns to the foreground.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class MainApplication extends Application {
    /**
     * Static so getAppContext and checkSubscription can reach it without an instance; it stays
     * null until onCreate has run.
     */
    private static Context context;
    /**
     * Number of activities currently between onActivityStarted and onActivityStopped; zero means
     * none of this app's activities are started.
     */
    private int numStarted = 0;
    /**
     * Last known connectivity state, compared by NetworkChangeReceiver so the map is refreshed
     * only on a change.
     */
    private static Boolean hasNetworkConnection;
    private static Boolean requiresUpdate = false;

    IntentFilter intentFilter = null;

    public void onCreate() {
        super.onCreate();
        MainApplication.context = getApplicationContext();

        // enable Google crash reporting!
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // setup username for crash processing
        JSONObject userDetails = PlacesAPI.getUserDetails();
        // Crash reports get a user id and a username key only when stored user details exist;
        // otherwise no user keys are set.
        if (userDetails != null) {
            CustomKeysAndValues ckv = new CustomKeysAndValues.Builder()
                    .putString("username", Utilities.safeGetString(userDetails, "username"))
                    .build();
            FirebaseCrashlytics.getInstance().setUserId(Utilities.safeGetString(userDetails, "userID"));
            FirebaseCrashlytics.getInstance().setCustomKeys(ckv);
        }

        hasNetworkConnection = Utilities.hasNetworkConnection(context);

        // Listens for system connectivity broadcasts through the application context, so the
        // receiver is not tied to any single activity.
        intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(new MainApplication.NetworkChangeReceiver(), intentFilter);

        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
    }

    public static Context getAppContext() {
        return MainApplication.context;
    }

    class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {


        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Checking before incrementing catches only the 0 to 1 step. With activity A started,
            // starting B moves the count from 1 to 2 and skips the check.
            if (numStarted == 0) {
                checkSubscription();
            }
            numStarted++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            numStarted--;
            if (numStarted == 0) {

            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Any exception while reading the state or refreshing the map is swallowed, so a
            // connectivity broadcast never crashes the process.
            try {
                Boolean connected = Utilities.hasNetworkConnection(context);
                // Only a change between connected and disconnected triggers a map refresh;
                // repeated broadcasts with the same state do nothing.
                if (connected != hasNetworkConnection) {
                    hasNetworkConnection = connected;
                    MainActivity.getInstance().refreshMap();
                }
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    /**
     * Runs the subscription lookup asynchronously, and only when a connection exists. The handler
     * notifies MainActivity only for a successful call that reports an active subscription. It
     * also requires that activity to exist and be neither finishing nor destroyed, so nothing
     * touches a torn-down screen.
     */
    public static void checkSubscription() {
        if (Utilities.hasNetworkConnection(MainApplication.context)) {
            PlacesAPI.httpSubscribeStatusHandler handler = new PlacesAPI.httpSubscribeStatusHandler() {
                @Override
                public void complete(Boolean success, String message, Boolean subscribed) {
                    if (success && subscribed) {
                        if (MainActivity.getInstance() != null) {
                            if (!MainActivity.getInstance().isFinishing() && !MainActivity.getInstance().isDestroyed()) {
                                MainActivity.getInstance().updgradeStatusChanged();
                            }
                        }
                    }
                }
            };
            new PlacesAPI.checkSubscriptionStatus(MainApplication.context, handler).execute();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }
}
