/*
 * Connects the app to its server, its on-disk caches and Mapbox offline regions through static
 * helpers and AsyncTask classes. Lookup tables are fetched as JSON and stored as serialized
 * strings under the app root, then re-read and scanned on every lookup. Images are fetched into
 * folders beside them and decoded on demand. The user's lists and offline reviews live as JSON
 * text in stored data, and each change rewrites them whole. performSync shows a HUD, waits for
 * free memory and runs performSyncOnBackground, which starts its steps one at a time and learns
 * each outcome through shared handler fields before passing a statistics object, the shape
 * displaySyncStats reads, to the caller.
 */
package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.alvavik.searchforsites.searchforsites.Database.Marker;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;
import com.alvavik.searchforsites.searchforsites.Database.PlaceDatabase;
import com.alvavik.searchforsites.searchforsites.Database.ReviewDatabase;
import com.alvavik.searchforsites.searchforsites.Database.UserDatabase;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is a static field, a static method, an interface or a nested class, so the class is
 * used as a namespace. Its static fields lastBitmap, bReportedError and dialog are shared by every
 * caller.
 */
public class PlacesAPI {
    /**
     * Passed to BitmapFactory as inBitmap by each decoder in this class, so an existing bitmap's
     * memory can be reused. While it is null, each decode allocates a new bitmap. The decoders
     * also set inMutable, which that reuse requires.
     */
    static Bitmap lastBitmap;

    /**
     * Shared flag that makes an offline map download report a failure to its callback at most
     * once. onCreate in downloadOfflineMap clears it, and the first onError or tile-limit callback
     * sets it. Because it is static, overlapping downloads share it.
     */
    static Boolean bReportedError = false;

    /**
     * Completion callback that also carries a JSON payload. performSync passes the sync
     * statistics, and uploadTempPlacePhoto passes the server's parsed reply.
     */
    public interface syncCompletionHandler {
        void complete(Boolean bSuccess, String errorMessage, JSONObject jsonObject);
    }

    /**
     * The one sync dialog this class tracks. showSyncDialog dismisses it before building a
     * replacement, so repeated calls do not stack dialogs on screen.
     */
    static Dialog dialog;

    /**
     * Gunzips a byte array into text. It reads 32 bytes at a time until read() returns -1 and
     * turns each chunk into a String with the platform default charset. Input that is not gzip
     * data makes the GZIPInputStream constructor throw IOException to the caller.
     */
    public static String decompress(byte[] bytes) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        GZIPInputStream is = new GZIPInputStream(bais, 32);
        String line;
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[32];

        while (true) {
            int readBytes = is.read(buf);
            if (readBytes == -1) {
                break;
            }
            line = new String(buf, 0, readBytes);
            sb.append(line);
        }
        is.close();
        bais.close();
        return sb.toString();
    }

    /**
     * Builds a readable device name from Build.MANUFACTURER and Build.MODEL. When the model
     * already begins with the manufacturer, ignoring case, only the model is used: manufacturer
     * "acme" with model "acme X1" gives "Acme X1". Otherwise the two are joined, so "acme" with
     * "X1" also gives "Acme X1". sendEmail sends the result as the model field.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character. Null or empty input gives "", and text that already
     * starts with an upper-case letter is returned unchanged. So "x1" becomes "X1" and "aBC"
     * becomes "ABC".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Writes obj with Java serialization to <root>/<subdirectory>/<filename>, replacing any older
     * file, and returns false on IOException. The object must be Serializable. getResourceFile
     * stores a String here, and objectFromFile later reads it back.
     */
    public static Boolean objectToFile(Object obj, String filename, String subdirectory){

        String root = Utilities.getRoot(MainApplication.getAppContext());
        String path = root + "/" + subdirectory + "/" + filename;
        File file = new File(path);
        // mkdirs() on the full path creates the missing parent folders, and also a folder at the
        // file's own name. For a new file, that folder makes createNewFile() below return false,
        // so delete() removes the empty folder and createNewFile() then makes a real file. For an
        // existing file, the same branch deletes the file and recreates it empty.
        if (!file.exists()){
            file.mkdirs();
        }

        file = new File(path);

        try {
            if (!file.createNewFile()) {
                file.delete();
                file.createNewFile();
            }

            // One serialized object is written into the freshly created, empty file, so a reader
            // gets back exactly that value and nothing older.
            ObjectOutputStream oos = new ObjectOutputStream(
            new FileOutputStream(file));

            oos.writeObject(obj);
            oos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads back the single object written by objectToFile. Returns null when the file is missing,
     * when reading fails with IOException, or when the stored class cannot be found. Callers cast
     * the result, as getResourceFile does to String.
     */
    public static Object objectFromFile(String filename, String subdirectory) {

        String root = Utilities.getRoot(MainApplication.getAppContext());
        String path = root + "/" + subdirectory + "/" + filename;
        File file = new File(path);
        Object object = null;
        if (file.exists()) {
            ObjectInputStream ois = null;
            try {
                FileInputStream input = new FileInputStream(file);
                // The finally block closes the underlying file stream whether or not
                // deserialization succeeds.
                try {
                    ois = new ObjectInputStream(input);
                    object = ois.readObject();
                } finally {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return object;
    }


    /**
     * Joins root, subdirectory and name without checking that anything exists. An empty
     * subdirectory gives a doubled slash: pathForResource("thumbs", "") yields <root>//thumbs,
     * which java.io.File normalizes to <root>/thumbs once the path is used.
     */
    public static String pathForResource(String filename, String subdirectory) {
        String root = Utilities.getRoot(MainApplication.getAppContext());
        return root + "/" + subdirectory + "/" + filename;
    }

    /**
     * True when anything, file or folder, exists at the resource path. Size is not checked, so an
     * empty file counts as present.
     */
    public static Boolean doesFileExist(String filename, String subdirectory){
        String path = pathForResource(filename,subdirectory);

        File file = new File(path);
        if(file.exists()){
            return true;
        }
        return false;
    }

    /**
     * Builds a comma-separated list of every countryID in the cached tblCountry table, saves it in
     * the selected_countries preference and returns it. Rows without a countryID are skipped. When
     * the table cannot be loaded, the preference is set to "". Example: rows with ids 3 and 7 give
     * "3,7".
     */
    public static String selectAllSupportedCountries() {
        JSONArray countryArray = getResourceFile(null, "tblCountry");
        String countryList = "";
        if (countryArray != null) {
            for (int i = 0; i < countryArray.length(); i++) {
                try {
                    JSONObject jsonObject = countryArray.getJSONObject(i);
                    if (jsonObject != null) {
                        String value = jsonObject.getString("countryID");
                        // The first id goes in without a separator, so the list never starts with
                        // a comma.
                        if (countryList.length() == 0){
                            countryList = countryList + value;
                        } else {
                            countryList = countryList + "," + value;
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        // The preference is overwritten even when the list comes out empty, replacing any earlier
        // selection.
        Utilities.savePrefs("selected_countries", countryList);
        return countryList;
    }


    /**
     * Appends to missingList the thumb name of each place whose countryID is in the
     * selected_countries preference and whose thumb is not yet in the thumbs folder. Rows lacking
     * countryID or thumb throw inside the loop and are skipped. A name shared by two rows is
     * appended twice. getMarkersDB feeds each page through here, and performSyncOnBackground
     * downloads the collected names.
     */
    public static void addMissingMarkerImagessToList(JSONArray placeArray, ArrayList<String> missingList){

        String myString = Utilities.getPrefs("selected_countries");
        // The pattern trims spaces around commas, so "3, 7" gives ["3","7"]. An empty preference,
        // which performSyncOnBackground stores when fullSync is false, splits into a single empty
        // string, so then only rows with an empty countryID qualify.
        List<String> itemsList = Arrays.asList(myString.split("\\s*,\\s*"));
        Boolean bCanCheck;

        for (int i= 0; i < placeArray.length(); i++){

            try {
                bCanCheck = false;
                JSONObject jsonObject = (JSONObject) placeArray.get(i);
                if (itemsList.contains(jsonObject.getString("countryID"))){
                    bCanCheck = true;
                }

                if (bCanCheck){
                    String imageName = jsonObject.getString("thumb");
                    if (imageName != null && imageName.length() > 0){
                        Boolean bExists = PlacesAPI.doesFileExist(imageName, "thumbs");
                        if (!bExists){
                            missingList.add(imageName);
                        }
                    }
                }
            } catch (JSONException e) {
            }

        }
    }


    /**
     * Refreshes the key table, fetches the country table if absent, then caches the userUnit
     * icons. The two downloads are started with execute(), so they run one after the other on
     * AsyncTask's serial executor, and this method does not wait for them. The userUnit list below
     * is therefore read from whatever copy of tblKey is on disk at that moment.
     */
    public static void getImportantFilesOnStartup() {

        // getResourceFile here is the nested task class, not the static method of the same name.
        // tblKey is fetched on every call, and the cached copy is replaced only if the download
        // succeeds.
        getResourceFile kFile = new PlacesAPI.getResourceFile("tblKey", "data", null, null);
        kFile.execute();

        // The check is on tblCountry, so the country table is fetched only when no copy exists
        // yet.
        Boolean keyExists = PlacesAPI.doesFileExist("tblCountry", "data");
        if (!keyExists){
            kFile = new PlacesAPI.getResourceFile("tblCountry", "data", null, null);
            kFile.execute();
        }

        // Goes through getResourceFile. On the main thread a missing tblKey simply yields null
        // here; on a background thread it is downloaded and waited for first.
        JSONArray jsonArray = getResourceList("userUnit");

        if (jsonArray != null && jsonArray.length() > 0){
            for (int i= 0; i < jsonArray.length(); i++){
                try {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    if (jsonObject != null){
                        String keyID = jsonObject.getString("keyID");
                        if (keyID != null){
                            // Each call can block this thread until the icon download finishes,
                            // because cacheIcon waits on its task.
                            cacheIconResource("userUnit", keyID);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
     }

    /**
     * Returns a cached table as a JSONArray. When the file is missing and the caller is not on the
     * main thread, it downloads the table first and waits for the result. On the main thread it
     * does not download, so a missing table gives null. It also gives null when the download fails
     * or the stored text is not a JSON array. A non-null hud shows the download label.
     */
    public static JSONArray getResourceFile(KProgressHUD hud, String filename) {

        Boolean bResourceExists = true;
        if (!doesFileExist(filename,"data")){
            // if we are running on background thread we can make it synchronous
            if (Looper.myLooper() != Looper.getMainLooper()) {

                try {
                    getResourceFile kFile = new PlacesAPI.getResourceFile(filename, "data", hud, null);
                    // execute() queues the download on AsyncTask's serial executor. get() blocks
                    // this thread until that executor has run it and returned its Boolean, so this
                    // path must not run inside a task on that same executor.
                    AsyncTask<String, Integer, Boolean> task = kFile.execute();

                    // A failed download sets this to false, which sends the method straight to the
                    // null result. If the wait is interrupted or the task throws, the flag stays
                    // true and the code tries the disk anyway.
                    bResourceExists = task.get();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }

        if (bResourceExists){
            JSONArray jsonArray = null;
            // The cast holds because the download task stores tableData.toString(), a String. A
            // missing or unreadable file gives null and so a null result.
            String data = (String)PlacesAPI.objectFromFile(filename, "data");
            if (data != null){
                try {
                    jsonArray = new JSONArray(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsonArray = null;
                }
            }
            return jsonArray;
        } else {
            return null;
        }
    }


    /**
     * Runs runnable once at least 20% of the VM's maximum heap is free. Otherwise it re-checks
     * every 5 seconds on the main looper for as long as the free share stays under 20%. It only
     * waits; it does not request a collection. When memory is already sufficient, the runnable
     * runs at once on the calling thread; after any wait, it runs on the main thread.
     */
    public static void waitForGarbageCollector(final Runnable runnable) {

        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory();
        long memUsed = rt.totalMemory() - rt.freeMemory();
        // Free share = 1 - used / max. Example: max 256 MB and used 220 MB give 1 - 0.859 = 0.141,
        // under 0.20, so it waits. Used 180 MB gives 0.297, and the runnable runs.
        double ratiofree = 1.0 - (double)memUsed / (double)maxMemory;
        // check if it's worth waiting for the garbage collector to release some memory...
        if (ratiofree <  0.20) {
            // check again in 5 seconds to give the OS some time to collect, without holding up the UI thread
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForGarbageCollector(runnable);
                }
            }, 5000);
        }
        else {
            // No delay when memory suffices: the runnable runs synchronously before
            // waitForGarbageCollector returns.
            runnable.run();
        }
    }


    /**
     * Starts a sync. It shows a non-cancellable HUD, a determinate ring for a re-sync and a
     * spinner otherwise, keeps the screen on, waits for free memory, then runs
     * performSyncOnBackground on the thread pool. The caller's completion receives the success
     * flag, the message and the statistics object after the HUD is dismissed. It shows a dialog
     * and changes window flags, so it has to be called on the main thread.
     */
    static void performSync(final Activity context, final Boolean bFullSync, final Boolean bReSync, final syncCompletionHandler completion) {

        final KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(bReSync ? KProgressHUD.Style.ANNULAR_DETERMINATE : KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Performing Sync")
                .setDetailsLabel("Contacting Server")
                .setMaxProgress(100)
                .setAutoDismiss(false)
                .setCancellable(false)
                .setSize(300, 150)
                .show();

        // This flag is cleared again only inside the wrapped handler below, once the background
        // sync reports back.
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        waitForGarbageCollector(new Runnable() {
            @Override
            public void run() {
                // Wraps the caller's completion so the HUD and the keep-screen-on flag are undone
                // for every outcome the background task reports.
                final syncCompletionHandler handler = new syncCompletionHandler() {
                    @Override
                    public void complete(Boolean bSuccess, String errorMessage, JSONObject jsonObject) {

                        // Dismissing the HUD first means that whatever the caller shows next, such
                        // as the stats dialog, is not hidden beneath it.
                        hud.dismiss();
                        completion.complete(bSuccess, errorMessage, jsonObject);
                        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                };

                // The constructor reads the four table counts, so that database work runs on
                // whichever thread runs this runnable: the caller's thread when memory was free at
                // once, otherwise the main thread.
                performSyncOnBackground task = new performSyncOnBackground(context, bFullSync, bReSync, hud, handler);
                // Running on the pool rather than the serial executor matters here. At the end of
                // the sync, cacheResources queues icon downloads on the serial executor and blocks
                // on them, which only works from a thread outside that executor. The sub-tasks it
                // starts also use the pool.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }


    /**
     * Shows the sync result dialog with the given title and message, replacing any earlier one.
     * setCancelable(false) means back presses and outside taps do nothing, so the button is the
     * only way out. The button dismisses the dialog and calls completion with true and "",
     * whatever the message said.
     */
    static public void showSyncDialog(Activity context, String title, String message, final httpCompletionHandler completion) {

        if (dialog != null) {
            dialog.dismiss();
        }

        // The theme and the sync_dialog layout must provide title_dialog, text_dialog and
        // btn_dialog, which are looked up below.
        dialog = new Dialog(context, R.style.Theme_Dialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.sync_dialog);

        ((TextView) dialog.findViewById(R.id.title_dialog)).setText(title);
        ((TextView) dialog.findViewById(R.id.text_dialog)).setText(message);

        LinearLayout button = (LinearLayout) dialog.findViewById(R.id.btn_dialog);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before completion runs, so the callback can open another
                // dialog without this one underneath.
                dialog.dismiss();
                completion.complete(true, "");
            }
        });

        dialog.show();
    }


    /**
     * Turns the statistics object from performSyncOnBackground into a dialog. If the object has an
     * "errors" array, each entry becomes one line of a "Sync Error" dialog. Otherwise the current
     * time is saved as last_sync and a summary of the non-zero counts is shown. Either way, the
     * caller's completion runs when the user presses the dialog button.
     */
    public static void displaySyncStats(Activity context, JSONObject jsonObject, httpCompletionHandler completion) {

        JSONArray jsonArray = null;

        try {
            // A missing "errors" key throws and is ignored, leaving jsonArray null, which selects
            // the success branch below.
            jsonArray = jsonObject.getJSONArray("errors");
        } catch (JSONException e) {
        }

        int addedMarkers = 0;
        int addedReviews = 0;
        int addedUsers= 0;
        int addedPlaces =0;
        int modifiedMarkers= 0;
        int modifiedReviews= 0;
        int modifiedUsers= 0;
        int modifiedPlaces= 0;

        try {
            // The added counts are read before getBoolean, so they survive if "reSync" is missing
            // and getBoolean throws; in that case the modified counts stay 0.
            addedMarkers = jsonObject.optInt("addedMarkers"); // 0 if value is not defined
            addedReviews = jsonObject.optInt("addedReviews");
            addedUsers = jsonObject.optInt("addedUsers");
            addedPlaces = jsonObject.optInt("addedPlaces");
            // A re-sync rebuilds tables from scratch, so only plain syncs show modified counts.
            // These keys come from whatever the import steps wrote into the shared results object,
            // and optInt gives 0 where they are absent.
            if (!jsonObject.getBoolean("reSync")){
                modifiedMarkers = jsonObject.optInt("modifiedMarkers");
                modifiedReviews = jsonObject.optInt("modifiedReviews");
                modifiedUsers = jsonObject.optInt("modifiedUsers");
                modifiedPlaces = jsonObject.optInt("modifiedPlaces");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String errorString= "";

        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String value = jsonArray.getString(i);
                    // Each error line ends in a newline, so two errors "a" and "b" give "a\nb\n".
                    errorString = errorString +  String.format("%s\n", value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The error branch skips the last_sync update, so the time of the previous successful
            // sync is kept.
            showSyncDialog(context,"Sync Error", errorString, completion);
        }
        else {
            // The sum mixes signs, so +5 markers and -5 reviews add up to 0: the header then says
            // no new data, yet both lines below are still printed. Example: addedMarkers 5 and
            // addedReviews -2 give 3 and the plain header.
            int totalChanges = addedMarkers + addedReviews+ addedUsers + addedPlaces + modifiedMarkers + modifiedUsers + modifiedReviews + modifiedPlaces;
            // Stored as text, in milliseconds since the epoch; new Date(t).getTime() returns t
            // unchanged.
            Utilities.savePrefs("last_sync", "" + (new Date(System.currentTimeMillis()).getTime()));

            String messageString = "";
            if (totalChanges == 0){
                messageString = "Synchronization completed successfully\n\nNo new data available!";
            } else {
                messageString = "Synchronization completed successfully\n\n";
            }

            // Counts are final minus initial table sizes, so a negative value means the table
            // shrank: addedMarkers -15 prints "15 new markers removed".
            if (addedMarkers != 0){
                if (addedMarkers >= 0){
                    messageString += String.format("%d new markers added\n", addedMarkers);
                } else {
                    int delta = Math.abs(addedMarkers);
                    messageString += String.format("%d new markers removed\n", delta);
                }
            }
            if (modifiedMarkers != 0){
                messageString += String.format("%d markers modified\n", modifiedMarkers);
            }
            if (addedReviews != 0){
                if (addedReviews >= 0 ){
                    messageString += String.format("%d new reviews added\n", addedReviews);
                } else {
                    int delta = Math.abs(addedReviews);
                    messageString += String.format("%d new reviews removed\n", delta);
                }
            }
            if (modifiedReviews != 0){
                messageString += String.format("%d reviews modified\n", modifiedReviews);
            }
            // The users table counts are worded as resources in the message shown to the user.
            if (addedUsers != 0){
                if (addedUsers >= 0){
                    messageString += String.format("%d new resources added\n", addedUsers);
                } else {
                    int delta = Math.abs(addedUsers);
                    messageString += String.format("%d new resources removed\n", delta);
                }
            }
            if (modifiedUsers != 0){
                messageString += String.format("%d resources modified\n", modifiedUsers);
            }
            if (addedPlaces != 0){
                if (addedPlaces >= 0){
                    messageString += String.format("%d new places added\n", addedPlaces);
                } else {
                    int delta = Math.abs(addedPlaces);
                    messageString += String.format("%d new places removed\n", delta);
                }
            }
            if (modifiedPlaces != 0){
                messageString += String.format("%d places modified\n", modifiedPlaces);
            }

            showSyncDialog(context,"Sync Complete", messageString, completion);
        }
    }


    /**
     * General outcome callback: a success flag plus a message. Several tasks set the message to an
     * error text on failure, and some set it to an id on success.
     */
    public interface httpCompletionHandler {
        void complete(Boolean bSuccess, String errorMessage);
    }


    /**
     * Returns the rows of the cached tblKey whose "category" equals title, ignoring case, in table
     * order. Gives null when tblKey cannot be loaded and an empty array when nothing matches. Rows
     * without a category throw inside the loop and are skipped.
     */
    public static JSONArray getResourceList(String title) {

        JSONArray jsonArray = null;
        JSONArray array = getResourceFile(null, "tblKey");
        if (array != null){

            jsonArray = new JSONArray();

            for (int i= 0; i < array.length(); i++){
                try {
                    JSONObject jsonObject = (JSONObject) array.get(i);
                    if (jsonObject != null){
                        String value = jsonObject.getString("category");
                        if (value.equalsIgnoreCase(title)){
                            jsonArray.put(jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonArray;
    }


    /**
     * Applies the same filter as getResourceList, but on the "filterGroup" field. Rows lacking
     * that field are skipped.
     */
    public static JSONArray getResourceListByGroup(String title) {

        JSONArray jsonArray = null;
        JSONArray array = getResourceFile(null, "tblKey");
        if (array != null){

            jsonArray = new JSONArray();

            for (int i= 0; i < array.length(); i++){
                try {
                    JSONObject jsonObject = (JSONObject) array.get(i);
                    if (jsonObject != null){
                        String value = jsonObject.getString("filterGroup");
                        if (value.equalsIgnoreCase(title)){
                            jsonArray.put(jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonArray;
    }


    /**
     * Ensures the icon file is on disk in subdirectory, fetching it from the server's icon folder
     * when it is missing. Returns true at once for an existing file. Otherwise it returns the
     * download task's result: false when the server sent no length or the download failed, and
     * null when the wait was interrupted or the task threw. getMarkerImage also comes through
     * here, so a missing marker image is fetched from this icon folder.
     */
    public static Boolean cacheIcon(String subdirectory, String iconName){
        // places the icon in the given subdirectory
        Boolean bStatus = true;

        // first check for a local file
        Boolean bFileExists = doesFileExist(iconName, subdirectory);
        if (bFileExists){
            return bStatus;
        } else {
            // A one-element list lets the multi-file downloader fetch a single icon; with
            // terminateOnError set, its result reflects that one file.
            ArrayList<String> iconList = new ArrayList<>();
            iconList.add(iconName);
            try {
                DownloadFilesFromURL kFile = new DownloadFilesFromURL(iconList, subdirectory, "https://www.placefinder.example/mobile/img/icons", true, null, null);
                // execute() puts the download on AsyncTask's serial executor, and get() blocks
                // this thread until it has run. Calling this from a task already running on that
                // executor would leave the wait unable to end.
                AsyncTask<String, Integer, Boolean> task = kFile.execute();
                return task.get();

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            return null;
        }

    }


    /**
     * Ensures <markerName>.png is in subdirectory, fetching it from the server's pin images when
     * it is missing. Unlike cacheIcon, it waits at most one second. On timeout it returns null
     * while the download carries on in the background, so the file can appear later. Returns true
     * for an existing file and the task's result otherwise.
     */
    public static Boolean cacheMarkerImage(String subdirectory, String markerName){

        String iconName = markerName + ".png";

        Boolean bStatus = true;

        // first check for a local file
        Boolean bFileExists = doesFileExist(iconName, subdirectory);
        if (bFileExists){
            return bStatus;
        } else {
            ArrayList<String> imageList = new ArrayList<>();
            imageList.add(iconName);
            try {
                DownloadFilesFromURL kFile = new DownloadFilesFromURL(imageList, subdirectory, "https://www.placefinder.example/mobile/img/pins",true, null, null);
                AsyncTask<String, Integer, Boolean> task = kFile.execute();
                // get with a timeout throws TimeoutException after 1000 ms but does not cancel the
                // task, which keeps writing the file.
                return task.get(1000, TimeUnit.MILLISECONDS);

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
            return null;
        }
    }



    /**
     * Decodes <markerName>.png from the markers folder, downloading it through cacheIcon if
     * absent, and scales it for the screen. Returns null when the file cannot be obtained or
     * decoded.
     */
    public static Bitmap getMarkerImage(String markerName){

        String myImageName = markerName + ".png";

        Bitmap bitmap = null;

        Boolean bFileExists = cacheIcon("markers", myImageName);
        if (bFileExists) {

            String path = PlacesAPI.pathForResource(myImageName, "markers");
            if (path != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inBitmap = lastBitmap;
                options.inMutable = true;
                DisplayMetrics metrics = Mapbox.getApplicationContext().getResources().getDisplayMetrics();

                // With inDensity at 160 dpi (DENSITY_DEFAULT) and the target at the screen's
                // density, the decoder scales by densityDpi / 160. A 32x32 pixel file becomes
                // 96x96 on a 480 dpi screen and stays 32x32 on a 160 dpi screen, where inDensity
                // equals inScreenDensity.
                options.inScreenDensity = metrics.densityDpi;
                options.inTargetDensity = metrics.densityDpi;
                options.inDensity = DisplayMetrics.DENSITY_DEFAULT;

                bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null){
                    return bitmap;
                }
            }
        }


        return null;
    }


    /**
     * Returns the thumbnail bitmap for a place. When the file is missing, it downloads it into the
     * thumbs folder from the server's default images and waits for the download with no time
     * limit. It decodes without density scaling and returns null when the file cannot be fetched
     * or decoded.
     */
    public static Bitmap getPlaceThumbImage(String myImageName){

        Bitmap bitmap = null;

        Boolean bFileExists = PlacesAPI.doesFileExist(myImageName,"thumbs");
        if (!bFileExists){

            ArrayList<String> imageList = new ArrayList<>();
            imageList.add(myImageName);
            try {
                DownloadFilesFromURL kFile = new DownloadFilesFromURL(imageList, "thumbs", "https://www.placefinder.example/mobile/img/default",true, null, null);
                // Blocks until the serial executor has run the download. The last catch turns any
                // other failure into a log line and leaves bFileExists false.
                AsyncTask<String, Integer, Boolean> task = kFile.execute();
                bFileExists = task.get();

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }
        }

        if (bFileExists){

            String path = PlacesAPI.pathForResource(myImageName, "thumbs");
            if (path != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inBitmap = lastBitmap;
                options.inMutable = true;
                bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null){
                    return bitmap;
                }
            }
        }
        return null;
    }

    /**
     * Shows the bundled no-image drawable in imageView. The bitmap is decoded once, kept in
     * ImageCache under "noimage" and reused. Decoding and cache access run on AsyncTask's serial
     * executor; the view is updated on the UI thread.
     */
    public static void addNoImage(Context context, ImageView imageView){

        final Context myContext = context;
        final ImageView myImageView = imageView;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                final ImageCache cache = ImageCache.getInstance();
                Bitmap bitmap = cache.getImageFromWarehouse("noimage");
                if (bitmap == null){
                    bitmap = BitmapFactory.decodeResource(myContext.getResources(),R.drawable.noimage);
                    cache.addImageToWarehouse("noimage", bitmap);
                }

                // The next statement casts myContext to Activity to reach runOnUiThread, so the
                // context passed in must be an Activity; any other Context throws
                // ClassCastException on the background thread.
                final Bitmap myBitmap = bitmap;

                ((Activity)myContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (myBitmap != null){
                            myImageView.setImageBitmap(myBitmap);
                            // Sets a light grey background (224,224,224) and an opaque grey filter
                            // (192,192,192). setColorFilter(int) uses SRC_ATOP, so every visible
                            // pixel of the image is painted that grey, leaving a flat grey
                            // silhouette on the lighter background.
                            myImageView.setBackgroundColor(Color.rgb(224, 224, 224));
                            myImageView.setColorFilter(Color.argb(255, 192, 192, 192));
                        }
                    }
                });
            }
        });
    }


    /**
     * Ensures a resource icon named <category>_<iconID>.png is in the resources folder;
     * ("userUnit", "7") looks for userUnit_7.png. Returns whatever cacheIcon returns.
     */
    public static Boolean cacheIconResource(String category, String iconID){

        String iconName = category + "_" + iconID + ".png";
        return cacheIcon("resources", iconName);
    }

    /**
     * Returns the icon bitmap for category and iconID. It tries ImageCache first, then the
     * resources folder, downloading through cacheIcon if needed. A decoded icon is put into
     * ImageCache under its file name, so later calls skip the disk. Any exception, including one
     * from a failed download, gives null.
     */
    public static Bitmap getIconResource(String category, String iconID) {

        String iconName = category + "_" + iconID + ".png";

        ImageCache cache = ImageCache.getInstance();
        Bitmap bmp = cache.getImageFromWarehouse(iconName);
        if (bmp != null){
            return bmp;
        } else {

            try {
                Boolean bFileExists = cacheIcon("resources", iconName);
                if (bFileExists) {

                    String path = PlacesAPI.pathForResource(iconName, "resources");
                    if (path != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inBitmap = lastBitmap;
                        options.inMutable = true;
                        // Requests RGB_565, which stores each pixel in 2 bytes instead of the 4 of
                        // ARGB_8888, halving the memory a cached icon holds.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        bmp = BitmapFactory.decodeFile(path, options);
                        if (bmp != null) {
                            cache.addImageToWarehouse(iconName, bmp);
                            return bmp;
                        }
                    }
                }
            } catch (Exception ex){

            }
        }
        return null;
    }

    /**
     * Caches the userUnit icons, but only when tblKey can be loaded. tblKey is read twice: once
     * for this check and again inside getResourceList.
     */
    public static void cacheImportantResources() {

        JSONArray array = getResourceFile(null, "tblKey");
        if (array != null){
            JSONArray jsonArray = getResourceList("userUnit");
            if (jsonArray != null){
                for (int i= 0; i < jsonArray.length(); i++){
                    try {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                        if (jsonObject != null){
                            String keyID = jsonObject.getString("keyID");
                            if (keyID != null){
                                cacheIconResource("userUnit", keyID);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Downloads every icon the tables list: resource icons for five categories, rate icons for the
     * acsiRate rows and marker images for every tblMarkerType row. Each download blocks this
     * thread, marker images for up to one second each, so the run time grows with the number of
     * rows. performSyncOnBackground calls it from its pool thread as the last sync step.
     */
    public static void cacheResources() {
        final String partners = "partners";
        final String facilities = "facilities";
        final String locations = "locations";
        final String units = "units";
        final String userunit = "userUnit";

        final String[] keys = {facilities, locations, units, partners, userunit};

        // The result is discarded. On a background thread, the call's effect is to download tblKey
        // if no copy exists, so the lookups below have data.
        PlacesAPI.getResourceFile(null, "tblKey");

        int length = keys.length;
        for (int i = 0; i < length; i++) {
            String category = keys[i];
            // Each getResourceList call reads and parses tblKey from disk again.
            JSONArray list = PlacesAPI.getResourceList(category);
            if (list != null) {
                for (int j = 0; j < list.length(); j++) {
                    try {
                        JSONObject obj = (JSONObject) list.get(j);
                        if (obj != null) {
                            String iconName = obj.getString("keyID");
                            if (iconName != null) {
                                cacheIconResource(category, iconName);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // cache acsi
        {
            // Rows come from the acsiRate category but are stored with the prefix acsi, as
            // acsi_<keyID>.png, the name getIconResource("acsi", keyID) looks for.
            String category = "acsi";
            JSONArray list = PlacesAPI.getResourceList("acsiRate");
            if (list != null) {
                for (int j = 0; j < list.length(); j++) {
                    try {
                        JSONObject obj = (JSONObject) list.get(j);
                        if (obj != null) {
                            String iconName = obj.getString("keyID");
                            if (iconName != null) {
                                cacheIconResource(category, iconName);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        //Cache markers
        {
            JSONArray list = PlacesAPI.getResourceFile(null, "tblMarkerType");
            if (list != null) {
                for (int j = 0; j < list.length(); j++) {
                    try {
                        JSONObject obj = (JSONObject) list.get(j);
                        if (obj != null) {
                            String iconName = obj.getString("ID");
                            if (iconName != null) {
                                // Marker images are named <ID>.png in the markers folder. A
                                // timeout leaves that image to finish downloading in the
                                // background while the loop moves on.
                                cacheMarkerImage("markers", iconName);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Returns the first tblCountry row whose countryID equals countryID, ignoring case, or null
     * when none matches or the table cannot be loaded. Every call reads and parses the whole table
     * file.
     */
    public static JSONObject getDataForCountry(String countryID) {
        String category = "tblCountry";
        JSONArray list = PlacesAPI.getResourceFile(null, category);
        if (list != null) {
            for (int j = 0; j < list.length(); j++) {
                try {
                    JSONObject obj = (JSONObject) list.get(j);
                    if (obj != null) {
                        String c_countryID = obj.getString("countryID");
                        if (c_countryID.equalsIgnoreCase(countryID)) {

                            return obj;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Runs the same scan as getDataForCountry and returns that row's countryName. A matching row
     * without countryName throws inside the loop, and the scan moves on.
     */
    public static String getDescriptionForCountryID(String countryID) {
        String category = "tblCountry";
        JSONArray list = PlacesAPI.getResourceFile(null, category);
        if (list != null) {
            for (int j = 0; j < list.length(); j++) {
                try {
                    JSONObject obj = (JSONObject) list.get(j);
                    if (obj != null) {
                        String c_countryID = obj.getString("countryID");
                        if (c_countryID.equalsIgnoreCase(countryID)) {

                            return obj.getString("countryName");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * Scans tblUnitType for a unitTypeID equal to unitTypeID, ignoring case, and returns its
     * unitTypeDescription, or null.
     */
    public static String getDescriptionForUnitTypeID(String unitTypeID) {
        String category = "tblUnitType";
        JSONArray list = PlacesAPI.getResourceFile(null, category);
        if (list != null) {
            for (int j = 0; j < list.length(); j++) {
                try {
                    JSONObject obj = (JSONObject) list.get(j);
                    if (obj != null) {
                        String c_markerTypeID = obj.getString("unitTypeID");
                        if (c_markerTypeID.equalsIgnoreCase(unitTypeID)) {
                            return obj.getString("unitTypeDescription");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    /**
     * Returns field nameKey of the tblKey row whose category and keyID both match exactly, case
     * included. If nothing matches, or the match lacks nameKey, userUnit ids fall back to the
     * unitTypeDescription in tblUnitType; other categories give null.
     */
    public static String getDescriptionForResource(String category, String keyID, String nameKey) {
        String tbl = "tblKey";
        JSONArray list = PlacesAPI.getResourceFile(null, tbl);
        if (list != null) {
            for (int j = 0; j < list.length(); j++) {
                try {
                    JSONObject obj = (JSONObject) list.get(j);
                    if (obj != null) {
                        String c_category = obj.getString("category");
                        String c_keyID = obj.getString("keyID");

                        if (category.equals(c_category)) {
                            if (c_keyID.equals(keyID)) {
                                return obj.getString(nameKey);

                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }
        }

        // Reached only when tblKey had no usable match. Here the keyID is compared with unitTypeID
        // case-sensitively.
        if (category.equals("userUnit")) {
            tbl = "tblUnitType";
            list = PlacesAPI.getResourceFile(null, tbl);
            if (list != null) {
                for (int j = 0; j < list.length(); j++) {
                    try {
                        JSONObject obj = (JSONObject) list.get(j);
                        if (obj != null) {
                            String c_markerTypeID = obj.getString("unitTypeID");
                            if (c_markerTypeID.equals(keyID)) {
                                return obj.getString("unitTypeDescription");
                            }
                        }
                    } catch (JSONException e) {

                    }
                }
            }

        }

        return null;
    }

    /**
     * Returns the profileType text for a profile id from tblProfileType. An id that parses to 0,
     * such as "0" or "00", returns "" without reading the table. A non-numeric or null id throws
     * NumberFormatException to the caller. Rows are matched against the original text, so "07"
     * would not match a row stored as "7".
     */
    public static String getDescriptionForProfileID(String profileID) {
        int cid = Integer.parseInt(profileID);
        if (cid == 0) {
            return "";
        }
        String category = "tblProfileType";
        JSONArray list = PlacesAPI.getResourceFile(null, category);
        if (list != null) {
            for (int j = 0; j < list.length(); j++) {
                try {
                    JSONObject obj = (JSONObject) list.get(j);
                    if (obj != null) {
                        String c_markerTypeID = obj.getString("profileID");
                        if (c_markerTypeID.equalsIgnoreCase(profileID)) {
                            return obj.getString("profileType");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns the ShortDescription of the tblMarkerType row whose ID matches, ignoring case, or
     * null.
     */
    public static String getDescriptionForType(String markerTypeID) {
        String category = "tblMarkerType";
        JSONArray list = PlacesAPI.getResourceFile(null, category);
        if (list != null) {
            for (int j = 0; j < list.length(); j++) {
                try {
                    JSONObject obj = (JSONObject) list.get(j);
                    if (obj != null) {
                        String c_markerTypeID = obj.getString("ID");
                        if (c_markerTypeID.equalsIgnoreCase(markerTypeID)) {
                            return obj.getString("ShortDescription");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns the typeGroup of the matching tblMarkerType row. optInt gives 0 when the field is
     * missing or not numeric, and 0 is also the result when no row matches, so a 0 does not tell
     * these cases apart.
     */
    public static int getGroupForType(String markerTypeID) {
        String category = "tblMarkerType";
        JSONArray list = PlacesAPI.getResourceFile(null, category);
        if (list != null) {
            for (int j = 0; j < list.length(); j++) {
                try {
                    JSONObject obj = (JSONObject) list.get(j);
                    if (obj != null) {
                        String c_markerTypeID = obj.getString("ID");
                        if (c_markerTypeID.equalsIgnoreCase(markerTypeID)) {
                            return obj.optInt("typeGroup");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Stores the whole user record as JSON text under the key userDetail. getUserDetails and
     * getUserInfo read it back, and the account tasks below read it, modify it and save it again.
     */
    public static void saveUserDetails(JSONObject data) {
        Utilities.storeData(MainApplication.getAppContext(), "userDetail", data.toString());
    }

    /**
     * Parses the stored user record; null when nothing is stored or the text is not a JSON object.
     * Each call returns a new object, so edits must be saved back with saveUserDetails.
     */
    public static JSONObject getUserDetails() {
        String data = (String) Utilities.getStoredData(MainApplication.getAppContext(), "userDetail");
        if (data != null) {
            try {
                return new JSONObject(data);

            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns one field of the stored user record as text, or null when there is no record, the
     * key is missing or its value is JSON null. getString turns numbers into text, so an id_user
     * of 42 comes back as "42".
     */
    public static String getUserInfo(String key) {
        JSONObject data = getUserDetails();
        if (data != null) {

            try {
                // isNull is true both for a missing key and for an explicit JSON null, so both
                // give null.
                if (!data.isNull(key)){
                    return data.getString(key);
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Removes userDetail from the private preferences file named root with apply(), which commits
     * in the background, then stores an empty list array.
     */
    public static void performLogOut() {
        SharedPreferences prefs = MainApplication.getAppContext().getSharedPreferences("root", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("userDetail");
        editor.apply();
        // the lists are the user's: the next login must not merge them into another account
        Utilities.storeData(MainApplication.getAppContext(), "myLists", new JSONArray().toString());
    }

    /**
     * Shows a cached profile picture or fetches it. If iconName is already in the profile folder,
     * it is decoded into imageView when one is given, and true is returned. Otherwise a download
     * starts on the thread pool and the method returns null at once; when the download succeeds,
     * the handler decodes the file into imageView. performLogin passes a null view, so only the
     * file is fetched.
     */
    public static Boolean assignProfileImage(String iconName, String url, final ImageView imageView) {

        Boolean exists = PlacesAPI.doesFileExist(iconName, "profile");
        if (exists) {
            if (imageView != null) {
                Bitmap b = BitmapFactory.decodeFile(PlacesAPI.pathForResource(iconName, "profile"));

                if (b != null) {
                    imageView.setImageBitmap(b);
                }
            }
            return true;
        }

        String baseStr = "https://www.camp-directory.example/images/%s";

        // url fills the placeholder of the base address, and the downloader appends "/" and the
        // file name, so ("a.jpg", "avatars") fetches <base>/avatars/a.jpg into profile/a.jpg.
        String urlString = String.format(baseStr, url);

        ArrayList<String> imagesToDownload = new ArrayList<String>();
        imagesToDownload.add(iconName);

        // Runs from the download's onPostExecute on the UI thread, which is where setting the
        // image on the view is allowed.
        httpCompletionHandler method = new httpCompletionHandler() {
            @Override
            public void complete(Boolean status, String message) {
                if (status) {
                    if (imageView != null) {
                        Bitmap b = BitmapFactory.decodeFile(pathForResource(iconName, "profile"));

                        if (b != null) {
                            imageView.setImageBitmap(b);
                        }
                    }
                }
            }
        };


        // background download images if they do not exist

        new PlacesAPI.DownloadFilesFromURL(imagesToDownload, "profile", urlString, true, null, method).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
        return null;
    }

    /**
     * Returns the stored lists as a JSONArray and never null: missing or unparseable data gives a
     * new empty array. Each entry is an object with a name, an id and, once a marker is added, a
     * markers array of ids. Each list helper below reads this afresh and, when it changes
     * something, writes the whole array back through saveLists.
     */
    public static JSONArray getUserLists() {
        JSONArray listArray = null;

        String str = (String) Utilities.getStoredData(MainApplication.getAppContext(), "myLists");
        if (str != null) {
            try {
                listArray = new JSONArray(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (listArray == null) {
            listArray = new JSONArray();
        }
        return listArray;
    }

    public static void saveLists(JSONArray lists) {
        Utilities.storeData(MainApplication.getAppContext(), "myLists", lists.toString());
    }

    /**
     * Appends a list with a name and an id but no markers key, without checking for an existing
     * list of that name. Readers that call getJSONArray("markers") skip such a list until
     * addMarker gives it an array.
     */
    public static Boolean addEmptyMarkerList(String name, String listid) {
        JSONArray lists = getUserLists();
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", name);
            obj.put("id", listid);
            lists.put(obj);
            saveLists(lists);
            return true;
        } catch (JSONException e) {}
        return true;
    }

    /**
     * Deletes the first list whose name matches, ignoring case, and saves; returns false when none
     * matches. JSONArray.remove needs API level 19 or later.
     */
    public static Boolean removeList(String name) {
        JSONArray lists = getUserLists();
        for (int i = 0; i < lists.length(); i++) {
            try {
                JSONObject list = lists.getJSONObject(i);
                if (list.getString("name").equalsIgnoreCase(name)) {
                    lists.remove(i);
                    saveLists(lists);
                    return true;
                }
            }catch (JSONException e) {

            }
        }
        return false;
    }
    /**
     * Empties the markers of the first list whose name matches, ignoring case, keeping the list
     * itself and its id. Returns false when none matches.
     */
    public static Boolean clearList(String name) {
        JSONArray lists = getUserLists();
        for (int i = 0; i < lists.length(); i++) {
            try {
                JSONObject list = lists.getJSONObject(i);
                if (list.getString("name").equalsIgnoreCase(name)) {
                    JSONArray markers = new JSONArray();
                    list.put("markers", markers);
                    saveLists(lists);
                    return true;
                }
            }catch (JSONException e) {

            }
        }
        return false;
    }

    /**
     * Renames the first list whose name matches currentName, ignoring case. It does not check
     * whether newName is already in use, and returns false when nothing matches.
     */
    public static Boolean renameList(String currentName, String newName) {
        JSONArray lists = getUserLists();
        for (int i = 0; i < lists.length(); i++) {
            try {
                JSONObject list = lists.getJSONObject(i);
                if (list.getString("name").equalsIgnoreCase(currentName)) {
                    list.put("name",newName);
                    saveLists(lists);
                    return true;
                }
            }catch (JSONException e) {

            }
        }
        return false;
    }

    /**
     * Collects the marker ids of all lists into one list of ints. A marker in two lists appears
     * twice, and optInt turns an id that is not numeric into 0, so ["12","x"] gives 12 and 0.
     * Lists without a markers array are skipped.
     */
    public static ArrayList<Number> getFavouriteMarkersList() {
        JSONArray lists = getUserLists();
        ArrayList<Number> result = new ArrayList<Number>();
        for (int i = 0; i < lists.length(); i++) {
            try {
                JSONObject object = lists.getJSONObject(i);
                JSONArray items = object.getJSONArray("markers");
                if (items != null) {
                    for (int ii = 0; ii < items.length(); ii++) {
                        int itemID = items.optInt(ii);
                        result.add(itemID);
                    }
                }
            } catch (JSONException e) {

            }
        }
        return result;
    }

    /**
     * True when any list holds markerID, compared as text ignoring case. Lists without markers are
     * skipped.
     */
    public static Boolean isMarkerInAnyListEx(String markerID) {
        JSONArray lists = getUserLists();
        for (int i = 0; i < lists.length(); i++) {
            try {
                JSONObject object = lists.getJSONObject(i);
                JSONArray markers = object.getJSONArray("markers");
                if (markers != null) {
                    for (int ii = 0; ii < markers.length(); ii++) {
                        String dataMarkerID = markers.getString(ii);
                        if (dataMarkerID.equalsIgnoreCase(markerID)) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }
        return false;
    }

    /**
     * Returns the names of the lists holding markerID. The inner loop does not stop at a hit, so a
     * list that holds the id twice contributes its name twice.
     */
    public static JSONArray isMarkerInAnyList(String markerID) {
        JSONArray lists = getUserLists();
        JSONArray listNames = new JSONArray();
        for (int i = 0; i < lists.length(); i++) {
            try {
                JSONObject object = lists.getJSONObject(i);
                JSONArray markers = object.getJSONArray("markers");
                if (markers != null) {
                    for (int ii = 0; ii < markers.length(); ii++) {
                        String dataMarkerID = markers.getString(ii);
                        if (dataMarkerID.equalsIgnoreCase(markerID)) {
                            listNames.put(object.get("name"));
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }
        return listNames;
    }

    /**
     * Counts the lists that hold markerID. The break makes each list count at most once, so two
     * lists give 2 however often the id repeats inside them.
     */
    public static int markerInListCount(String markerID) {
        JSONArray lists = getUserLists();
        int cnt = 0;
        JSONArray listNames = new JSONArray();
        for (int i = 0; i < lists.length(); i++) {
            try {
                JSONObject object = lists.getJSONObject(i);
                JSONArray markers = object.getJSONArray("markers");
                if (markers != null) {
                    for (int ii = 0; ii < markers.length(); ii++) {
                        String dataMarkerID = markers.getString(ii);
                        if (dataMarkerID.equalsIgnoreCase(markerID)) {
                            cnt += 1;
                            break;
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }
        return cnt;
    }

    public static ArrayList<String> getListNames() {
        JSONArray lists = getUserLists();
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < lists.length(); i++) {
            try {
                JSONObject object = lists.getJSONObject(i);
                if (object != null) {
                    String name = object.getString("name");
                    result.add(name);
                }
            } catch (JSONException e) {

            }
        }
        return result;
    }

    /**
     * Removes the first occurrence of markerID from the first list named name, ignoring case, and
     * saves. Returns false when the list or the id is not found.
     */
    public static Boolean deleteMarkerFromList(String markerID, String name) {
        JSONArray lists = getUserLists();
        for (int i = 0; i < lists.length(); i++) {
            try {
                JSONObject object = lists.getJSONObject(i);
                String c_name = object.getString("name");
                if (c_name.equalsIgnoreCase(name)) {
                    JSONArray markers = object.getJSONArray("markers");
                    if (markers != null) {
                        for (int j = 0; j < markers.length(); j++) {
                            String dataID = markers.getString(j);
                            if (dataID.equalsIgnoreCase(markerID)) {
                                markers.remove(j);
                                object.put("markers", markers);
                                lists.put(i, object);
                                saveLists(lists);
                                return true;
                            }
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }
        return false;
    }

    /**
     * True when a list whose name matches, ignoring case, holds markerID. syncLists uses this to
     * decide which old markers to add back.
     */
    public static Boolean isMarkerInList(String markerID, String name) {
        JSONArray lists = getUserLists();
        for (int i = 0; i < lists.length(); i++) {
            try {
                JSONObject object = lists.getJSONObject(i);
                String c_name = object.getString("name");
                if (c_name.equalsIgnoreCase(name)) {
                    JSONArray markers = object.getJSONArray("markers");
                    if (markers != null) {
                        for (int j = 0; j < markers.length(); j++) {
                            String dataID = markers.getString(j);
                            if (dataID.equalsIgnoreCase(markerID)) {
                                return true;
                            }
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }
        return false;
    }
    /**
     * Returns the ids of the first list named name as a comma-separated string: markers ["3","9"]
     * give "3,9". Returns "" when no such list exists or it is empty.
     */
    public static String getMarkersInList(String name) {
        JSONArray lists = getUserLists();
        String markersStr = "";
        for (int i = 0; i < lists.length(); i++) {
            try {
                JSONObject object = lists.getJSONObject(i);
                String c_name = object.getString("name");
                if (name.equalsIgnoreCase(c_name)) {
                    JSONArray markers = object.getJSONArray("markers");
                    if (markers != null) {
                        for (int j = 0; j < markers.length(); j++) {
                            String dataID = markers.getString(j);
                            // Only the first id goes in without a leading comma.
                            if (j > 0) {
                                markersStr += "," + dataID;
                            } else {
                                markersStr += dataID;
                            }

                        }
                    }
                    return markersStr;
                }
            } catch (JSONException e) {

            }
        }
        return "";
    }

    /**
     * Appends markerID to the first list whose name matches, ignoring case, creates its markers
     * array if needed, and saves. Repeats are not checked, so adding an id twice stores it twice.
     * If no list matches, a new list {name, id: listID, markers: [markerID]} is appended, so
     * listID is used only in that case. Returns the saved array, or null if building the new list
     * fails.
     */
    public static JSONArray addMarker(String markerID, String name, String listID) {
        JSONArray lists = getUserLists();

        for (int i = 0; i < lists.length(); i++) {
            try {
                JSONObject object = lists.getJSONObject(i);
                String c_name = object.getString("name");
                if (name.equalsIgnoreCase(c_name)) {
                    // optJSONArray accepts lists made by addEmptyMarkerList, which have no markers
                    // key yet.
                    JSONArray markers = object.optJSONArray("markers");
                    if (markers == null) {
                        markers = new JSONArray();
                    }
                    markers.put(markerID);
                    object.put("markers", markers);
                    lists.put(i, object);
                    saveLists(lists);
                    return lists;
                }
            } catch (JSONException e) {

            }
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("name", name);
            obj.put("id", listID);
            JSONArray arr = new JSONArray();
            arr.put(markerID);
            obj.put("markers", arr);
            lists.put(obj);
            saveLists(lists);
            return lists;
        } catch (JSONException e) {

        }
        return null;
    }

    /**
     * Replaces the stored lists with the server's lists, then merges local additions back, all on
     * AsyncTask's serial executor. It snapshots the current lists, stores an empty array and
     * rebuilds the lists from to_merge (listName, listID, markers). Then each snapshot marker
     * missing from the rebuilt list of the same name is added again and, when online, uploaded. A
     * marker deleted on the server but still in the snapshot therefore comes back and is sent
     * again.
     */
    public static void syncLists(final JSONArray to_merge) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                JSONArray currentArray = getUserLists();

                JSONArray array = new JSONArray();
                // Stored empty so the addMarker and addEmptyMarkerList calls below start from
                // nothing. Each of them reads, changes and writes the whole stored array.
                Utilities.storeData(MainApplication.getAppContext(), "myLists", array.toString());

                for (int i = 0; i < to_merge.length(); i++) {
                    try {
                        JSONObject obj = to_merge.getJSONObject(i);
                        if (obj != null) {
                            String listName = obj.getString("listName");
                            String listID = obj.getString("listID");
                            // A server list without a markers key throws here and is dropped; a
                            // list with an empty array is kept through addEmptyMarkerList.
                            JSONArray markers = obj.getJSONArray("markers");
                            if (markers != null){
                                if (markers.length()>0){
                                    for (int j = 0; j < markers.length(); j++) {
                                        String markerID = markers.getString(j);
                                        if (markerID != null) {
                                            addMarker(markerID, listName, listID);
                                        }
                                    }
                                } else {
                                    addEmptyMarkerList(listName, listID);
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (currentArray != null){
                    if (currentArray.length() > 0){
                        // Old lists are matched to new ones by name through isMarkerInList and
                        // addMarker, so an old list's id is used only when its name no longer
                        // exists.
                        for (int i = 0; i < currentArray.length(); i++) {
                            try {
                                JSONObject object = currentArray.getJSONObject(i);
                                String listName = object.getString("name");
                                String listID = object.getString("id");
                                JSONArray markers = object.getJSONArray("markers");
                                if (markers != null) {
                                    for (int j = 0; j < markers.length(); j++) {
                                        String markerID = markers.getString(j);
                                        if (markerID != null) {
                                            Boolean contains = isMarkerInList(markerID, listName);
                                            if (!contains) {
                                                addMarker(markerID, listName, listID);
                                                // Only markers added back here reach the upload;
                                                // markers already in the server's copy are not sent
                                                // again.
                                                if (Utilities.hasNetworkConnection(MainApplication.getAppContext())) {
                                                    // Sends the restored marker to the server on the
                                                    // serial executor. The empty handler means the
                                                    // outcome is not checked.
                                                    PlacesAPI.uploadListMarkerToGroup add_marker_to_group = new PlacesAPI.uploadListMarkerToGroup(MainApplication.getAppContext(), markerID, listName,
                                                            new PlacesAPI.httpCompletionHandler() {
                                                                @Override
                                                                public void complete(Boolean status, String message) {
                                                                }
                                                            }
                                                    );
                                                    add_marker_to_group.execute();
                                                }
                                            }
                                        }
                                    }

                                }
                            } catch (JSONException e) {

                            }
                        }
                    }
                }
            }
        });
    }

    // this static class downloads a table from the server as JSON and saves its data to a file.
    static class getResourceFile extends AsyncTask<String, Integer, Boolean> {
        /**
         * Holds "Unknown Error" when the reply is not usable JSON or has an empty tableData, and
         * becomes "success" only once the file has been written.
         */
        public String error_message = "Unknown Error";
        public int progress=0;
        String progressString="";
        ArrayList<String> downloadImageList = new ArrayList<String>();

        private KProgressHUD hud;
        private Handler progressBarHandler;

        private String resourceFile;
        private String destFolder;
        /**
         * Taken from the application when the task is built.
         */
        private Context context = MainApplication.getAppContext();
        private httpCompletionHandler handler;


        /**
         * outfolder is the subdirectory under the app root. A null hud disables progress labels,
         * and a null handler makes the task fire-and-forget.
         */
        public getResourceFile(String inFile, String outfolder, KProgressHUD thishud, httpCompletionHandler in_handler) {
            this.handler=in_handler;
            this.resourceFile=inFile;
            this.destFolder=outfolder;
            this.hud=thishud;
            // Label shown by onProgressUpdate, so the HUD names the table being loaded.
            progressString = "Downloading " + inFile;
            progressBarHandler = new Handler(Looper.getMainLooper());
        }

        /**
         * Runs on the UI thread for publishProgress(0). It switches the shared HUD to a spinner
         * and shows "Downloading <table>".
         */
        @Override
        protected void onProgressUpdate(Integer... message) {
            super.onProgressUpdate(message);
            if (hud != null) {
                hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                hud.setDetailsLabel(progressString);
            }
        }


        /**
         * Fetches the table from the server and expects {"tableData": [...]}. The array's JSON
         * text is saved through objectToFile as <root>/<destFolder>/<resourceFile>. Returns true
         * only when a non-empty array was written, so an empty table counts as a failure and,
         * inside performSyncOnBackground, stops the sync. HttpRequest wraps network failures in
         * HttpRequestException, which is logged, sent to Crashlytics and reported as "Unable to
         * contact server".
         */
        @Override
        protected Boolean doInBackground(String... params) {
            HttpRequest request;

            try {
                // publishProgress(0) triggers onProgressUpdate on the UI thread to relabel the HUD
                // before the request starts.
                publishProgress(0);

                request = HttpRequest.get(String.format("https://www.searchforsites.co.uk/mobile/api/getTable.php?table=%s", resourceFile));

                if (request!=null) {
                    // body() sends the request and reads the whole reply into one string.
                    String data = request.body();
                    try {
                        JSONObject json = new JSONObject(data);
                        JSONArray tableData = json.getJSONArray("tableData");
                        if ((tableData!=null) && (tableData.length()>0)) {
                            // The old cached file is replaced only on this path, so a failed
                            // download leaves the previous copy usable.
                            if (objectToFile(tableData.toString(),resourceFile,destFolder)) {
                                error_message = "success";
                                return true;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    error_message="Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                error_message = "Unable to contact server";
            }

            return false;
        }

        /**
         * Runs on the UI thread after doInBackground. performSyncOnBackground's polling sees the
         * task as FINISHED only after this call has recorded the result.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }


    /**
     * Downloads each name in imageList from <sourceURL>/<name> into <root>/<folder>/<name>, one
     * after another on its own thread. With terminateOnError, the first failure stops the run and
     * returns false with a message. Without it, failures are logged and skipped, and the result is
     * true. A null hud means no progress display.
     */
    public static class DownloadFilesFromURL extends AsyncTask<String, Integer, Boolean> {
        private String error_message = "";
        private ArrayList<String> imageList;
        private httpCompletionHandler handler;
        private String folder;
        private String sourceURL;
        int progress=0;
        int filesToDownload=0;
        int currentFileIndex=0;

        Boolean terminateOnError=false;

        private KProgressHUD hud;
        private Handler progressBarHandler;


        //constructor
        public DownloadFilesFromURL(ArrayList<String> in_ArrayList, String in_folder, String in_sourceURL, Boolean in_terminateOnError,KProgressHUD thishud, httpCompletionHandler in_handler) {
            imageList = in_ArrayList;
            handler = in_handler;
            folder = in_folder;
            sourceURL = in_sourceURL;
            terminateOnError = in_terminateOnError;
            hud = thishud;
            progressBarHandler = new Handler(Looper.getMainLooper());
        }


        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        /**
         * Labels use the index sampled every tenth file: with 25 files, the HUD shows 0, 10 and 20
         * of 25, with progress 0, 40 and 80.
         */
        @Override
        protected void onProgressUpdate(Integer... message) {
            super.onProgressUpdate(message);
            if (hud != null) {
                String progressString = "Getting Markers Images " + currentFileIndex + " of " + filesToDownload;
                hud.setDetailsLabel(progressString);
                hud.setProgress(progress);
            }
        }

        @Override
        protected Boolean doInBackground(String... f_url) {
            String fileName;
            String filePath;
            OutputStream output;
            filesToDownload = imageList.size();


            for (int n=0; n<filesToDownload; n++) {
                fileName = imageList.get(n);
                // Progress is published only for every tenth file: n=20 of 25 gives 20*100/25 =
                // 80.
                if ((n%10)==0) {
                    currentFileIndex = n;
                    progress = n * 100 / imageList.size();
                    publishProgress(progress);
                }
                // download all images
                try {
                    // Rebuilt for each file; every name in the list goes into the same folder.
                    File baseFolder = new File(Utilities.getRoot(MainApplication.getAppContext()) + "/"+folder);
                    // Names that resolve outside the folder, such as ones using ../, are logged
                    // and skipped with continue. That bypasses terminateOnError, so such names
                    // never fail the run.
                    if (!isInsideFolder(baseFolder, new File(baseFolder, fileName))) {
                        Log.e("Error: ", "Invalid file name: " + fileName);
                        continue;
                    }

                    // Names are appended to the URL as they are, without encoding.
                    URL url = new URL(sourceURL+"/"+fileName);
                    URLConnection connection = url.openConnection();
                    // getContentLength() connects and returns -1 when the server sends no
                    // Content-Length, for example with chunked transfer. Such files are treated as
                    // not found.
                    int fileLength = connection.getContentLength();

                    // download the file
                    if (fileLength!=-1) {
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);

                        // A 32 KB buffered read is copied in 8 KB chunks straight into the target
                        // file. The nested finally blocks close the output and then the input,
                        // even when the copy throws.
                        InputStream input = new BufferedInputStream(connection.getInputStream(), 32768);
                        try {
                            filePath = Utilities.getRoot(MainApplication.getAppContext()) + "/"+folder+"/"+fileName;
                            output = new FileOutputStream(filePath);
                            try {
                                byte data[] = new byte[8192];

                                int c;
                                while ((c = input.read(data)) != -1) {
                                    // Process the data read from the input stream
                                    output.write(data, 0, c); // Write data to the output file
                                }


                                output.flush();
                            } finally {
                                output.close();
                            }
                        } finally {
                            input.close();
                        }
                    } else {
                        if (terminateOnError) {
                            error_message="Unable to locate file on server";
                            return false;
                        }
                    }

                } catch (Exception e) {
                    // Any exception lands here, including a malformed URL or a failed write. Only
                    // with terminateOnError does it end the run.
                    Log.e("Error: ", e.getMessage());
                    if (terminateOnError) {
                        error_message="Unable to download " + fileName;
                        return false;
                    }
                }
            }

            // Create a Runnable to update the UI

            Runnable updateTask = new Runnable(){
                @Override
                public void run() {
                    if (hud != null) {
                        String progressString = "Getting Markers Images " + currentFileIndex + " of " + filesToDownload;
                        hud.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                        hud.setDetailsLabel(progressString);
                        hud.setProgress(progress);
                    }
                }
            };
            // Posted to the main looper so the final HUD state is set on the UI thread. It still
            // holds the last sampled values, so a 25-file run ends showing "20 of 25" and 80.
            progressBarHandler.post(updateTask);

            return true;
        }

        /**
         * True only when target's canonical path lies strictly inside base. Base /r/thumbs accepts
         * a.png (/r/thumbs/a.png) but rejects ../data/x (/r/data/x) and an empty name, which
         * resolves to base itself. Canonical paths resolve .. segments and symbolic links before
         * the comparison. The appended separator stops /r/thumbs2 from passing as inside
         * /r/thumbs.
         */
        private static boolean isInsideFolder(File base, File target) throws IOException {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        }


        /**
         * Runs on the UI thread. When the task is run synchronously through get(), handler is null
         * and only the returned Boolean matters.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }

    /**
     * Callback for getInstalledMapNames: a success flag, an error text and the region names.
     */
    public interface mapListCompletionHandler {
        void complete(Boolean succeeded, String error_message, ArrayList<String> mapList);
    }

    /**
     * Reports the names of the Mapbox offline regions on the device. No regions gives success with
     * an empty list. Each region contributes the name getRegionName reads from its metadata, which
     * can be null when the metadata has no name. A listing error gives false, Mapbox's message and
     * a null list.
     */
    public static void getInstalledMapNames(mapListCompletionHandler callback) {
        OfflineManager mbOfflineManager = OfflineManager.getInstance(MainApplication.getAppContext());
        // Guards against a missing manager by reporting false before any listing is attempted.
        if (mbOfflineManager == null) {
            callback.complete(false, "Unable to find offlineManager", null);
            return;
        }
        mbOfflineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                ArrayList<String> mapList = new ArrayList<String>();
                if ((offlineRegions == null) || (offlineRegions.length == 0)) {
                    callback.complete(true, "", mapList);
                } else {
                    for (OfflineRegion offlineRegion: offlineRegions) {
                        String mapName = getRegionName(offlineRegion);
                        mapList.add(mapName);
                    }
                    callback.complete(true, "", mapList);
                }
            }

            @Override
            public void onError(String error) {
                callback.complete(false, error, null);
            }
        });
    }

    /**
     * Decodes a region's metadata as UTF-8 JSON and returns its FIELD_REGION_NAME, the key
     * downloadOfflineMap writes. Any failure, such as null metadata or a missing key, gives null.
     */
    private static String getRegionName(OfflineRegion offlineRegion) {
        // Get the region name from the offline region metadata
        String regionName = null;

        try {
            byte[] metadata = offlineRegion.getMetadata();
            String json = new String(metadata, "UTF-8");
            JSONObject jsonObject = new JSONObject(json);
            regionName = jsonObject.getString("FIELD_REGION_NAME");
        } catch (Exception exception) {
        }

        return regionName;
    }

    // Mapbox Offline Manager

    public static void downloadOfflineMap(Context context, JSONObject mapData, httpCompletionHandler callback) {
        // Creates and downloads a Mapbox offline region from mapData, which needs mapName,
        // maxZoom, and SW and NE as "lat,lon" text such as "50.1,-5.7". A JSON error reaches
        // callback as "JSON Parse Error", but a malformed number or a missing comma throws from
        // this method. Progress shows in a HUD created once the region exists. callback receives
        // true on completion, or false on the first error.
        OfflineManager mbOfflineManager = MainActivity.getOfflineManager();
        MainActivity.getMapboxMap();

        double sw_lat, sw_lon, ne_lat, ne_lon, zoom_max;
        String mapName;

        try {
            mapName = mapData.getString("mapName");
            zoom_max = mapData.getDouble("maxZoom");
            String sw = mapData.getString("SW");
            String ne = mapData.getString("NE");

            String[] bits;
            bits = sw.split(",");
            sw_lat = Double.parseDouble(bits[0]);
            sw_lon = Double.parseDouble(bits[1]);

            bits = ne.split(",");
            ne_lat = Double.parseDouble(bits[0]);
            ne_lon = Double.parseDouble(bits[1]);

        } catch (JSONException e) {
            callback.complete(false, "JSON Parse Error");
            return;
        }

        // The builder computes the bounds from the two corners, so their order does not matter.
        LatLngBounds mapBounds = new LatLngBounds.Builder()
                .include(new LatLng(ne_lat, ne_lon))
                .include(new LatLng(sw_lat, sw_lon))
                .build();

        // Covers zoom 1 to maxZoom of the outdoors style. The pixel ratio is the display density
        // factor, for example 3.0 on a 480 dpi screen.
        OfflineTilePyramidRegionDefinition definition =
                new OfflineTilePyramidRegionDefinition(
                        "mapbox://styles/mapbox/outdoors-v11",
                        mapBounds,
                        1, //min zoom
                        zoom_max, //max zoom
                        context.getResources().getDisplayMetrics().density);

        // this creates the metadata for the map in JSON format so its name can be read back later
        byte[] metadata;

        try {
            JSONObject jsonObj = new JSONObject();
            // The name is stored as JSON so getRegionName can read it back. If encoding fails, the
            // region is created with null metadata, and later listings show no name for it.
            jsonObj.put("FIELD_REGION_NAME", mapName);
            String json = jsonObj.toString();
            metadata = json.getBytes("UTF-8");

        } catch (Exception exception) {
            metadata = null;
            Log.e("downloadOfflineMap", "Failed to encode metadata: " + exception.getMessage());
        }

        mbOfflineManager.createOfflineRegion(definition, metadata, new OfflineManager.CreateOfflineRegionCallback() {
            @Override
            public void onCreate(OfflineRegion offlineRegion) {
                // STATE_ACTIVE starts the download; the observer set below receives its progress.
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
                // Cleared for this download. Because the flag is static, a second overlapping
                // download shares it.
                bReportedError = false;

                KProgressHUD hud = KProgressHUD.create(context)
                        .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
                        .setLabel("Installing Map")
                        .setDetailsLabel("Please Wait")
                        .setMaxProgress(100)
                        .setAutoDismiss(false)
                        .setCancellable(false)
                        .setSize(300, 150)
                        .show();

                offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                    @Override
                    public void onStatusChanged(OfflineRegionStatus offlineRegionStatus) {
                        // Percent done = 100 * completed / required: 250 of 1,000 resources gives
                        // 25.0 and setProgress(25). The bar only moves while the required count is
                        // reported as precise.
                        double percentage = offlineRegionStatus.getRequiredResourceCount() >= 0
                                ? (100.0 * offlineRegionStatus.getCompletedResourceCount() / offlineRegionStatus.getRequiredResourceCount()) : 0.0;

                        if (offlineRegionStatus.isComplete()) {
                            // Download complete
                            hud.dismiss();
                            if (callback != null) {
                                callback.complete(true, "");
                            }
                        } else if (offlineRegionStatus.isRequiredResourceCountPrecise()) {
                            // Update the progress
                            hud.setProgress((int) Math.round(percentage));
                        }
                    }

                    @Override
                    public void onError(OfflineRegionError offlineRegionError) {
                        Log.e("downloadOfflineMap", "onError reason: " + offlineRegionError.getReason());
                        Log.e("downloadOfflineMap", "onError message: " + offlineRegionError.getMessage());

                        // Only the first error is reported: the observer is removed so no further
                        // callbacks arrive, and the flag blocks a second report.
                        if ((callback != null) && (!bReportedError)) {
                            offlineRegion.setObserver(null);
                            bReportedError = true;
                            hud.dismiss();
                            callback.complete(false, offlineRegionError.getMessage());
                        }
                    }

                    @Override
                    public void mapboxTileCountLimitExceeded(long l) {
                        // When the tile limit is reached, it is reported once, in the same way as
                        // onError, with the limit in the message.
                        Log.e("downloadOfflineMap", "Mapbox tile count limit exceeded: " + l);
                        if ((callback != null) && (!bReportedError)) {
                            bReportedError = true;
                            offlineRegion.setObserver(null);
                            hud.dismiss();
                            String message = "Mapbox tile count limit exceeded: " + l + " tiles";
                            callback.complete(false, message);
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                // The region could not be created. No HUD exists yet, so only the callback runs.
                Log.e("downloadOfflineMap", "Error: " + error);
                callback.complete(false, error);
            }
        });

    }

    /**
     * Deletes the first offline region whose stored name equals mapNameToDelete, ignoring case,
     * and shows a HUD while Mapbox removes it. callback gets "Map not found" when there are no
     * regions or none matches, and Mapbox's message on a listing or deletion error.
     */
    public static void deleteOfflineMap(Context context, String mapNameToDelete, httpCompletionHandler callback) {
        // this will remove the map from the phone
        OfflineManager mbOfflineManager = MainActivity.getOfflineManager();
        MainActivity.getMapboxMap();

        mbOfflineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                // Check result. If no regions have been
                // downloaded yet, tell the caller and return
                if ((offlineRegions == null) || (offlineRegions.length == 0)) {
                    callback.complete(false, "Map not found");
                    return;
                }

                for (OfflineRegion offlineRegion: offlineRegions) {
                    // Check the region name to know
                    // If it is the same as the region to delete
                    String mapName = getRegionName(offlineRegion);

                    if (mapName.equalsIgnoreCase(mapNameToDelete)) {
                        // Start the progressBar
                        KProgressHUD hud = KProgressHUD.create(context)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Deleting Map")
                                .setDetailsLabel("Please Wait")
                                .setMaxProgress(100)
                                .setAutoDismiss(false)
                                .setCancellable(false)
                                .setSize(300, 150)
                                .show();

                        offlineRegion.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                            @Override
                            public void onDelete() {
                                // Once the region is deleted,
                                // the UI progress bar is hidden.
                                hud.dismiss();
                                callback.complete(true, "");
                            }

                            @Override
                            public void onError(String error) {
                                // If an error is encountered,
                                // the progress bar disappears.
                                hud.dismiss();
                                callback.complete(false, error);
                            }
                        });
                        // return stops the scan, so only the first matching region is deleted.
                        return;
                    }
                }
                callback.complete(false, "Map not found");
            }

            @Override
            public void onError(String error) {
                // If listing the offline regions is not successful,
                // the error message is passed to the callback.
                callback.complete(false, error);
            }
        });
    }

    /**
     * Returns the reviews saved for later upload. Missing or empty data gives a new empty array.
     * Text that is not a JSON array gives null, which makes saveOfflineReview and
     * removeOfflineReview do nothing.
     */
    public static JSONArray getOfflineReviews() {
        JSONArray jsonReviews = null;

        String reviewsStr = (String) Utilities.getStoredData(Mapbox.getApplicationContext(), "offlineReviews");
        if ((reviewsStr == null) || (reviewsStr.length() == 0)) {
            return new JSONArray();
        }

        try {
            jsonReviews = new JSONArray(reviewsStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonReviews;
    }

    /**
     * Queues a review offline by appending it to the stored array. Parameters map to keys as
     * follows: stayType to unitType, stayLength to unitLength, stayMonth and stayYear to month and
     * year, and rate to view. A null reviewID becomes "". Returns false when the stored text
     * cannot be parsed, in which case nothing is saved.
     */
    public static Boolean saveOfflineReview(String markerID, String reviewText, String stayType, String stayLength, String stayMonth, String stayYear, String price, String location, String facilities, String rate, String reviewID) {
        try {
            JSONObject JSONreview = new JSONObject();
            JSONreview.put("markerID", markerID);
            JSONreview.put("review", reviewText);
            JSONreview.put("month", stayMonth);
            JSONreview.put("year", stayYear);
            JSONreview.put("unitType", stayType);
            JSONreview.put("unitLength", stayLength);
            JSONreview.put("price", price);
            JSONreview.put("location", location);
            JSONreview.put("facilities", facilities);
            JSONreview.put("view", rate);
            JSONreview.put("reviewID", (reviewID==null)?"":reviewID);

            JSONArray reviews = getOfflineReviews();
            if (reviews != null) {
                reviews.put(JSONreview);
                Utilities.storeData(MainApplication.getAppContext(), "offlineReviews", reviews.toString());
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Removes the first stored review whose JSON text equals review's text, saves, and returns
     * true; returns false when none matches. Android's JSONObject keeps keys in insertion order,
     * so an object taken from getOfflineReviews matches its stored copy, while one rebuilt with
     * another key order or other value types does not.
     */
    public static Boolean removeOfflineReview(JSONObject review){
        JSONArray reviews = getOfflineReviews();
        JSONObject lReview;

        if (reviews != null) {
            for (int n=0; n<reviews.length(); n++) {
                try {
                    lReview = reviews.getJSONObject(n);
                    if (lReview.toString().equals(review.toString())) {
                        reviews.remove(n);
                        Utilities.storeData(MainApplication.getAppContext(), "offlineReviews", reviews.toString());
                        return true;
                    }

                } catch (JSONException e) {
                }
            }
        }
        return false;
    }

    public interface httpImageDataHandler {
        // transports list of users images in JSON format
        void complete(Boolean succeeded, String error_message, JSONArray imageList);
    }

    /**
     * Fetches the user's images for userID. Succeeds only when the reply holds a non-empty
     * "markers" array, which is passed on as imageList. An empty array or an empty body gives
     * false, "Unknown Error" and a null list.
     */
    static class getMyImageList extends AsyncTask<String, Integer, Boolean> {
        public String error_message = "Unknown Error";
        private httpImageDataHandler handler;
        private JSONArray data = null;
        private Activity context;
        private KProgressHUD hud;
        private String userID;

        String progressString = "";

        public getMyImageList(Activity thiscontext, String thisuserid, httpImageDataHandler thishandler) {
            context = thiscontext;
            handler = thishandler;
            userID = thisuserid;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpRequest request;
            JSONArray markers;

            try {
                request = HttpRequest.get(String.format("https://www.searchforsites.co.uk/mobile/api/getUserImages.php?userID=%s", userID));

                if (request == null) {
                    error_message = "Request was not successfull";
                    return false;
                }

                String sResponse = request.body();
                if ((sResponse != null) && (sResponse.length() > 0)) {
                    JSONObject json = new JSONObject(sResponse);
                    markers = json.getJSONArray("markers");
                    if ((markers != null) && (markers.length() > 0)) {
                        data = markers;
                        return true;
                    }
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                error_message="Unable to contact server";
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error_message="JSON parse error";
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (handler != null) {
                handler.complete(result, error_message, data);
            }
        }
    }


    /**
     * Asks the server to remove markerID from the list group, in mode "2", using the stored token.
     * Success needs "success" equal to "success", ignoring case. A reply without "success" is read
     * for its first "errors" entry.
     */
    static class uploadRemoveMarkerFromGroup extends AsyncTask<String, Integer, Boolean> {
        public String error_message = "Unknown Error";
        private httpCompletionHandler handler;
        String group;
        String markerID;
        private KProgressHUD hud;
        private Context context;

        public uploadRemoveMarkerFromGroup(Context thiscontext, String thisGroup, String thismarkerID, httpCompletionHandler thishandler) {
            context = thiscontext;
            handler = thishandler;
            group= thisGroup;
            markerID = thismarkerID;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpRequest request;
            JSONObject jsonData;

            try {
                // This class does not override onProgressUpdate, so this publish shows nothing.
                publishProgress();
                Map formData = new HashMap();
                formData.put("token", getUserInfo("token"));
                formData.put("groupName",group);
                formData.put("markerID",markerID);
                formData.put("mode","2");

                request = HttpRequest.post(String.format("https://www.searchforsites.co.uk/mobile/api/listMaintenance.php")).form(formData);

                if (request!=null) {
                    jsonData = new JSONObject(request.body());
                    try {
                        if (jsonData.getString("success").equalsIgnoreCase("success")) {
                            return true;
                        }
                    } catch (JSONException e) {
                        // If "errors" is missing too, this throws out of the catch block to the
                        // outer JSONException handler, giving "JSON parse error". A present but
                        // different "success" value ends with "Unknown Error".
                        JSONArray errorList = jsonData.getJSONArray("errors");
                        if (errorList.length() > 0) {
                            error_message = errorList.getString(0);
                            return false;
                        }
                    }
                } else {
                    error_message="Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                error_message="Unable to contact server";
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error_message="JSON parse error";
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }


    /**
     * Asks the server to rename a list group, in mode "3", from group to newgroup, sending the
     * token and user id. The reply is read the same way as in uploadRemoveMarkerFromGroup.
     */
    static class uploadRenameMarkerGroup extends AsyncTask<String, Integer, Boolean> {
        public String error_message = "Unknown Error";
        private httpCompletionHandler handler;
        String group;
        String newgroup;
        String markerID;
        Boolean delete_group;
        private KProgressHUD hud;
        private Context context;

        public uploadRenameMarkerGroup(Context thiscontext, String thisGroup, String newName, httpCompletionHandler thishandler) {
            context = thiscontext;
            handler = thishandler;
            delete_group=delete_group;
            group= thisGroup;
            newgroup = newName;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpRequest request;
            JSONObject jsonData;

            try {
                publishProgress();
                Map formData = new HashMap();
                String token = getUserInfo("token");
                String user = getUserInfo("id_user");

                formData.put("token", token);
                formData.put("userID",user);
                formData.put("groupName",group);
                formData.put("newGroupName", newgroup);
                formData.put("mode","3");

                request = HttpRequest.post(String.format("https://www.searchforsites.co.uk/mobile/api/listMaintenance.php")).form(formData);

                if (request!=null) {
                    jsonData = new JSONObject(request.body());
                    try {
                        if (jsonData.getString("success").equalsIgnoreCase("success")) {
                            return true;
                        }
                    } catch (JSONException e) {
                        JSONArray errorList = jsonData.getJSONArray("errors");
                        if (errorList.length() > 0) {
                            error_message = errorList.getString(0);
                            return false;
                        }
                    }
                } else {
                    error_message="Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                error_message="Unable to contact server";
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error_message="JSON parse error";
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }

    public interface listsDataHandler {
        void complete(Boolean success, String msg, JSONArray data);
    }

    //region Background Tasks

    static class uploadClearGroup extends AsyncTask<String, Integer, Boolean> {

        /**
         * Last failure text, starting at "Unknown Error". The task posts a list operation on group
         * in mode "1" when delete_group is true and "0" when false, and reads the reply the same
         * way as uploadRemoveMarkerFromGroup.
         */
        public String error_message = "Unknown Error";
        String markerID;
        String group;
        Boolean delete_group;

        private Context context;
        private httpCompletionHandler handler;
        private KProgressHUD hud;

        public uploadClearGroup(Context c, String list, Boolean delete, httpCompletionHandler handler) {
            this.context = c;
            this.handler = handler;
            this.delete_group = delete;
            this.group = list;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                publishProgress();

                final Map<String, String> form_data = new HashMap<String, String>();
                String token = getUserInfo("token");
                String userID = getUserInfo("id_user");

                form_data.put("token", token);
                form_data.put("userID", userID);
                form_data.put("groupName", group);
                // delete_group is a Boolean object and must be non-null, since unboxing null
                // throws NullPointerException here, outside the caught exceptions.
                form_data.put("mode", delete_group ? "1": "0");

                HttpRequest request = HttpRequest.post(String.format("https://www.campfinder.example/mobile/api/listMaintenance.php")).form(form_data);
                if (request != null) {
                    JSONObject jsonRoot = new JSONObject(request.body());

                    try {
                        String success = jsonRoot.getString("success");
                        if (success.equalsIgnoreCase("success"))
                            return true;

                    } catch (JSONException e) {
                        JSONArray errors = jsonRoot.getJSONArray("errors");

                        if (errors.length() > 0) {
                            error_message = errors.getString(0);
                            return false;
                        }
                    }


                } else {
                    error_message = "Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {

            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }

    /**
     * Posts markerID and group, with the token and user id, to the add-list-and-marker endpoint.
     * Success needs "success" to read as integer 1 through optInt, so 1 or "1" passes but a
     * boolean true does not.
     */
    static class uploadListMarkerToGroup extends AsyncTask<String, Integer, Boolean> {

        public String error_message = "Unknown Error";
        String markerID;
        String group;

        private Context context;
        private httpCompletionHandler handler;
        private KProgressHUD hud;

        public uploadListMarkerToGroup(Context c, String markerID, String list, httpCompletionHandler handler) {
            this.context = c;
            this.handler = handler;
            this.markerID = markerID;
            this.group = list;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                publishProgress();

                final Map<String, String> form_data = new HashMap<String, String>();
                String token = getUserInfo("token");
                String userID = getUserInfo("id_user");

                form_data.put("token", token);
                form_data.put("userID", userID);
                form_data.put("groupName", group);
                form_data.put("markerID", markerID);

                HttpRequest request = HttpRequest.post(String.format("https://www.campfinder.example/mobile/api/addNewListAndMarker.php")).form(form_data);
                if (request != null) {
                    JSONObject jsonRoot = new JSONObject(request.body());
                    if (jsonRoot.optInt("success") == 1)
                        return true;

                    error_message = "Invalid response";

                } else {
                    error_message = "Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {

            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }

    /**
     * Downloads all of the user's lists with the stored token and user id and passes the
     * "userLists" array to a listsDataHandler. Any parseable reply with that key counts as
     * success. In a sync, the handler merges the lists through syncLists.
     */
    static class downloadUserLists extends AsyncTask<String, Integer, Boolean> {

        public String error_message = "Unknown Error";
        private Context context;
        private listsDataHandler handler;
        private KProgressHUD hud;
        JSONArray userLists = null;

        public downloadUserLists(Context c, KProgressHUD hud, listsDataHandler handler) {
            this.context = c;
            this.handler = handler;
            this.hud = hud;
        }

        /**
         * Relabels the shared sync HUD while this step runs.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if (hud != null) {
                hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                hud.setDetailsLabel("Syncing User Lists");
            }

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                publishProgress();

                final Map<String, String> form_data = new HashMap<String, String>();
                String token = getUserInfo("token");
                String userID = getUserInfo("id_user");

                form_data.put("token", token);
                form_data.put("userID", userID);

                HttpRequest request = HttpRequest.post(String.format("https://www.campfinder.example/mobile/api/getUserListsAll.php")).form(form_data);
                if (request != null) {
                    JSONObject jsonRoot = new JSONObject(request.body());
                    // getJSONArray throws if userLists is missing, which is reported as "JSON
                    // parse error".
                    userLists = jsonRoot.getJSONArray("userLists");

                    return true;

                } else {
                    error_message = "Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {

            if (handler != null) {
                handler.complete(result, error_message, userLists);
            }
        }
    }

    /**
     * Uploads a unit photo as base64 PNG with the user id and token. When the reply has a "file"
     * name, it is saved as unitPic in the stored user record. The HUD is created and shown in the
     * constructor, so the task has to be built on the UI thread.
     */
    static class submitUnitImage extends AsyncTask<String, Integer, Boolean> {

        public String error_message = "Unknown Error";

        private Context context;
        private Bitmap image;
        private KProgressHUD hud;
        private httpCompletionHandler handler;


        public submitUnitImage(Context c, Bitmap img, httpCompletionHandler handler) {
            this.context = c;
            this.handler = handler;
            this.image = img;

            // show() runs in the constructor, before execute(), so the spinner appears as soon as
            // the task is built.
            this.hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100)
                    .show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                final Map<String, String> form_data = new HashMap<String, String>();
                String token = getUserInfo("token");
                String userID = getUserInfo("id_user");

                form_data.put("file", encodeTobase64(image));
                form_data.put("userID", userID);
                form_data.put("token", token);

                HttpRequest request = HttpRequest.post(String.format("https://www.campfinder.example/mobile/api/addImageUnit.php")).form(form_data);
                if (request != null) {
                    JSONObject jsonRoot = new JSONObject(request.body());

                    try {
                        String file = jsonRoot.getString("file");
                        if (file != null) {
                            JSONObject unitData = PlacesAPI.getUserDetails();
                            if (unitData != null) {
                                unitData.put("unitPic", file);
                                PlacesAPI.saveUserDetails(unitData);
                            }

                            return true;
                        }
                    } catch (JSONException e) {}

                    error_message = "An error occurred uploading your image";
                    return false;


                } else {
                    error_message = "Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
            return false;
        }

        /**
         * PNG is lossless and ignores the quality argument. Base64.DEFAULT inserts a line break
         * every 76 characters of output.
         */
        public static String encodeTobase64(Bitmap image) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, baos);

            byte[] b = baos.toByteArray();
            return Base64.encodeToString(b, Base64.DEFAULT);
        }

        protected void onPostExecute(Boolean result) {

            /* Dismiss the progress dialog */
            if (hud != null)
                hud.dismiss();

            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }

    /**
     * Follows the same flow as submitUnitImage, for the avatar picture; the returned file name is
     * saved as avatar in the stored user record.
     */
    static class submitAvatarImage extends AsyncTask<String, Integer, Boolean> {

        public String error_message = "Unknown Error";

        private Context context;
        private Bitmap image;
        private KProgressHUD hud;
        private httpCompletionHandler handler;


        public submitAvatarImage(Context c, Bitmap img, httpCompletionHandler handler) {
            this.context = c;
            this.handler = handler;
            this.image = img;

            this.hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100)
                    .show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                final Map<String, String> form_data = new HashMap<String, String>();
                String token = getUserInfo("token");
                String userID = getUserInfo("id_user");

                form_data.put("file", encodeTobase64(image));
                form_data.put("userID", userID);
                form_data.put("token", token);

                HttpRequest request = HttpRequest.post(String.format("https://www.campfinder.example/mobile/api/addImageAvatar.php")).form(form_data);
                if (request != null) {
                    JSONObject jsonRoot = new JSONObject(request.body());

                    try {
                        String file = jsonRoot.getString("file");
                        if (file != null) {
                            JSONObject unitData = PlacesAPI.getUserDetails();
                            if (unitData != null) {
                                unitData.put("avatar", file);
                                PlacesAPI.saveUserDetails(unitData);
                            }

                            return true;
                        }
                    } catch (JSONException e) {}

                    error_message = "An error occurred uploading your image";
                    return false;


                } else {
                    error_message = "Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
            return false;
        }

        public static String encodeTobase64(Bitmap image) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, baos);

            byte[] b = baos.toByteArray();
            return Base64.encodeToString(b, Base64.DEFAULT);
        }

        protected void onPostExecute(Boolean result) {

            /* Dismiss the progress dialog */
            if (hud != null)
                hud.dismiss();

            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }

    /**
     * Asks the server to delete a temporary upload named file. Unlike the other tasks, success
     * needs "success" to equal "success" exactly, case included. Network failures pass the
     * exception's own message and are not sent to Crashlytics.
     */
    static class deleteTempPlacePhoto extends AsyncTask<String, Integer, Boolean> {

        public String error_message = "Unknown Error";

        private Context context;
        private String file;
        private KProgressHUD hud;
        private httpCompletionHandler handler;
        JSONObject results = null;

        public deleteTempPlacePhoto(Context c, String file, httpCompletionHandler handler) {
            this.context = c;
            this.handler = handler;
            this.file = file;

            this.hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100)
                    .show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                final Map<String, String> form_data = new HashMap<String, String>();
                String token = getUserInfo("token");
                String userID = getUserInfo("id_user");

                form_data.put("file", file);
                form_data.put("token", token);
                form_data.put("id_user", userID);

                HttpRequest request = HttpRequest.post(String.format("https://www.campfinder.example/mobile/api/deleteTempImage.php")).form(form_data);
                if (request != null) {
                    results = new JSONObject(request.body());

                    String success = null;
                    try {
                        success = results.getString("success");
                        if (success.equals("success")) {
                            return true;
                        }

                    } catch (JSONException e) {
                        // getString turns any value into text, so an errors array arrives as its
                        // JSON text, such as ["msg"]. A missing key throws to the outer handler as
                        // "JSON parse error".
                        String errStr = results.getString("errors");

                        if (errStr != null) {
                            error_message = errStr;
                        } else  {
                            error_message = "Unable to delete image on server";
                        }
                        return false;
                    }

                    error_message = "Unable to delete image on server";

                } else {
                    error_message = "Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                error_message = exception.getLocalizedMessage();
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {

            /* Dismiss the progress dialog */
            if (hud != null)
                hud.dismiss();

            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }

    /**
     * Uploads a photo as base64 JPEG at quality 90, with the user id and a title. A reply holding
     * "file" counts as success, and the whole parsed reply goes to the syncCompletionHandler so
     * the caller can read the stored name. A reply without "file" passes the JSON exception's
     * message.
     */
    static class uploadTempPlacePhoto extends AsyncTask<String, Integer, Boolean> {

        public String error_message = "Unknown Error";

        private Context context;
        private Bitmap image;
        private KProgressHUD hud;
        private String description;
        private syncCompletionHandler handler;
        JSONObject results = null;

        public uploadTempPlacePhoto(Context c, Bitmap img, String description, syncCompletionHandler handler) {
            this.context = c;
            this.handler = handler;
            this.image = img;
            this.description = description;

            this.hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Uploading to Server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100)
                    .show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                final Map<String, String> form_data = new HashMap<String, String>();
                getUserInfo("token");
                String userID = getUserInfo("id_user");

                String base64Image = encodeTobase64(image);
                if (base64Image == null) {
                    error_message = "Too large to upload";
                    return false;
                }

                form_data.put("file", base64Image);
                form_data.put("userID", userID);
                form_data.put("title", description);

                HttpRequest request = HttpRequest.post(String.format("https://www.campfinder.example/mobile/api/addTempImage.php")).form(form_data);
                if (request != null) {
                    results = new JSONObject(request.body());

                    try {
                        String file = results.getString("file");
                        if (file != null) {
                            return true;
                        }

                        error_message = "Image rejected by server";

                    } catch (JSONException e) {
                        error_message = e.getLocalizedMessage();
                    }

                } else {
                    error_message = "Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                error_message = exception.getLocalizedMessage();
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
            return false;
        }

        public static String encodeTobase64(Bitmap image) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 90, baos);

            byte[] b = baos.toByteArray();
            return Base64.encodeToString(b, Base64.DEFAULT);
        }

        protected void onPostExecute(Boolean result) {

            /* Dismiss the progress dialog */
            if (hud != null)
                hud.dismiss();

            if (handler != null) {
                handler.complete(result, error_message, results);
            }
        }
    }

    /**
     * Uploads a photo for markerID as base64 JPEG at quality 90, with the user id and a title. On
     * success, if the local marker has an empty thumb, the returned file name becomes its thumb.
     * markerID must be decimal text: Integer.parseInt throws on anything else, and that exception
     * is not caught here.
     */
    static class uploadPlacePhoto extends AsyncTask<String, Integer, Boolean> {

        public String error_message = "Unknown Error";

        private Context context;
        private Bitmap image;
        private KProgressHUD hud;
        private String description;
        private String markerID;
        private httpCompletionHandler handler;

        public uploadPlacePhoto(Context c, Bitmap img, String markerID, String description, httpCompletionHandler handler) {
            this.context = c;
            this.handler = handler;
            this.image = img;
            this.description = description;
            this.markerID = markerID;

            this.hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Uploading to Server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100)
                    .show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                final Map<String, String> form_data = new HashMap<String, String>();
                getUserInfo("token");
                String userID = getUserInfo("id_user");

                String base64Image = encodeTobase64(image);
                if (base64Image == null) {
                    error_message = "Too large to upload";
                    return false;
                }

                form_data.put("file", base64Image);
                form_data.put("userID", userID);
                form_data.put("markerID", markerID);
                form_data.put("title", description);

                HttpRequest request = HttpRequest.post(String.format("https://www.campfinder.example/mobile/api/addImageMarker.php")).form(form_data);
                if (request != null) {
                    JSONObject jsonRoot = new JSONObject(request.body());

                    try {
                        String file = jsonRoot.getString("file");
                        if (file != null) {
                            Marker marker = MarkerDatabase.getMarkerWithPCID(Integer.parseInt(markerID));
                            // A marker that already has a thumb keeps it; only an empty one is
                            // filled from this upload.
                            if ((marker != null) && (marker.getThumb().length() == 0)) {
                                MarkerDatabase.updateMarkerThumbForPCID(context, markerID, file);
                            }

                            return true;
                        }

                        error_message = "Image rejected by server";

                    } catch (JSONException e) {
                        error_message = e.getLocalizedMessage();
                    }


                } else {
                    error_message = "Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                error_message = exception.getLocalizedMessage();
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
            return false;
        }

        public static String encodeTobase64(Bitmap image) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 90, baos);

            byte[] b = baos.toByteArray();
            return Base64.encodeToString(b, Base64.DEFAULT);
        }

        protected void onPostExecute(Boolean result) {

            /* Dismiss the progress dialog */
            if (hud != null)
                hud.dismiss();

            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }

    /**
     * Asks the server to delete review reviewID using the stored token. Success needs a boolean
     * "success" of true. Otherwise the first "errors" entry is kept, and a missing errors key
     * becomes "JSON parse error". lastInsertID is never set in this class, so a success reports
     * "0".
     */
    static class deleteReview extends AsyncTask<String, Integer, Boolean> {

        public String error_message = "Unknown Error";
        int lastInsertID = 0;
        private Context context;
        private KProgressHUD hud;
        private String reviewID;
        private httpCompletionHandler handler;

        public deleteReview(Context c, String reviewID, httpCompletionHandler handler) {
            this.context = c;
            this.reviewID = reviewID;
            this.handler = handler;

            this.hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100)
                    .show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                final Map<String, String> form_data = new HashMap<String, String>();
                String token = getUserInfo("token");

                form_data.put("reviewID", reviewID);
                form_data.put("token", token);
                form_data.put("method", "delete");

                HttpRequest request = HttpRequest.post(
                        String.format("https://www.campfinder.example/mobile/api/manageReview.php")).form(form_data);

                if (request != null) {

                    JSONObject jsonRoot = new JSONObject(request.body());
                    try {
                        Boolean success = jsonRoot.getBoolean("success");
                        if (success) {
                            return true;
                        }
                    } catch (Exception ignored) { }

                    JSONArray errors = jsonRoot.getJSONArray("errors");

                    if (errors != null) {
                        if (errors.length() > 0) {
                            error_message = errors.getString(0);
                        }
                    }

                } else {
                    error_message = "Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
            return false;
        }

        /**
         * The constructor always creates hud, so it is dismissed here without a null check.
         */
        protected void onPostExecute(Boolean result) {

            /* Dismiss the progress dialog */
            hud.dismiss();

            if (handler != null) {
                if (result) {
                    handler.complete(result, "" + lastInsertID);
                } else {
                    handler.complete(result, error_message);
                }
            }
        }


    }

    // endregion

    public interface httpPlaceDetailsDataHandler {
        /**
         * Callback for getMarkerImageList: success, error text, the parsed reply and an optional
         * extra message meant for the user.
         */
        void complete(Boolean success, String error, JSONObject response, String message);
    }


    /**
     * Adds or edits a review. A null or empty reviewID means add; any other value means edit. The
     * reviewID field is sent whenever it is non-null, so "" goes along with an add. On an add, the
     * server's lastInsertID reaches the handler as text: 4711 becomes "4711". An edit reports "0".
     */
    static class submitReview extends AsyncTask<String, Integer, Boolean> {

        public String error_message = "Unknown Error";

        private httpCompletionHandler handler;

        private String review;
        private String reviewID;
        private String markerID;
        private String priceScore;
        private String locationScore;
        private String facilitiesScore;
        private String viewScore;
        private String unitType;
        private String unitLength;
        private String month;
        private String year;


        int lastInsertID = 0;

        private Context context;
        private KProgressHUD hud;

        public submitReview(Context _context,
                            String _markerID,
                            String _review,
                            String _unitType,
                            String _month,
                            String _year,
                            String _priceScore,
                            String _locationScore,
                            String _facilitiesScore,
                            String _viewScore,
                            String _unitLength,
                            String _reviewID,
                            httpCompletionHandler _handler)
        {
            this.context = _context;
            review = _review;
            markerID = _markerID;
            unitType = _unitType;
            unitLength = _unitLength;
            month = _month;
            year = _year;
            priceScore = _priceScore;
            locationScore = _locationScore;
            facilitiesScore = _facilitiesScore;
            viewScore = _viewScore;
            reviewID = _reviewID;
            handler = _handler;

            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100)
                    .show();

        }


        @Override
        protected Boolean doInBackground(String... strings) {


            try {
                Boolean isEdit = (reviewID != null && reviewID.length() != 0);

                Map<String, String> postData = new HashMap<String, String>();
                String token = getUserInfo("token");

                if (reviewID != null) {
                    postData.put("reviewID", reviewID);
                }

                postData.put("token", token);

                // Example: reviewID "" sends reviewID="" with method=add; reviewID "88" sends
                // method=edit.
                postData.put("method", isEdit ? "edit" : "add");


                postData.put("markerID", markerID);
                postData.put("unitType", unitType);
                postData.put("unitLength", unitLength);
                postData.put("visitMonth", month);
                postData.put("visitYear", year);
                postData.put("price", priceScore);
                postData.put("location", locationScore);
                postData.put("facilities", facilitiesScore);
                postData.put("view", viewScore);
                postData.put("review", review);


                HttpRequest request = HttpRequest
                        .post(String.format("https://www.pitchfinder.example/mobile/api/manageReview.php"))
                        .form(postData);

                if (request != null){
                    JSONObject reponseObject = new JSONObject(request.body());
                    // Any exception while reading "success", such as a non-boolean value, falls
                    // through to the errors list below.
                    try {
                        Boolean success = reponseObject.getBoolean("success");
                        if (success) {
                            if (!isEdit) {
                                // optInt gives 0 when the reply lacks lastInsertID, which then
                                // reaches the handler as "0".
                                lastInsertID = reponseObject.optInt("lastInsertID");
                            }
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    JSONArray errors = reponseObject.getJSONArray("errors");
                    if (errors != null && errors.length() > 0) {
                        error_message = errors.getString(0);
                    }

                } else {
                    error_message = "Request was not successfull";
                }


            }  catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();

                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
            }
            catch (JSONException e) {
                e.printStackTrace();
                error_message = "JSON parse error";
            }

            return false;



        }


        @Override
        protected void onPostExecute(final Boolean success) {
            hud.dismiss();




            if (handler != null) {
                if (success) {
                    handler.complete(success, "" + lastInsertID);
                } else {
                    handler.complete(success, error_message);
                }
            }
        }
    }




    /**
     * Sends site changes with the token: to the edit endpoint when markerID is non-null, otherwise
     * to the new-site endpoint. Success needs "success" equal to "success"; otherwise the first
     * "errors" entry is used. lastInsertID stays 0, so a success reports "0".
     */
    static class submitSite extends AsyncTask<String, Integer, Boolean>
    {

        public String error_message = "Unknown Error";

        private httpCompletionHandler handler;

        private String jsonChanges;
        private String markerID;
        private String siteName;
        int lastInsertID = 0;

        private Context context;
        private KProgressHUD hud;

        public submitSite(Context _context, String _markerID,  String _name, String changes, httpCompletionHandler _handler) {

            try
            {
                changes.replace("&", "%26");
                changes.replace("+", "%2B");
            }
            catch (Exception exception)
            {}

            context = _context;
            jsonChanges = changes;
            markerID = _markerID;
            handler = _handler;
            siteName = _name;

            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100)
                    .show();

        }


        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                Map<String, String> postData = new HashMap<String, String>();
                String token = getUserInfo("token");

                postData.put("token", token);

                postData.put("markerID", markerID);

                postData.put("name", siteName);

                postData.put("changes", jsonChanges);


                HttpRequest request;

                if (markerID != null)
                {
                    request = HttpRequest
                            .post(String.format("https://www.pitchfinder.example/mobile/api/editNotification.php"))
                            .form(postData);
                }
                else
                {
                    request = HttpRequest
                            .post(String.format("https://www.pitchfinder.example/mobile/api/submitNewSite.php"))
                            .form(postData);
                }

                if (request != null){
                    JSONObject reponseObject = new JSONObject(request.body());
                    try {
                        String success = reponseObject.getString("success");
                        if (success != null && success.equals("success")) {
                            return true;
                        }

                    }
                    catch (Exception exception)
                    {
                        // Errors

                    }

                    JSONArray errors = reponseObject.getJSONArray("errors");
                    if (errors != null && errors.length() > 0) {
                        error_message = errors.getString(0);
                    }
                }
                else
                {
                    error_message = "Request was not successfull";
                }


            }
            catch (HttpRequest.HttpRequestException exception)
            {
                exception.printStackTrace();

                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                error_message = "JSON parse error";
            }

            return false;
        }




        @Override
        protected void onPostExecute(final Boolean success) {
            hud.dismiss();

            if (handler != null) {
                if (success) {
                    handler.complete(success, "" + lastInsertID);
                } else {
                    handler.complete(success, error_message);
                }
            }
        }
    }





    /**
     * Updates the user's vehicle profile on the server. Only the ids, the model, the unit type and
     * the length are sent. On success, these and the two display names, profileName and
     * manufacturerName, are written into the stored user record. A reply without "success" becomes
     * "JSON parse error"; any other value ends with "Unknown Error".
     */
    static class changeProfile extends AsyncTask<String, Integer, Boolean>
    {

        public String error_message = "Unknown Error";

        private httpCompletionHandler handler;

        private KProgressHUD hud;

        private String profileID;
        private String profileName;

        private String manufacturerID;
        private String manufacturerName;
        private String modelName;
        private String unitType;
        private String unitLength;

        private Context context;



        public changeProfile(Context _context,
                             String _manufacturerID,
                             String _manufacturerName,
                             String _modelName,
                             String _profileID,
                             String _profileName,
                             String _unitType,
                             String _unitLength,
                             httpCompletionHandler _handler) {

            context = _context;
            handler = _handler;


            profileID = _profileID;
            profileName = _profileName;

            manufacturerID = _manufacturerID;
            manufacturerName = _manufacturerName;
            modelName = _modelName;
            unitType = _unitType;
            unitLength = _unitLength;


            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100)
                    .show();

        }



        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                Map<String, String> postData = new HashMap<String, String>();
                String token = getUserInfo("token");

                postData.put("token", token);

                postData.put("profileType", profileID);
                postData.put("manufacturerID", manufacturerID);
                postData.put("modelName", modelName);
                postData.put("unitType", unitType);
                postData.put("unitLength", unitLength);

                HttpRequest request = HttpRequest
                        .post(String.format("https://www.pitchfinder.example/mobile/api/updateUserProfile.php"))
                        .form(postData);

                if (request != null){
                    JSONObject reponseObject = new JSONObject(request.body());

                    String success = reponseObject.getString("success");
                    if (success.equalsIgnoreCase("success"))
                    {
                        JSONObject userDetails = getUserDetails();
                        if (userDetails != null)
                        {
                            userDetails.put("profileID", profileID);
                            userDetails.put("manufacturerID", manufacturerID);
                            userDetails.put("manufacturer", manufacturerName);
                            userDetails.put("profileType", profileName);
                            userDetails.put("modelName", modelName);
                            userDetails.put("unitLength", unitLength);
                            userDetails.put("unitType", unitType);


                            saveUserDetails(userDetails);
                        }
                        return true;
                    }
                }
                else
                {
                    error_message = "Request was not successfull";
                }


            }
            catch (HttpRequest.HttpRequestException exception)
            {
                exception.printStackTrace();

                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                error_message = "JSON parse error";
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            hud.dismiss();

            if (handler != null) {
                handler.complete(success, error_message);
            }
        }
    }




    /**
     * Posts the current, new and confirmation passwords with the token. Success needs "success"
     * equal to "success", ignoring case. Otherwise the first "errors" entry becomes the message,
     * and a missing or empty errors array becomes "JSON parse error".
     */
    static class changePassword extends AsyncTask<String, Integer, Boolean>
    {

        public String error_message = "Unknown Error";

        private httpCompletionHandler handler;

        private KProgressHUD hud;

        private String existingPassword;
        private String password;
        private String verifyPassword;

        private Context context;

        public changePassword(Context _context, String _existingPassword,  String _password, String _verifyPassword, httpCompletionHandler _handler) {

            context = _context;
            existingPassword = _existingPassword;
            password = _password;
            verifyPassword = _verifyPassword;
            handler = _handler;


            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100)
                    .show();

        }


        @Override
        protected Boolean doInBackground(String... strings) {

            try
            {
                Map<String, String> postData = new HashMap<String, String>();
                String token = getUserInfo("token");

                postData.put("newUserEmail", existingPassword);

                postData.put("password", existingPassword);
                postData.put("newPassword", password);

                postData.put("confirmPassword", verifyPassword);

                postData.put("token", token);


                HttpRequest request = HttpRequest
                        .post(String.format("https://www.pitchfinder.example/mobile/api/updatePassword.php"))
                        .form(postData);

                if (request != null)
                {
                    JSONObject reponseObject = new JSONObject(request.body());

                    try
                    {
                        String success = reponseObject.getString("success");
                        if (success.equalsIgnoreCase("success"))
                        {
                            return true;
                        }
                    }
                    catch (JSONException exception)
                    {

                    }

                    JSONArray errors = reponseObject.getJSONArray("errors");
                    error_message = errors.getString(0);
                }
                else
                {
                    error_message = "Request was not successfull";
                }


            }
            catch (HttpRequest.HttpRequestException exception)
            {
                exception.printStackTrace();

                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                error_message = "JSON parse error";
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            hud.dismiss();

            if (handler != null) {
                handler.complete(success, error_message);
            }
        }
    }



    /**
     * Changes the account e-mail using the password, token and user id. On success the new address
     * is also written to the stored user record. Failures take the first "errors" entry.
     */
    static class changeEmail extends AsyncTask<String, Integer, Boolean>
    {

        public String error_message = "Unknown Error";

        private httpCompletionHandler handler;

        private KProgressHUD hud;

        private String newEamil;
        private String password;

        private Context context;

        public changeEmail(Context _context, String _newEmail,  String _password, httpCompletionHandler _handler) {

            context = _context;
            newEamil = _newEmail;
            password = _password;
            handler = _handler;


            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100)
                    .show();

        }


        @Override
        protected Boolean doInBackground(String... strings) {

            try
            {
                Map<String, String> postData = new HashMap<String, String>();
                String token = getUserInfo("token");
                String userID = getUserInfo("id_user");

                postData.put("newUserEmail", newEamil);

                postData.put("password", password);


                postData.put("token", token);
                postData.put("userID", userID);


                HttpRequest request = HttpRequest
                        .post(String.format("https://www.pitchfinder.example/mobile/api/updateEmail.php"))
                        .form(postData);

                if (request != null)
                {
                    JSONObject reponseObject = new JSONObject(request.body());

                    try
                    {
                        String success = reponseObject.getString("success");
                        if (success.equalsIgnoreCase("success"))
                        {
                            JSONObject userDetails = getUserDetails();
                            if (userDetails != null)
                            {
                                userDetails.put("email", newEamil);
                                saveUserDetails(userDetails);
                            }
                            return true;
                        }
                    }
                    catch (JSONException exception)
                    {

                    }

                    JSONArray errors = reponseObject.getJSONArray("errors");
                    error_message = errors.getString(0);
                }
                else
                {
                    error_message = "Request was not successfull";
                }


            }
            catch (HttpRequest.HttpRequestException exception)
            {
                exception.printStackTrace();

                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                error_message = "JSON parse error";
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            hud.dismiss();

            if (handler != null)
            {
                handler.complete(success, error_message);
            }
        }
    }



    /**
     * Changes the user name the same way as changeEmail and stores it locally on success. On
     * failure, it reads "errors" only when "response" is "error". A reply without "response" gives
     * "JSON parse error".
     */
    static class changeUsername extends AsyncTask<String, Integer, Boolean>
    {

        public String error_message = "Unknown Error";

        private httpCompletionHandler handler;

        private String username;
        private String password;

        private Context context;
        private KProgressHUD hud;

        public changeUsername(Context _context, String _username,  String _password, httpCompletionHandler _handler) {

            context = _context;
            username = _username;
            password = _password;
            handler = _handler;


            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100)
                    .show();

        }


        @Override
        protected Boolean doInBackground(String... strings) {

            try
            {
                Map<String, String> postData = new HashMap<String, String>();
                String token = getUserInfo("token");
                String userID = getUserInfo("id_user");

                postData.put("newUserName", username);
                postData.put("password", password);


                postData.put("token", token);
                postData.put("userID", userID);


                HttpRequest request = HttpRequest
                       .post(String.format("https://www.pitchfinder.example/mobile/api/updateUserName.php"))
                        .form(postData);

                if (request != null)
                {
                    JSONObject reponseObject = new JSONObject(request.body());

                    try
                    {
                        String success = reponseObject.getString("success");
                        if (success.equalsIgnoreCase("success"))
                        {
                            JSONObject userDetails = getUserDetails();
                            if (userDetails != null)
                            {
                                userDetails.put("username", username);
                                saveUserDetails(userDetails);
                            }
                            return true;
                        }
                    }
                    catch (JSONException exception)
                    {

                    }

                    String response = reponseObject.getString("response");
                    if (response != null && response.equalsIgnoreCase("error"))
                    {
                        JSONArray errors = reponseObject.getJSONArray("errors");
                        error_message = errors.getString(0);
                    }

                }
                else
                {
                    error_message = "Request was not successfull";
                }


            }
            catch (HttpRequest.HttpRequestException exception)
            {
                exception.printStackTrace();

                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                error_message = "JSON parse error";
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            hud.dismiss();


            if (handler != null)
            {
                handler.complete(success, error_message);
            }
        }
    }



    /**
     * Fetches the images for markerID newer than lastReviewId and passes the whole parsed reply
     * on. On a network failure, showError adds a retry message for the user as the handler's
     * fourth argument; otherwise that argument is null. An empty body gives false with "Unknown
     * Error".
     */
    static class getMarkerImageList extends AsyncTask<String, Integer, Boolean>
    {

        public String error_message = "Unknown Error";

        private httpPlaceDetailsDataHandler handler;
        private JSONObject responseObject = null;
        private int markerID;
        private KProgressHUD hud;
        long lastReviewId;

        String progressString = "";
        boolean showError = false;

        private Activity context;
        public getMarkerImageList(Activity _context,
                                  int _markerID,
                                  httpPlaceDetailsDataHandler _handler, long _lastReviewId)
        {
            context = _context;
            handler = _handler;
            markerID = _markerID;
            lastReviewId = _lastReviewId;

        }


        @Override
        protected Boolean doInBackground(String... strings)
        {
            try
            {
                HttpRequest request;

                request = HttpRequest.get(String.format("https://www.pitchfinder.example/mobile/api/getMarkerImages.php?markerID=%d&lastReviewID=%d", markerID, lastReviewId));
                // Both timeouts are 10 seconds and are set before body(), which sends the request.
                request.connectTimeout(10000);
                request.readTimeout(10000);


                if (request != null)
                {
                    String strResponse = request.body();
                    Log.e("reponse getMarkerImagesTest=", strResponse);

                    if (strResponse != null && strResponse.length() > 0) {
                        responseObject = new JSONObject(strResponse);
                        return true;
                    }
                    return false;
                }
                else
                {
                    error_message = "Request was not successfull";
                }


            }
            catch (HttpRequest.HttpRequestException exception)
            {
                showError = true;
                exception.printStackTrace();

                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                error_message = "JSON parse error";
            }

            return false;
        }


        @Override
        protected void onPostExecute(final Boolean success)
        {


            if (handler != null)
            {
                if (showError)
                {
                    handler.complete(success, error_message, responseObject, "Request taking longer than usual, Please try again later");
                }
                else
                {
                    handler.complete(success, error_message, responseObject, null);
                }
            }
        }
    }



    /**
     * Asks the server to e-mail the user name for email, sending the device type, the source and,
     * when available, the Android ID. Success needs "success" to read "true", ignoring case;
     * getString also turns a boolean true into "true". Otherwise the first errors entry is used.
     */
    static class forgotUsername extends AsyncTask<String, Integer, Boolean>
    {

        public String error_message = "Unknown Error";

        private httpCompletionHandler handler;

        private String username;
        private String password;
        private String confirmPassword;
        private String email;


        private Context context;
        private KProgressHUD hud;

        public forgotUsername(Context _context,
                             String _email,
                             httpCompletionHandler _handler) {

            context = _context;
            username = username;
            email = _email;
            handler = _handler;


            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100)
                    .show();

        }



        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                Map<String, String> postData = new HashMap<String, String>();

                // ANDROID_ID can be null, in which case the unique_identifier field is left out of
                // the form.
                String androidID = Settings.Secure.getString(Mapbox.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                postData.put("email", email);
                postData.put("device", "android");
                postData.put("source", "app");

                if (androidID != null)
                {
                    postData.put("unique_identifier", androidID);
                }





                HttpRequest request = HttpRequest
                                .post(String.format("https://www.pitchfinder.example/mobile/api/sendUsername.php"))
                                .form(postData);

                if (request != null) {
                    JSONObject reponseObject = new JSONObject(request.body());

                    try {
                        String success = reponseObject.getString("success");
                        if (success.equalsIgnoreCase("true")) {
                            return true;
                        }
                    }
                    catch (JSONException exception) {}

                    JSONArray errors = reponseObject.getJSONArray("errors");
                    if (errors != null) {
                        error_message = errors.get(0).toString();
                    }
                }
                else
                {
                    error_message = "Request was not successfull";
                }


            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();

                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
            } catch (JSONException e) {
                e.printStackTrace();
                error_message = "JSON parse error";
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            hud.dismiss();

            if (handler != null) {
                handler.complete(success, error_message);
            }
        }
    }



    /**
     * Requests a password reset for the user name and e-mail. The reply's "response" decides the
     * outcome: "success" passes, "error" takes the first errors entry, and any other value ends
     * with "Unknown Error". A reply without "response" becomes "JSON parse error".
     */
    static class forgotPassword extends AsyncTask<String, Integer, Boolean>
    {

        public String error_message = "Unknown Error";

        private httpCompletionHandler handler;

        private String username;
        private String password;
        private String confirmPassword;
        private String email;


        private Context context;
        private KProgressHUD hud;

        public forgotPassword(Context _context,
                              String _username,
                              String _email,
                              httpCompletionHandler _handler) {

            context = _context;
            username = _username;
            email = _email;
            handler = _handler;


            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100)
                    .show();

        }



        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                Map<String, String> postData = new HashMap<String, String>();


                postData.put("forgot-username", username);
                postData.put("forgot-email", email);




                HttpRequest request = HttpRequest
                        .post(String.format("https://www.pitchfinder.example/mobile/api/forgotPassword.php"))
                        .form(postData);

                if (request != null) {
                    JSONObject reponseObject = new JSONObject(request.body());


                    String response = reponseObject.getString("response");
                    if (response != null)
                    {
                        if (response.equalsIgnoreCase("success"))
                        {
                            return true;
                        }
                        else if (response.equalsIgnoreCase("error"))
                        {
                            JSONArray errors = reponseObject.getJSONArray("errors");
                            if (errors != null) {
                                error_message = errors.get(0).toString();
                            }
                        }
                    }
                }
                else
                {
                    error_message = "Request was not successfull";
                }


            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();

                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
            } catch (JSONException e) {
                e.printStackTrace();
                error_message = "JSON parse error";
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            hud.dismiss();


            if (handler != null) {
                handler.complete(success, error_message);
            }
        }
    }

    /**
     * Completion that also hands back the task itself, which lets DownloadFilesFromURL2 remove the
     * finished task from its running list.
     */
    public interface taskCompletionHandler {
        void complete(Boolean success, String response, AsyncTask task);
    }

    /**
     * Downloads one file from <sourceURL>/<fileName> into <root>/<folder>/<fileName>.
     * error_message is set only when terminateOnError is true and the server sends no length, so
     * DownloadFilesFromURL2 treats every other failure as non-fatal.
     */
    public static class DownloadFile extends AsyncTask<String, Integer, Boolean> {
        private taskCompletionHandler handler;
        private String fileName;
        Boolean terminateOnError = false;
        private String sourceURL;
        private String folder;
        /**
         * The streams are kept in fields and nulled after a clean close, so onPostExecute can
         * close whatever an exception left open.
         */
        InputStream input = null;
        InputStream urlinput = null;
        OutputStream output = null;
        int progress = 0;
        int filesToDownload = 0;
        int currentFileIndex = 0;
        private String error_message = "";

        public DownloadFile(String fileName, String folder, String sourceURL, Boolean terminateOnError, taskCompletionHandler handler) {
            this.fileName = fileName;
            this.handler = handler;
            this.folder = folder;
            this.sourceURL = sourceURL;
            this.terminateOnError = terminateOnError;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Boolean doInBackground(String... params) {
            // Priority 9 sits just above THREAD_PRIORITY_BACKGROUND (10), so this thread yields to
            // foreground work.
            android.os.Process.setThreadPriority(9);
            try {
                URL imageURL = new URL(sourceURL + "/" + fileName);
                URLConnection conection = imageURL.openConnection();
                int fileLength = conection.getContentLength();

                // When the size is unknown and errors are tolerated, the empty file made below
                // leads existence checks, such as the one in addMissingMarkerImagessToList, to
                // treat the name as present, so it is not requested again.
                if (fileLength == -1) {
                    if (terminateOnError) {
                        error_message = "Unable to locate file on server";
                        return false;
                    } else {
                        // unknown size: leave an empty placeholder file
                        String filePath = Utilities.getRoot(MainApplication.getAppContext()) + "/" + folder + "/" + fileName;
                        File f = new File(filePath);
                        try {
                            // createNewFile does nothing when the file already exists, so an
                            // existing download is kept.
                            f.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.e("No Length", sourceURL + "/" + fileName);
                        return true;
                    }
                }
                urlinput = conection.getInputStream();
                input = new BufferedInputStream(urlinput, 8192);
                String filePath = Utilities.getRoot(MainApplication.getAppContext()) + "/" + folder + "/" + fileName;
                output = new FileOutputStream(filePath);
                byte data[] = new byte[2048];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                output = null;
                input.close();
                input = null;
                urlinput.close();
                urlinput = null;

                return true;
            } catch (Exception e) {
                // A caught exception returns false but leaves error_message as "", which the pool
                // in DownloadFilesFromURL2 does not treat as a reason to stop.
                Log.e("Error: ", e.getMessage());
                return false;
            }
        }


        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
                if (urlinput != null) urlinput.close();
            } catch (Exception e) {
            }
            if (handler != null) {
                handler.complete(result, error_message, this);
            }
        }
    }

    /**
     * Downloads the names in imageList with up to three DownloadFile tasks at a time on the thread
     * pool, polling every 30 ms from its own thread. It stops with false as soon as a finished
     * task has left a non-empty message, which happens only with terminateOnError. With
     * terminateOnError false, as performSyncOnBackground uses it, it waits for every task and
     * returns true.
     */
    public static class DownloadFilesFromURL2 extends AsyncTask<String, Integer, Boolean> {
        private ArrayList<String> imageList;
        private httpCompletionHandler handler;
        Boolean terminateOnError = false;

        private String sourceURL;
        private String folder;
        private Handler progressBarHandler;
        int progress = 0;
        int filesToDownload = 0;
        int currentFileIndex = 0;
        private KProgressHUD hud;
        private String error_message = "";
        int filedDownloaded = 0;

        public DownloadFilesFromURL2(ArrayList<String> imageList, String folder, String sourceURL, Boolean terminateOnError, KProgressHUD hud, httpCompletionHandler handler) {
            this.imageList = imageList;
            this.handler = handler;
            this.folder = folder;
            this.sourceURL = sourceURL;
            this.terminateOnError = terminateOnError;
            this.hud = hud;
            progressBarHandler = new Handler(Looper.getMainLooper());
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (hud != null) {
                String stringStatus = "Getting Markers Images " + currentFileIndex + " of " + filesToDownload;
                hud.setDetailsLabel(stringStatus);
                hud.setProgress(this.progress);
            }
        }


        @Override
        protected Boolean doInBackground(String... params) {
            filedDownloaded = 0;
            // The list is synchronized because tasks are added here on the background thread while
            // each task's completion, running on the UI thread, removes the task.
            final List<AsyncTask> tasks=Collections.synchronizedList(new ArrayList<AsyncTask>());

            filesToDownload = imageList.size();

            for (int i = 0; i < filesToDownload; i++) {

                // Progress is published for every tenth name: i = 30 of 120 gives 30*100/120 = 25.
                if (i % 10 == 0) {
                    currentFileIndex = i;
                    progress = (i * 100) / imageList.size();
                    publishProgress(progress);
                }

                String fileName = imageList.get(i);

                taskCompletionHandler handler= new taskCompletionHandler() {
                    @Override
                    public void complete(Boolean success, String response, AsyncTask task) {
                        if (success)
                            filedDownloaded++;
                        // Each completion overwrites the shared message; a non-empty value is what
                        // the waiting loops check.
                        error_message = response;
                        tasks.remove(task);
                    }
                };
                DownloadFile task=new DownloadFile(fileName, folder, sourceURL, terminateOnError, handler);
                tasks.add(task);
                // A task leaves the list only after the UI thread has run its onPostExecute, so
                // the waiting loops depend on the main thread staying free.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // keep at most three downloads running at once
                while (tasks.size()>=3) {
                    // An error recorded by a finished task returns false at once, leaving the
                    // downloads already running to finish on their own.
                    if(error_message !=null) {
                        if (error_message.length() > 0)
                            return false;
                    }
                    try {
                        Thread.sleep(30);
                    }

                    catch (InterruptedException ignored){
                        Log.e("ERROR",ignored.getMessage());
                    }
                }
            }

            // Drains the remaining tasks, stopping early on the first recorded error.
            while (tasks.size()>0){
                if(error_message.length()>0) return false;
                try {
                    Thread.sleep(30);
                }
                catch (InterruptedException ignored){
                    Log.e("ERROR",ignored.getMessage());
                }
            }
            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }

    /**
     * Downloads one file while showing byte-level progress in hud. The server must send a length;
     * without one the task fails with "Unknown file size: <name>". error_message starts as "Unable
     * to download <name>" and is still passed, together with true, on success.
     */
    public static class DownloadFileWithProgress extends AsyncTask<String, Integer, Boolean> {
        private httpCompletionHandler handler;
        private String fileName;
        private String sourceURL;
        private String folder;
        private KProgressHUD hud;

        int progress = 0;
        private String title;
        private String error_message = "Unknown error";

        public DownloadFileWithProgress(String fileName, String folder, String sourceURL, String title, KProgressHUD hud, httpCompletionHandler handler) {
            this.fileName = fileName;
            this.handler = handler;
            this.folder = folder;
            this.sourceURL = sourceURL;
            this.hud = hud;
            this.title = title;
            this.error_message = "Unable to download " + fileName;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The title is applied once, with the determinate ring style, and then cleared, so later
         * updates only move the bar.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (hud != null) {
                if (title != null) {
                    hud.setDetailsLabel(title);
                    hud.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                    title = null;
                }
                hud.setProgress(this.progress);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            android.os.Process.setThreadPriority(9);
            try {
                URL url = new URL(sourceURL + "/" + fileName);
                URLConnection conection = url.openConnection();
                int fileLength = conection.getContentLength();
                if (fileLength == -1) {
                    error_message = "Unknown file size: " + fileName;
                    return false;
                }

                // download the file
                InputStream input = new BufferedInputStream(conection.getInputStream(), 8192);
                try {
                    String filePath = Utilities.getRoot(MainApplication.getAppContext()) + "/" + folder + "/" + fileName;
                    OutputStream output = new FileOutputStream(filePath);
                    try {
                        byte data[] = new byte[2048];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                            // Percent = total * 100 / fileLength in long arithmetic, published
                            // only when it changes. A 1,000,000-byte file read in 2,048-byte
                            // chunks moves one percent about every five chunks, so progress is
                            // published about 100 times.
                            int newProgress = (int) (total * 100 / fileLength);
                            if (newProgress != progress) {
                                progress = newProgress;
                                publishProgress(progress);
                            }
                        }
                        output.flush();
                    } finally {
                        output.close();
                    }
                } finally {
                    input.close();
                }
                return true;
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                error_message = e.getLocalizedMessage();
                return false;
            }
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }

    /**
     * Unpacks the archive at path into dest through Utilities.unzip and shares the HUD for
     * progress. The archive is deleted after unzip returns, whether or not it reported success; if
     * unzip throws, the archive stays. A false result gives "Error unpacking raster map.".
     */
    public static class UnpackZIP extends AsyncTask<String, Integer, Boolean> {
        int progress = 0;
        int filesToDownload = 0;
        int currentFileIndex = 0;
        KProgressHUD hud = null;

        private httpCompletionHandler handler;
        private String path;
        private String dest;
        private String title = "";

        Boolean terminateOnError = false;
        private String error_message = "";

        public UnpackZIP(String path, String dest, String title, KProgressHUD hud, httpCompletionHandler handler) {
            this.path = path;
            this.handler = handler;
            this.dest = dest;
            this.hud = hud;
            this.title = title;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (hud != null) {
                if (title != null) {
                    hud.setDetailsLabel(title);
                    hud.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                    title = null;
                }
                hud.setProgress(this.progress);
            }
        }


        @Override
        protected Boolean doInBackground(String... params) {
            android.os.Process.setThreadPriority(9);

            // Publishing once before unzipping puts the title on the HUD and switches it to the
            // ring.
            publishProgress(0);

            try {
                File zipSource = new File(path);
                // hud is passed to Utilities.unzip too, which then has access to the same display.
                Boolean bUnzipped = Utilities.unzip(zipSource, new File(dest), hud);
                zipSource.delete();
                if (bUnzipped) return true;
                error_message = "Error unpacking raster map.";
                return false;

            } catch (Exception e) {

                try {
                    e.printStackTrace();
                    error_message = e.getLocalizedMessage();
                    return false;

                } catch (Exception ignored) {
                    error_message = ignored.getLocalizedMessage();
                    return false;

                }
            }

        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }

    /**
     * Rebuilds the reviews table from scratch, paging through the server 10,000 rows at a time.
     * The table is dropped first, so a failure part way leaves only the pages stored so far. On
     * success, the server's finish time is stored under sync_data_tblReviews, which
     * getNewReviewsDB sends as the starting date next time.
     */
    static class getReviewsDB extends AsyncTask<String, Integer, Boolean> {
        public String error_message = "Unknown Error";
        public int progress = 0;
        private Activity context;
        private httpCompletionHandler handler;
        private KProgressHUD hud;
        private int start = 0;
        private int limit = 10000;
        private int totalRecords = 0;
        String progressString = "";
        String syncKey = "sync_data_tblReviews";
        long sync_time = 0;
        public getReviewsDB(final Activity context, final KProgressHUD hud, httpCompletionHandler _handler) {
            this.context = context;
            this.handler = _handler;
            this.hud = hud;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (hud != null) {
                int num = progress[0];
                // The label shows start, the rows stored so far, while the bar is computed one
                // page ahead; see the worked example below.
                String stringStatus = "Imported " + start + " of " + totalRecords + " reviews";
                progressString = stringStatus;
                hud.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                hud.setProgress(this.progress);
                hud.setDetailsLabel(stringStatus);
            }
        }


        @Override
        protected Boolean doInBackground(String... params) {
            try {
                publishProgress(this.progress);
                ReviewDatabase.dropTable(context);

                // fetch the reviews page by page
                while (true) {

                    // Asks the VM to collect between pages, because each page is parsed into
                    // memory whole.
                    Runtime.getRuntime().gc();
                    // limit=start,count pages the table: first 0,10000, then 10000,10000, and so
                    // on.
                    final HttpRequest request = HttpRequest.get(String.format("https://www.app-backend.example/mobile/api/getTableZip.php?table=tblReviews&limit=%d,%d", start, limit));
                    if (request != null) {
                        String resp = request.body();
                        if (resp != null && resp.length() > 0) {
                            JSONObject object = new JSONObject(resp);
                            JSONArray reviewsArray = object.getJSONArray("tableData");
                            if (reviewsArray != null && reviewsArray.length() > 0) {
                                // The total and the finish time are taken from the first page
                                // only.
                                if (start == 0) {
                                    totalRecords = object.optInt("totalRecords");
                                    sync_time = object.optInt("finish");
                                }

                                // A false result ends the import with a database error; pages
                                // already stored stay in the table.
                                Boolean r = ReviewDatabase.addReviews(context, reviewsArray);

                                if (!r) {
                                    error_message = "Error adding reviews to database";
                                    return false;
                                }

                                ReviewDatabase.getCount(context);

                                // A page shorter than the page size is the last one; an empty page
                                // below ends the import the same way.
                                if (reviewsArray.length() < limit) {
                                    error_message = "success";
                                    return true;
                                }
                                start = start + reviewsArray.length();
                                // Example with 45,000 reviews: after the first page, start is
                                // 10,000 and progress is (10,000 + 10,000) * 100 / 45,000 = 44.
                                // After the second page, it is (20,000 + 10,000) * 100 / 45,000 =
                                // 66.
                                progress = (start + limit) * 100 / totalRecords;
                                progressString = "Imported " + start + " of " + totalRecords + " markers";
                                publishProgress(progress);
                            } else {
                                error_message = "success";
                                return true;
                            }
                        } else {
                            error_message = "Empty Response";
                            return false;
                        }
                    } else {
                        error_message = "Request was not successfull";
                        return false;
                    }
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                error_message = "Unable to contact server";
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
        }

        protected void onPostExecute(Boolean result) {
            // The timestamp is saved only on success, so after a failed run the next incremental
            // sync starts from the last good point.
            if (result) Utilities.saveSyncTimeStanp(syncKey, sync_time);
            if (handler != null) {
                handler.complete(result, error_message);
            }

        }
    }

    /**
     * Rebuilds the places table from one unpaged request. The table is dropped first. An empty
     * body or an empty tableData falls through to false with "Unknown Error", which in a sync
     * stops it. On success, the finish time is saved under sync_data_tblPlaces.
     */
    static class getPlacesDB extends AsyncTask<String, Integer, Boolean> {
        public String error_message = "Unknown Error";
        public int progress = 0;
        private Activity context;
        private httpCompletionHandler handler;
        private KProgressHUD hud;
        private int start = 0;
        private int limit = 1000;
        private int totalRecords = 0;
        String progressString = "";
        String syncKey = "sync_data_tblPlaces";
        long sync_time = 0;

        public getPlacesDB(final Activity context, final KProgressHUD hud, httpCompletionHandler _handler) {
            this.context = context;
            this.handler = _handler;
            this.hud = hud;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (hud != null) {
                progressString = "Importing Places";
                hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                hud.setDetailsLabel(progressString);
            }
        }


        @Override
        protected Boolean doInBackground(String... params) {
            try {
                publishProgress(this.progress);
                PlaceDatabase.dropTable(context);

                final HttpRequest request = HttpRequest.get("https://www.app-backend.example/mobile/api/getTableZip.php?table=tblPlaces");
                if (request != null) {
                    String resp = request.body();
                    if (resp != null && resp.length() > 0) {
                        JSONObject object = new JSONObject(resp);
                        sync_time = object.optInt("finish");
                        JSONArray placesArray = object.getJSONArray("tableData");
                        if (placesArray != null && placesArray.length() > 0) {
                            Boolean r = PlaceDatabase.addPlaces(context, placesArray);

                            if (!r) {
                                error_message = "Error adding places to database";
                                return false;
                            }

                            error_message = "success";
                            return true;
                        }
                    }
                } else {
                    error_message = "Request was not successfull";
                    return false;
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                error_message = "Unable to contact server";
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {
            if (result) Utilities.saveSyncTimeStanp(syncKey, sync_time);
            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }

    /**
     * Rebuilds the users table from one unpaged request, in the same way as getPlacesDB, and saves
     * its finish time under sync_data_tblUsers.
     */
    static class getUsersDB extends AsyncTask<String, Integer, Boolean> {
        public String error_message = "Unknown Error";
        public int progress = 0;
        private Activity context;
        private httpCompletionHandler handler;
        private KProgressHUD hud;
        private int start = 0;
        private int limit = 1000;
        private int totalRecords = 0;
        String progressString = "";
        String syncKey = "sync_data_tblUsers";
        long sync_time = 0;

        public getUsersDB(final Activity context, final KProgressHUD hud, httpCompletionHandler _handler) {
            this.context = context;
            this.handler = _handler;
            this.hud = hud;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (hud != null) {
                progressString = "Importing Resources";
                hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                hud.setDetailsLabel(progressString);
            }
        }


        @Override
        protected Boolean doInBackground(String... params) {
            try {
                publishProgress(this.progress);
                UserDatabase.dropTable(context);

                final HttpRequest request = HttpRequest.get("https://www.app-backend.example/mobile/api/getTable.php?table=tblUsers");
                if (request != null) {
                    String resp = request.body();
                    if (resp != null && resp.length() > 0) {
                        JSONObject object = new JSONObject(resp);
                        sync_time = object.optInt("finish");
                        JSONArray usersArray = object.getJSONArray("tableData");
                        if (usersArray != null && usersArray.length() > 0) {
                            Boolean r = UserDatabase.addUsers(context, usersArray);

                            if (!r) {
                                error_message = "Error adding reviews to database";
                                return false;
                            }

                            error_message = "success";
                            return true;
                        }
                    }
                } else {
                    error_message = "Request was not successfull";
                    return false;
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                error_message = "Unable to contact server";
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {
            if (result) Utilities.saveSyncTimeStanp(syncKey, sync_time);
            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }

    /**
     * Sends the contact form with the user's name, e-mail, message and token, plus the device
     * model, the OS release and the app's version text. Success needs "response" to be "success",
     * ignoring case. A reply that is not JSON is logged, and the task returns false with "Unknown
     * Error".
     */
    static class sendEmail extends AsyncTask<String, String, Boolean> {
        private String email, msg, name;
        private httpCompletionHandler handler;
        public String error_message = "Unknown Error";
        private KProgressHUD hud;
        private Context context;

        public sendEmail(Context context, String _name, String _email, String _msg, httpCompletionHandler _handler) {
            email = _email;
            msg = _msg;
            name = _name;
            this.context = context;
            this.handler = _handler;
            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(120)
                    .show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Map<CharSequence, CharSequence> frmData = new HashMap<>();

                String token = getUserInfo("token");

                String version = "2.99.13 Build 98";
                String deviceName = getDeviceName();
                String deviceOSVersion = Build.VERSION.RELEASE;

                frmData.put("contact-name", name);
                frmData.put("contact-email", email);
                frmData.put("contact-message", msg);
                frmData.put("token", token);
                frmData.put("device", "android");
                frmData.put("model", deviceName);
                frmData.put("osVersion", deviceOSVersion);
                frmData.put("appVersion", version);

                final HttpRequest request = HttpRequest.post("https://www.app-backend.example/mobile/api/sendEmail.php")
                        .form(frmData);
                if (request != null) {
                    String resp = request.body();
                    try {
                        JSONObject responseObject = new JSONObject(resp);
                        String response = responseObject.getString("response");

                        if (response != null && response.equalsIgnoreCase("success"))
                            return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else error_message = "Request was not successfull";
            } catch (HttpRequest.HttpRequestException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                error_message = "Unable to Contact Server";
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The constructor sets hud, so it is dismissed directly. handler is called without a
            // null check, so one must be supplied.
            hud.dismiss();
            handler.complete(result, error_message);
        }
    }

    /**
     * Rebuilds the markers table from scratch, 2,000 rows a page, and collects missing thumbnail
     * names into downloadImageList as it goes. It stops on a page shorter than 2,000, an empty or
     * missing tableData, or any "error" key in the reply, and each of these counts as success. On
     * success, the first page's finish time is saved under sync_data_tblMarkers.
     */
    static class getMarkersDB extends AsyncTask<String, Integer, Boolean> {
        private Activity context;
        public String error_message = "Unknown Error";
        public int progress = 0;
        private int start = 0;
        private int limit = 2000;
        private int totalRecords = 0;
        private ArrayList<String> downloadImageList;
        private httpCompletionHandler handler;
        private KProgressHUD hud;
        String syncKey = "sync_data_tblMarkers";
        public long sync_time = 0;
        String progressString = "";

        public getMarkersDB(Activity activity, KProgressHUD khud, ArrayList<String> imageList, httpCompletionHandler completionHandler) {
            context = activity;
            handler = completionHandler;
            hud = khud;
            downloadImageList = imageList;
        }

        @Override
        protected void onProgressUpdate(Integer... values){
            super.onProgressUpdate(values);
            if (hud != null){
                // Shows start + limit, the number of rows expected once the current page is
                // stored.
                progressString = "Imported " + (start + limit) + " of " + totalRecords + " markers";
                hud.setProgress(progress);
                hud.setDetailsLabel(progressString);
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                MarkerDatabase.dropTable(context);
                HttpRequest request;
                // The current Unix time in seconds and the user id are sent only with the first
                // page.
                long date = System.currentTimeMillis() / 1000L;
                String user_id = getUserInfo("id_user");
                // Fetch the markers page by page until a short or empty page arrives
                while (true) {
                    if (start == 0) {
                        request = HttpRequest.get(String.format("https://www.pitchlocator.example/mobile/api/getMarkers.php?limit=%d,%d&apiversion=2&sync_time=%d&user_id=%s", this.start, this.limit,date,user_id));
                    } else {
                        request = HttpRequest.get(String.format("https://www.pitchlocator.example/mobile/api/getMarkers.php?limit=%d,%d&apiversion=2", this.start, this.limit));
                    }
                    if (request != null) {
                        String response = request.body();
                        if (response != null && response.length() > 0) {
                            JSONObject responseJson = new JSONObject(response);
                            try{
                                // getString throws when "error" is absent, which the catch
                                // ignores. When it is present, whatever its value, the import ends
                                // as a success.
                                String error  = responseJson.getString("error");
                                if (error != null){
                                    error_message = "success";
                                    return true;
                                }
                            }catch(Exception e){}
                            if (start == 0){
                                totalRecords = responseJson.optInt("totalRecords");
                                sync_time = responseJson.optInt("finish");
                            }
                            // Example with 5,000 markers: the first page gives (0 + 2,000) * 100 /
                            // 5,000 = 40, and the second gives 80.
                            progress = ((start + limit) * 100) / totalRecords;
                            progressString = "Imported " + (start + limit) + " of " + totalRecords + " markers";
                            publishProgress(progress);
                            JSONArray json = responseJson.getJSONArray("tableData");
                            if (json != null) {
                                if (json.length() > 0){
                                    addMissingMarkerImagessToList(json,downloadImageList);
                                    if (MarkerDatabase.addMarkers(context,json)){
                                        if (json.length() < limit){
                                            error_message = "success";
                                            return true;
                                        }
                                    }else{
                                        error_message = "Error adding markers to database";
                                        return false;
                                    }
                                }else{
                                    error_message = "success";
                                    return true;
                                }
                            }else{
                                error_message = "success";
                                return true;
                            }
                        }else{
                            error_message = "Empty Response";
                            return false;
                        }
                    }else{
                        error_message = "Request was not successfull";
                        return false;
                    }

                    // Advances by the page size rather than by the rows received. Any page that
                    // reaches this line held at least the page size, because a short page has
                    // already returned.
                    start = start + limit;
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server, please check connection.";
                return false;
            }catch (JSONException e){
                e.printStackTrace();
                error_message = "JSON parse error";

                return false;
            }
        }
        @Override
        protected void onPostExecute(final Boolean result) {
            if (result){
                Utilities.saveSyncTimeStanp(syncKey,sync_time);
            }
            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }
    /**
     * Fetches contact details for markerID with a 10-second connect timeout and passes the whole
     * reply to the handler. An empty body gives false with "Unknown Error".
     */
    static class getMarkerOfflineInfo extends AsyncTask<String, Integer, Boolean> {
        private Activity context;
        private KProgressHUD hud;
        public String error_message = "Unknown Error";
        private weatherCompletionHandler handler;
        int markerID = 0;
        JSONObject offlineData = null;

        public getMarkerOfflineInfo(Activity context, int markerID,weatherCompletionHandler completionHandler) {
            this.context = context;
            handler = completionHandler;
            this.markerID = markerID;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                HttpRequest request = HttpRequest.get(String.format("https://www.pitchlocator.example/mobile/api/getMarkerContacts.php?markerID=%d",markerID));
                request.connectTimeout(10000);
                if (request != null) {
                    String response = request.body();
                    if (response != null && response.length() > 0) {
                        offlineData = new JSONObject(response);
                        return true;
                    }
                    else{
                        return false;
                    }
                }
                else{
                    error_message = "Request was not successfull";
                    return false;
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server, please check connection.";
                return false;
            }catch (JSONException e){
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (handler != null) {
                if (success){
                    handler.complete(success, error_message,offlineData);
                }else{
                    handler.complete(success, error_message,null);
                }
            }
        }
    }

    /**
     * Fetches the author details of reviewID and passes on only the reply's inner "userdetail"
     * object. A reply without that object gives "JSON parse error".
     */
    static class getReviewUserDetail extends AsyncTask<String, Integer, Boolean> {
        private Activity context;
        private KProgressHUD hud;
        public String error_message = "Unknown Error";
        private weatherCompletionHandler handler;
        int reviewID = 0;
        JSONObject userDetail = null;

        public getReviewUserDetail(Activity context, int reviewID,weatherCompletionHandler completionHandler) {
            this.context = context;
            handler = completionHandler;
            this.reviewID = reviewID;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                HttpRequest request = HttpRequest.get(String.format("https://www.pitchlocator.example/mobile/api/getReviewUserDetail.php?reviewID=%d",reviewID));
                if (request != null) {
                    String response = request.body();
                    if (response != null && response.length() > 0) {
                        userDetail = new JSONObject(response);
                        userDetail = userDetail.getJSONObject("userdetail");
                        return true;
                    }
                    else{
                        return false;
                    }
                }
                else{
                    error_message = "Request was not successfull";
                    return false;
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server, please check connection.";
                return false;
            }catch (JSONException e){
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (handler != null) {
                if (success){
                    handler.complete(success, error_message,userDetail);
                }else{
                    handler.complete(success, error_message,null);
                }
            }
        }
    }
    /**
     * Fetches the weather for a position through the app server, fixed to English text and metric
     * units. %f writes six decimals, so latitude 51.5 is sent as 51.500000. The whole reply goes
     * to the handler; an empty body gives false.
     */
    static class getWeather extends AsyncTask<String, Integer, Boolean> {
        private Activity context;
        private KProgressHUD hud;
        public String error_message = "Unknown Error";
        private weatherCompletionHandler handler;
        double latitude = 0;
        double longitude = 0;
        JSONObject weatherData = null;

        public getWeather(Activity context, double latitude, double longitude,weatherCompletionHandler completionHandler) {
            this.context = context;
            handler = completionHandler;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                String lang = "en";
                String units = "metric";

                HttpRequest request = HttpRequest.get(String.format("https://www.pitchlocator.example/mobile/api/getWeather.php?lat=%f&lng=%f&lang=%s&units=%s",latitude,longitude,lang,units));
                if (request != null) {
                    String response = request.body();
                    if (response != null && response.length() > 0) {
                        weatherData = new JSONObject(response);
                        return true;
                    }
                    else{
                        return false;
                    }
                }
                else{
                    error_message = "Request was not successfull";
                    return false;
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server, please check connection.";
                return false;
            }catch (JSONException e){
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (handler != null) {
                if (success){
                    handler.complete(success, error_message,weatherData);
                }else{
                    handler.complete(success, error_message,null);
                }
            }
        }
    }
    /**
     * Callback with a success flag, a message and JSON data, shared by getWeather,
     * getMarkerOfflineInfo and getReviewUserDetail; data is null on failure.
     */
    public interface weatherCompletionHandler{
        void complete(Boolean success, String message,JSONObject data);
    }

    /**
     * Incremental users import. It asks for rows changed since the stored sync_data_tblUsers time,
     * adds new ones through addUsersIfNotExist, which also receives the shared info object and the
     * hud, and deletes the ids listed under "deletions". Missing keys are skipped, and an empty
     * body gives false. On success, the reply's finish time becomes the next starting point.
     */
    static class getNewUsersDB extends AsyncTask<String, Integer, Boolean> {
        private Activity context;
        public String error_message = "Unknown Error";
        private httpCompletionHandler handler;
        private KProgressHUD hud;
        JSONObject info = null;
        String syncKey = "sync_data_tblUsers";
        long sync_time = 0;
        String progressString = "";

        public getNewUsersDB(Activity activity,  JSONObject userInfo, KProgressHUD khud, httpCompletionHandler completionHandler) {
            context = activity;
            handler = completionHandler;
            hud = khud;
            info = userInfo;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (hud != null) {
                hud.setDetailsLabel("Importing Users");
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                HttpRequest request = HttpRequest.get(String.format("https://www.pitchlocator.example/mobile/api/getTable.php?table=tblUsers&date=%d", Utilities.getSyncTimeStamp(syncKey)));
                if (request != null) {
                    String response = request.body();
                    if (response != null && response.length() > 0) {
                        publishProgress(0);
                        JSONObject responseJson = new JSONObject(response);
                        sync_time = responseJson.optInt("finish");
                        JSONArray json = null;
                        if (responseJson.has("tableData")){
                            json = responseJson.getJSONArray("tableData");
                            if (json != null) {
                                if (!UserDatabase.addUsersIfNotExist(context,json,info,hud)){
                                    error_message = "Error adding users to database";
                                    return false;
                                }
                            }
                        }
                        if (responseJson.has("deletions")){
                            JSONArray deletions = responseJson.getJSONArray("deletions");
                            if (deletions != null) {
                                if (deletions != null && deletions.length() > 0) {
                                    UserDatabase.deleteUsersInList(context, deletions);
                                }
                            }
                        }
                        return true;
                    }
                    else{
                        return false;
                    }
                }
                else{
                    error_message = "Request was not successfull";
                    return false;
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server, please check connection.";
                return false;
            }catch (JSONException e){
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            if (success){
                Utilities.saveSyncTimeStanp(syncKey,sync_time);
            }
            if (handler != null) {
                handler.complete(success, error_message);
            }
        }
    }
    /**
     * Incremental places import, the same as getNewUsersDB but for tblPlaces and
     * sync_data_tblPlaces; an empty body falls through to false.
     */
    static class getNewPlacesDB extends AsyncTask<String, Integer, Boolean> {
        private Activity context;
        public String error_message = "Unknown Error";
        private httpCompletionHandler handler;
        private KProgressHUD hud;
        JSONObject info = null;
        String syncKey = "sync_data_tblPlaces";
        long sync_time = 0;
        String progressString = "";

        public getNewPlacesDB(Activity activity, JSONObject userInfo, KProgressHUD khud, httpCompletionHandler completionHandler) {
            context = activity;
            handler = completionHandler;
            hud = khud;
            info = userInfo;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (hud != null) {
                hud.setDetailsLabel("Importing Places");
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                HttpRequest request = HttpRequest.get(String.format("https://www.pitchlocator.example/mobile/api/getTable.php?table=tblPlaces&date=%d", Utilities.getSyncTimeStamp(syncKey)));
                if (request != null) {
                    String response = request.body();
                    if (response != null && response.length() > 0) {
                        JSONObject responseJson = new JSONObject(response);
                        publishProgress(0);
                        sync_time = responseJson.optInt("finish");
                        JSONArray json = null;
                        if (responseJson.has("tableData")){
                            json = responseJson.getJSONArray("tableData");
                            if (json != null) {
                                if (!PlaceDatabase.addPlacesIfNotExist(context,json,info,hud)){
                                    error_message = "Error adding users to database";
                                    return false;
                                }
                            }
                        }
                        if (responseJson.has("deletions")){
                            JSONArray deletions = responseJson.getJSONArray("deletions");
                            if (deletions != null) {
                                if (deletions != null && deletions.length() > 0) {
                                    PlaceDatabase.deletePlacesInList(context, deletions);
                                }
                            }
                        }
                        return true;
                    }
                }
                else{
                    error_message = "Request was not successfull";
                    return false;
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server, please check connection.";
                return false;
            }catch (JSONException e){
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
            return false;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            if (success){
                Utilities.saveSyncTimeStanp(syncKey,sync_time);
            }
            if (handler != null) {
                handler.complete(success, error_message);
            }
        }
    }
    /**
     * Incremental reviews import, the same as getNewUsersDB but through the compressed-table
     * endpoint and sync_data_tblReviews.
     */
    static class getNewReviewsDB extends AsyncTask<String, Integer, Boolean> {
        private Activity context;
        public String error_message = "Unknown Error";
        private httpCompletionHandler handler;
        private KProgressHUD hud;
        JSONObject info = null;
        String syncKey = "sync_data_tblReviews";
        long sync_time = 0;
        String progressString = "";

        public getNewReviewsDB(Activity activity, JSONObject userInfo, KProgressHUD khud, httpCompletionHandler completionHandler) {
            context = activity;
            handler = completionHandler;
            hud = khud;
            info = userInfo;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (hud != null) {
                hud.setDetailsLabel("Importing Reviews");
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                HttpRequest request = HttpRequest.get(String.format("https://www.pitchlocator.example/mobile/api/getTableZip.php?table=tblReviews&date=%d", Utilities.getSyncTimeStamp(syncKey)));
                if (request != null) {
                    String response = request.body();
                    if (response != null && response.length() > 0) {
                        publishProgress(0);
                        JSONObject responseJson = new JSONObject(response);
                        sync_time = responseJson.optInt("finish");
                        JSONArray json = null;
                        if (responseJson.has("tableData")){
                            json = responseJson.getJSONArray("tableData");
                            if (json != null) {
                                if (!ReviewDatabase.addReviewsIfNotExist(context,json,info,hud)){
                                    error_message = "Error adding reviews to database";
                                    return false;
                                }
                            }
                        }
                        if (responseJson.has("deletions")){
                            JSONArray deletions = responseJson.getJSONArray("deletions");
                            if (deletions != null) {
                                if (deletions != null && deletions.length() > 0) {
                                    ReviewDatabase.deleteReviewsInList(context, deletions);
                                }
                            }
                        }
                        return true;
                    }
                    else{
                        return false;
                    }
                }
                else{
                    error_message = "Request was not successfull";
                    return false;
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server, please check connection.";
                return false;
            }catch (JSONException e){
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            if (success){
                Utilities.saveSyncTimeStanp(syncKey,sync_time);
            }
            if (handler != null) {
                handler.complete(success, error_message);
            }
        }
    }
    /**
     * Incremental markers import. It sends the stored sync_data_tblMarkers time as date, together
     * with the current Unix time and the user id, adds new markers, deletes the listed ones and
     * saves the reply's finish time on success.
     */
    static class getNewMarkersDB extends AsyncTask<String, Integer, Boolean> {
        private Activity context;
        public String error_message = "Unknown Error";
        private ArrayList<String> downloadImageList;
        private httpCompletionHandler handler;
        private KProgressHUD hud;
        JSONObject info = null;
        String syncKey = "sync_data_tblMarkers";
        long sync_time = 0;
        String progressString = "";

        public getNewMarkersDB(Activity activity, JSONObject userInfo, KProgressHUD khud, ArrayList<String> imageList, httpCompletionHandler completionHandler) {
            context = activity;
            handler = completionHandler;
            hud = khud;
            info = userInfo;
            downloadImageList = imageList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (hud != null) {
                hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                hud.setDetailsLabel("Importing Markers");
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                long date = System.currentTimeMillis() / 1000L;
                String user_id = getUserInfo("id_user");

                HttpRequest request = HttpRequest.get(String.format("https://www.pitchlocator.example/mobile/api/getMarkers.php?date=%d&apiversion=2&sync_time=%d&user_id=%s", Utilities.getSyncTimeStamp(syncKey), date,user_id));
                if (request != null) {
                    String response = request.body();
                    if (response != null && response.length() > 0) {
                        JSONObject responseJson = new JSONObject(response);
                        publishProgress(0);
                        sync_time = responseJson.optInt("finish");
                        JSONArray json = null;
                        if (responseJson.has("tableData")){
                            json = responseJson.getJSONArray("tableData");
                            if (json != null) {
                                if (!MarkerDatabase.addMarkersIfNotExist(context,json,info,hud)){
                                    error_message = "Error adding markers to database";
                                    return false;
                                }
                            }
                        }
                        if (responseJson.has("deletions")){
                            JSONArray deletions = responseJson.getJSONArray("deletions");
                            if (deletions != null) {
                                if (deletions != null && deletions.length() > 0) {
                                    MarkerDatabase.deleteMarkersInList(context, deletions);
                                }
                            }
                        }
                        return true;
                    }
                    else{
                        return false;
                    }
                }
                else{
                    error_message = "Request was not successfull";
                    return false;
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server, please check connection.";
                return false;
            }catch (JSONException e){
                e.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            if (success){
                Utilities.saveSyncTimeStanp(syncKey,sync_time);
            }
            if (handler != null) {
                handler.complete(success, error_message);
            }
        }
    }

    /**
     * Result of the subscription check: requiresUpdate is true when the demo-mode state changed
     * while the details were saved.
     */
    public interface httpSubscribeStatusHandler {
        void complete(Boolean success,String message,Boolean requiresUpdate);
    }


    /**
     * Delivers a decoded bitmap, or null, to the caller of getPlaceThumbImageTask.
     */
    public interface imageCompletionHandler {
        void complete(Bitmap bitmap);
    }


    /**
     * Registers a new account with the form fields and, when available, the Android ID. On
     * "success", the server's userDetail text is stored as the user record, then saved again with
     * unitType set locally. On "error", the first errors entry becomes the message. The HUD is
     * shown from the constructor, so the task is built on the UI thread.
     */
    static class performRegister  extends AsyncTask<String, Integer, Boolean> {
        public String error_message = "Unknown Error";
        private Context context;
        private httpCompletionHandler handler;
        private KProgressHUD hud;
        private String password,username,email,unitType,unitLength,confirmPassword;


        public performRegister(Context context,String username,String email,String password,String confirmPassword,
                               String unitType, String unitLength,httpCompletionHandler httpHandler) {
            this.context = context;
            this.handler = httpHandler;
            this.password = password;
            this.username = username;
            this.unitType = unitType;
            this.unitLength = unitLength;
            this.confirmPassword = confirmPassword;
            this.email = email;
            this.hud =  KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100).show();

        }



        @Override
        protected Boolean doInBackground(String... params) {

            try {
                Map<String, String> select_data = new HashMap<>();

                Context applicationContext = Mapbox.getApplicationContext();
                String androidId = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);

                select_data.put("register-username", this.username);
                select_data.put("register-email", this.email);
                select_data.put("register-password", this.password);
                select_data.put("unit_type", this.unitType);
                select_data.put("register-confirmPassword", this.confirmPassword);
                select_data.put("device","android");
                select_data.put("unitLength", this.unitLength);

                if (androidId != null) {
                    select_data.put("unique_identifier", androidId);
                }

                HttpRequest request = HttpRequest.post(String.format("https://www.campspots.example/mobile/api/mobileRegister.php")).form(select_data);

                if (request != null) {
                    JSONObject jsonObject = new JSONObject(request.body());

                    // getString throws when "response" is missing, which reaches the handler as
                    // "JSON parse error".
                    String response = jsonObject.getString("response");
                    if (response == null)
                        return false;

                    if (response.equalsIgnoreCase("success"))
                    {

                        String userDetail = jsonObject.getString("userDetail");
                        if (userDetail != null)
                        {
                            Utilities.storeData(MainApplication.getAppContext(), "userDetail", userDetail);
                            PlacesAPI.getUserInfo("token");

                            JSONObject userDetails = PlacesAPI.getUserDetails();
                            if (userDetails != null)
                            {
                                userDetails.put("unitType", this.unitType);
                                saveUserDetails(userDetails);
                            }


                            return true;
                        }

                    } else if (response.equalsIgnoreCase("error"))
                    {
                        JSONArray errors = jsonObject.getJSONArray("errors");
                        if (errors != null)
                        {
                            error_message = errors.get(0).toString();
                        }

                    }
                }
                else
                {
                    error_message = "Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
                return false;
            } catch (JSONException ex) {
                ex.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }

            return false;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            hud.dismiss();
            if (handler != null) {
               handler.complete(result,this.error_message);
            }
        }


    }



    /**
     * Logs in with a user name and password. On "success", it stores the userDetail text, merges
     * the returned userLists through syncLists and starts downloads of the avatar and unit
     * pictures when the record names them. All three carry on after this task reports. A reply
     * without userLists throws after the user record was stored, and the login then reports "JSON
     * parse error".
     */
    static class performLogin extends AsyncTask<String, Integer, Boolean> {
        public String error_message = "Unknown Error";
        private Context context;
        private httpCompletionHandler handler;
        private KProgressHUD hud;
        private String password,username;


        public performLogin(Context context,String username,String password,httpCompletionHandler httpHandler) {
            this.context = context;
            this.handler = httpHandler;
            this.password = password;
            this.username = username;
            this.hud =  KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100).show();



        }



        @Override
        protected Boolean doInBackground(String... params) {

            try {
                Map<String, String> select_data = new HashMap<>();
                select_data.put("login-username", this.username);
                select_data.put("login-password", this.password);
                select_data.put("device","android");

                HttpRequest request = HttpRequest.post(String.format("https://www.campspots.example/mobile/api/mobileLogin.php")).form(select_data);

                if (request != null) {
                    JSONObject jsonObject = new JSONObject(request.body());
                    String response = jsonObject.getString("response");
                    if (response == null)
                        return false;

                    if (response.equalsIgnoreCase("success"))
                    {

                       String userDetail = jsonObject.getString("userDetail");
                       if (userDetail != null)
                       {
                           Utilities.storeData(MainApplication.getAppContext(), "userDetail", userDetail);
                           PlacesAPI.getUserInfo("token");

                           String userLists = jsonObject.getString("userLists");

                           // syncLists runs on the serial executor, so the login can report before
                           // the merge ends.
                           PlacesAPI.syncLists(new JSONArray(userLists));

                           String avatar = PlacesAPI.getUserInfo("avatar");
                           if (avatar != null && avatar.length() > 0) {
                               // A null view means only the file is fetched into the profile
                               // folder; the second argument names the server folder for the
                               // image.
                               PlacesAPI.assignProfileImage(avatar, "avatars", null);
                           }

                           String unitPic = PlacesAPI.getUserInfo("unitPic");
                           if (unitPic != null && unitPic.length() > 0) {
                               PlacesAPI.assignProfileImage(unitPic, "units", null);
                           }

                           return true;
                       }

                    } else if (response.equalsIgnoreCase("error"))
                    {
                        JSONArray errors = jsonObject.getJSONArray("errors");
                        if (errors != null)
                        {
                            error_message = errors.get(0).toString();
                        }

                    }
                }
                else
                {
                    error_message = "Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
                return false;
            } catch (JSONException ex) {
                ex.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }

            return false;

        }

        @Override
        protected void onPostExecute(Boolean result) {
             hud.dismiss();
            if (handler != null) {
                handler.complete(result,this.error_message);
            }
        }


    }


    /**
     * Downloads the full user record with the stored token and, on success, replaces the local
     * record with the reply's userDetail text.
     */
    static class getAccountDetails  extends AsyncTask<String, Integer, Boolean> {
        public String error_message = "Unknown Error";
        private Context context;
        private httpCompletionHandler handler;
        private KProgressHUD hud;
        private String password,username;


        public getAccountDetails(Context context,httpCompletionHandler httpHandler) {
            this.context = context;
            this.handler = httpHandler;
            this.password = password;
            this.username = username;
            this.hud =  KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Contacting server")
                    .setDetailsLabel("Please Wait")
                    .setMaxProgress(100).show();



        }



        @Override
        protected Boolean doInBackground(String... params) {

            try {
                // The token travels in the query string of this GET request.
                HttpRequest request = HttpRequest.get(String.format("https://www.campspots.example/mobile/api/getUserDetail.php?token=%s",PlacesAPI.getUserInfo("token")));

                if (request != null) {
                    JSONObject jsonObject = new JSONObject(request.body());

                    String response = jsonObject.getString("response");
                    if (response == null)
                        return false;
                    if (response.equalsIgnoreCase("success"))
                    {

                       String userDetail = jsonObject.getString("userDetail");
                       if (userDetail != null)
                       {
                           Utilities.storeData(MainApplication.getAppContext(), "userDetail", userDetail);
                           return true;
                       }

                    } else if (response.equalsIgnoreCase("error"))
                    {
                        JSONArray errors = jsonObject.getJSONArray("errors");
                        if (errors != null)
                        {
                            error_message = errors.get(0).toString();
                        }

                    }
                }
                else
                {
                    error_message = "Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
                return false;
            } catch (JSONException ex) {
                ex.printStackTrace();
                error_message = "JSON parse error";
                return false;
            }

            return false;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Dismissal is guarded, so a HUD whose window is already gone does not stop the
                // handler from running.
                hud.dismiss();
            }
            catch (Exception e)
            {
                //ignore

            }
            if (handler != null) {
                handler.complete(result,this.error_message);
            }
        }


    }





    /**
     * Refreshes subscription data for the logged-in user without a HUD. With no token, it returns
     * false straight away. Otherwise it stores androidVersion and the subscription dates in the
     * user record and the three sync settings in preferences, and copies appRegDate only when
     * present and non-empty. It then compares Utilities.isDemoMode() before and after the save to
     * set bRequiresUpdate.
     */
    static class checkSubscriptionStatus  extends AsyncTask<String, Integer, Boolean> {
        public String error_message = "Unknown Error";
        private Context context;
        private KProgressHUD hud;
        private httpSubscribeStatusHandler handler;
        private Boolean bRequiresUpdate = false;



        public checkSubscriptionStatus(Context context,httpSubscribeStatusHandler httpHandler) {
            this.context = context;
            this.handler = httpHandler;

        }



        @Override
        protected Boolean doInBackground(String... params) {

            try {
                Map<String, String> select_data = new HashMap<>();
                String token = PlacesAPI.getUserInfo("token");
                if (token == null || token.length() == 0)
                    return false;

                select_data.put("device","android");
                select_data.put("token", token);

                HttpRequest request = HttpRequest.post(String.format("https://www.campspots.example/mobile/api/checkSubscription.php")).form(select_data);

                if (request != null) {
                    JSONObject jsonObject = new JSONObject(request.body());

                    // getString throws when any of these four keys is missing, so the whole check
                    // fails with that JSON error's message.
                    String version = jsonObject.getString("androidVersion");
                    String maxSkipDays = jsonObject.getString("maxSkipDays");
                    String minSyncDays = jsonObject.getString("minSyncDays");
                    String maxPeriodToFullSync = jsonObject.getString("maxPeriodToFullSync");

                    if (maxSkipDays == null)
                        maxSkipDays = "3";

                    if (minSyncDays == null)
                        minSyncDays = "30";

                    if (maxPeriodToFullSync == null)
                        maxPeriodToFullSync = "120";

                    JSONObject dates = jsonObject.getJSONObject("dates");
                    if (dates != null) {

                        // Read before the user record is updated, so the comparison below can
                        // detect a change.
                        Boolean demoMode = Utilities.isDemoMode();
                        JSONObject appUserObject = PlacesAPI.getUserDetails();
                        if (appUserObject != null)
                        {
                            appUserObject.put("androidVersion",version);
                            appUserObject.put("appSubscriber", dates.getString("appSubscriber"));
                            appUserObject.put("appExpDate", dates.getString("appExpDate"));
                            Utilities.savePrefs("maxSkipDays",maxSkipDays);
                            Utilities.savePrefs("minSyncDays",minSyncDays);
                            Utilities.savePrefs("maxPeriodToFullSync", maxPeriodToFullSync);

                            if (!dates.isNull("appRegDate")) {
                                String dateStr = dates.getString("appRegDate");
                                if (dateStr != null && !dateStr.isEmpty())
                                    appUserObject.put("appRegDate", dates.getString("appRegDate"));
                            }

                            PlacesAPI.saveUserDetails(appUserObject);

                            if (demoMode != Utilities.isDemoMode())
                                bRequiresUpdate = true;

                            return  true;
                        }
                    }
                } else {

                    error_message = "Request was not successfull";
                }
            } catch (HttpRequest.HttpRequestException exception) {
                exception.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                error_message = "Unable to contact server";
                return false;
            } catch (JSONException ex) {
                ex.printStackTrace();
                error_message = ex.getLocalizedMessage();
                return false;
            }

            return false;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (handler != null) {
                handler.complete(result,this.error_message,bRequiresUpdate);
            }
        }


    }




    /**
     * Loads a place thumbnail named by the first execute() argument, downloading it into the
     * thumbs folder first when absent, and hands the bitmap, or null, to the handler on the UI
     * thread.
     */
    public static class getPlaceThumbImageTask extends AsyncTask<String, Void, Bitmap> {
        imageCompletionHandler handler;

        public getPlaceThumbImageTask(imageCompletionHandler handler) {

            this.handler = handler;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {

           Boolean result = false;
           // urls[0] must be present; calling execute() without an argument throws
           // ArrayIndexOutOfBoundsException on the worker thread.
           String filename = urls[0];

           Boolean exists = PlacesAPI.doesFileExist(filename,"thumbs");
           if (exists == false)
           {
               //we can do a download here. if the image exists then we don't have to
              ArrayList<String> filelist = new ArrayList<>();
              filelist.add(filename);

               try {
                   DownloadFilesFromURL downloadTask = new DownloadFilesFromURL(filelist, "thumbs", "https://www.campspots.example/mobile/img/default",true,null,null) ;

                   // The nested download runs on the pool while this thread waits for it with
                   // get(), holding one pool thread in the meantime.
                   result = downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(); //execute download task
               }
               catch(InterruptedException ie)
               {
                   ie.printStackTrace();
               }
               catch (ExecutionException e) {
                   e.printStackTrace();
               }
           }

           if (result || exists == true)
           {
               //now return the file
               String path = PlacesAPI.pathForResource(filename,"thumbs");
               if (path != null) {
                   final BitmapFactory.Options options = new BitmapFactory.Options();
                   options.inBitmap = lastBitmap;
                   options.inMutable=true;
                   Bitmap bmp = BitmapFactory.decodeFile(path,options);
                   if (bmp != null)
                    return bmp;
               }
           }

           return null;

        }

        protected void onPostExecute(Bitmap image) {

            if (handler != null) {
                handler.complete(image);
            }
        }
    }




    /**
     * A class used to esentially do a full synv in the background, handles downloading all markers, reviews, users, places, caching resources and unpacking
     * images
     */
    static class performSyncOnBackground extends AsyncTask<String, String, Boolean> {
        /**
         * error_message and last_result are written by the sub-task handlers on the UI thread and
         * read by the polling loop. The loop sees whatever the finished task's handler wrote; the
         * lists step writes nothing and leaves the previous value.
         */
        public String error_message = "Unknown Error";
        public Boolean last_result = false;
        public int progress = 0;
        /**
         * Table sizes before the sync, read in the constructor; onPostExecute subtracts them from
         * the final sizes.
         */
        long initialMarkers = 0,initialReviews = 0,initialUsers = 0,initialPlaces = 0;
        String progressString = "";
        /**
         * Thumbnail names collected by getMarkersDB for the image step.
         */
        ArrayList<String> downloadImageList = new ArrayList<>();
        /**
         * True when markers and reviews are both empty. It picks the zip download of all default
         * images over fetching names one by one.
         */
        Boolean bFirstTimeSync = false;
        Handler progressBarHandler;
        /**
         * Statistics object. It is handed to the incremental imports as their info argument and
         * completed in onPostExecute, so whatever those imports write ends up in what the caller
         * receives.
         */
        JSONObject results = new JSONObject();

        private Activity context;
        private syncCompletionHandler handler;
        private KProgressHUD hud;

        private Boolean fullSync;
        private Boolean reSync = false;



        /**
         * Counts all four tables while being built, so it must be constructed where database reads
         * are allowed.
         */
        public performSyncOnBackground(Activity context, Boolean fullSync,Boolean reSync,KProgressHUD hud,syncCompletionHandler httpHandler)
        {
            this.context = context;
            this.handler = httpHandler;
            this.hud = hud;
            this.fullSync = fullSync;
            this.reSync = reSync;

            // A non-full sync blanks the country selection, so addMissingMarkerImagessToList then
            // selects only places with an empty countryID.
            if (!this.fullSync) {
                Utilities.savePrefs("selected_countries","");
            }

            initialMarkers = MarkerDatabase.getCount(this.context);
            initialReviews = ReviewDatabase.getCount(this.context);
            initialUsers = UserDatabase.getCount(this.context);
            initialPlaces = PlaceDatabase.getCount(this.context);

            if (initialMarkers + initialReviews == 0)
                bFirstTimeSync = true;

            progressBarHandler = new Handler(Looper.getMainLooper());



        }

        /**
         * Records each step's outcome for the polling loop. Every step except the lists download
         * and the unzip reports through here.
         */
        httpCompletionHandler completion_handler = new httpCompletionHandler() {
            @Override
            public void complete(Boolean success, String message) {
                error_message = message;
                last_result = success;
            }
        };

        /**
         * On a successful unzip, deletes <root>/thumbs and moves <root>/default into its place, so
         * the unpacked images become the thumbnail folder. It then records the outcome the same
         * way as completion_handler.
         */
        httpCompletionHandler zip_completion_handler = new httpCompletionHandler() {
            @Override
            public void complete(Boolean success, String message) {

                if (success)
                {
                    try {
                        String to_delete = pathForResource("thumbs","");
                        if (to_delete.length() > 0)
                            Utilities.deleteFolderRecursive(new File(to_delete));

                        String to_rename = pathForResource("default","");

                    File source = new File(to_rename);
                    File dest = new File(to_delete);
                    source.renameTo(dest);
                }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

            }

                error_message = message;
                last_result = success;
            }
        };


        /**
         * Merges the downloaded lists on success. It leaves last_result alone, so a failed lists
         * download does not stop the sync.
         */
        listsDataHandler list_sync_handler = new listsDataHandler() {
            @Override
            public void complete(Boolean success, String message, JSONArray results) {
                if (success)
                {
                    PlacesAPI.syncLists(results);
                }


            }
        };



        /**
         * Runs the sync steps strictly one at a time, in this order: markers, reviews and places
         * (full reloads when reSync, incremental imports otherwise), the user lists, then seven
         * lookup tables. Image steps may be appended after the first step. The first failed step
         * ends the sync with false; after the last step, the resource icons are cached and the
         * result is true.
         */
        @Override
        protected Boolean doInBackground(String... params) {


            AsyncTask currentTask = null;

            ArrayList<AsyncTask> taskList = new ArrayList<AsyncTask>();

            //download markers
            taskList.add(reSync ? new getMarkersDB(context,hud,downloadImageList,completion_handler) : new getNewMarkersDB(context,results,hud,downloadImageList,completion_handler));
            //download reviews
            taskList.add(reSync ? new getReviewsDB(context,hud,completion_handler) : new getNewReviewsDB(context,results,hud,completion_handler));
            //download places
            taskList.add(reSync ? new getPlacesDB(context,hud,completion_handler) : new getNewPlacesDB(context,results,hud,completion_handler));
            //download user lists
            taskList.add(new downloadUserLists(context,hud,list_sync_handler));

            //download keys
            taskList.add(new getResourceFile("tblKey","data",hud,completion_handler));

            //TBLMARKER TYPE
            taskList.add(new getResourceFile("tblMarkerType","data",hud,completion_handler));


            //TBLUNITTYPE
            taskList.add(new getResourceFile("tblUnitType","data",hud,completion_handler));


            //TBLPROFILETYPE
            taskList.add(new getResourceFile("tblProfileType","data",hud,completion_handler));


            //TBLMANUFACTURERS
            taskList.add(new getResourceFile("tblManufacturers","data",hud,completion_handler));


            //TBLCOUNTRY
            taskList.add(new getResourceFile("tblCountry","data",hud,completion_handler));

            //TBLMAPS
            taskList.add(new getResourceFile("tblMaps","data",hud,completion_handler));


            // Polling loop: it starts the next task when none is running, then checks every 100 ms
            // whether that task has finished.
            int index = 0;
            do {
                if (currentTask == null && index < taskList.size())
                {
                    //start next task
                    currentTask = taskList.get(index);
                    // Each step runs on the thread pool, so it does not queue behind work on the
                    // serial executor.
                    currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);

                    Log.e("","Start Task " + index);

                }

                // AsyncTask marks a task FINISHED only after its onPostExecute has run, so the
                // handler has already written last_result at this point.
                if (currentTask.getStatus() == AsyncTask.Status.FINISHED) {

                    // Once a step fails, the remaining tasks are never started.
                    if (last_result == false)
                        return false;

                    Runtime.getRuntime().gc();

                    index++;
                    currentTask = null;
                    // Runs once, right after the markers step, for a full sync that collected
                    // missing thumbnails. A first sync appends a zip download of all default
                    // images and its unpacking; otherwise only the missing names are fetched, with
                    // failures tolerated. Either way these tasks go at the end of the list, after
                    // the lookup tables.
                    if (index == 1 && fullSync && downloadImageList.size() > 0) {

                        if (bFirstTimeSync)
                        {

                            Log.e("","Images Download & Unzip" + index);

                            taskList.add(new DownloadFileWithProgress("defaultImages.zip","","https://www.campspots.example/mobile/api","Downloading Images",hud,completion_handler));
                            // With an empty subdirectory, this is <root>/defaultImages.zip, the
                            // same path DownloadFileWithProgress writes to with folder "".
                            String source_file = pathForResource("defaultImages.zip","");
                            String target_dir = Utilities.getRoot(MainApplication.getAppContext());
                            UnpackZIP imageTask = new UnpackZIP(source_file,target_dir,"Unpacking Images",hud,zip_completion_handler);
                            taskList.add(imageTask);
                        }
                        else
                        {

                            Log.e("","Images Fetch Missing" + index);
                            //otherwise download the missing images directly
                            DownloadFilesFromURL2 imageTask = new DownloadFilesFromURL2(downloadImageList,"thumbs","https://www.campspots.example/mobile/img/default",false,hud,completion_handler);
                            taskList.add(imageTask);
                        }

                    }

                    // All steps are done. The icons are cached on this pool thread, which
                    // cacheResources needs because it blocks on serial-executor downloads.
                    if (index >= taskList.size())
                    {
                        //process complete
                        this.publishProgress("Caching Resources");
                        cacheResources();
                        error_message = "success";
                        return  true;
                    }
                    continue;
                }

                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException ie)
                {
                    Log.e("ERROR",ie.getMessage());
                }



            }
            while (true);
        }

        /**
         * Shows the given text on the shared HUD. hud must be non-null, as performSync supplies
         * one.
         */
        protected void onProgressUpdate(String... progress) {
          super.onProgressUpdate(progress);
           hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
           hud.setDetailsLabel(progress[0]);

        }


        /**
         * Adds the outcome to results and passes it on. A failure stores its message as a
         * one-entry errors array, and every run stores reSync plus the table counts before and
         * after. Each added value is final minus initial, so 1,200 markers falling to 1,185 gives
         * addedMarkers -15, which displaySyncStats prints as removed.
         */
        protected void onPostExecute(Boolean result) {

            if (handler != null) {
                long finalMarkers = MarkerDatabase.getCount(this.context);
                long markerDiff = finalMarkers - initialMarkers;
                long finalReviews = ReviewDatabase.getCount(this.context);
                long reviewDiff = finalReviews - initialReviews;
                long finalUsers = UserDatabase.getCount(this.context);
                long usersDiff = finalUsers - initialUsers;
                long finalPlaces = PlaceDatabase.getCount(this.context);
                long placesDiff = finalPlaces - initialPlaces;

                try {

                    if (!result) {
                        JSONArray errorArray = new JSONArray();
                        errorArray.put(error_message);
                        results.put("errors", errorArray);
                    }
                    results.put("reSync", reSync);
                    results.put("initialMarkers", initialMarkers);
                    results.put("initialReviews", initialReviews);
                    results.put("initialUsers", initialUsers);
                    results.put("initialPlaces", initialPlaces);
                    results.put("currentMarkers", finalMarkers);
                    results.put("currentReviews", finalReviews);
                    results.put("currentUsers", finalUsers);
                    results.put("currentPlaces", finalPlaces);
                    results.put("addedMarkers", markerDiff);
                    results.put("addedReviews", reviewDiff);
                    results.put("addedUsers", usersDiff);
                    results.put("addedPlaces", placesDiff);

                    Log.e("Reviews",""+finalReviews);
                    Log.e("Markers",""+finalMarkers);
                    Log.e("Users",""+finalUsers);
                    Log.e("Places",""+finalPlaces);

                }
                catch (JSONException je)
                {
                    je.printStackTrace();
                }

                handler.complete(result,this.error_message,results);
            }
        }


    }

}
