package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mapbox.mapboxsdk.Mapbox;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAPI {
    static Bitmap lastBitmap;

    static Boolean bReportedError = false;

    public interface syncCompletionHandler {
        void complete(Boolean bSuccess, String errorMessage, JSONObject jsonObject);
    }

    static Dialog dialog;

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

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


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

    public static Boolean objectToFile(Object obj, String filename, String subdirectory){

        String root = Utilities.getRoot(MainApplication.getAppContext());
        String path = root + "/" + subdirectory + "/" + filename;
        File file = new File(path);
        if (!file.exists()){
            file.mkdirs();
        }

        file = new File(path);

        try {
            if (!file.createNewFile()) {
                file.delete();
                file.createNewFile();
            }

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

    public static Object objectFromFile(String filename, String subdirectory) {

        String root = Utilities.getRoot(MainApplication.getAppContext());
        String path = root + "/" + subdirectory + "/" + filename;
        File file = new File(path);
        Object object = null;
        if (file.exists()) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(
                        new FileInputStream(file));
                object = ois.readObject();
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return object;
    }


    public static String pathForResource(String filename, String subdirectory) {
        String root = Utilities.getRoot(MainApplication.getAppContext());
        return root + "/" + subdirectory + "/" + filename;
    }

    public static Boolean doesFileExist(String filename, String subdirectory){
        String path = pathForResource(filename,subdirectory);

        File file = new File(path);
        if(file.exists()){
            return true;
        }
        return false;
    }

    public static String selectAllSupportedCountries() {
        JSONArray countryArray = getResourceFile(null, "tblCountry");
        String countryList = "";
        if (countryArray != null) {
            for (int i = 0; i < countryArray.length(); i++) {
                try {
                    JSONObject jsonObject = countryArray.getJSONObject(i);
                    if (jsonObject != null) {
                        String value = jsonObject.getString("countryID");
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
        Utilities.savePrefs("selected_countries", countryList);
        return countryList;
    }


    public static void addMissingMarkerImagessToList(JSONArray placeArray, ArrayList<String> missingList){

        String myString = Utilities.getPrefs("selected_countries");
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


    public static void getImportantFilesOnStartup() {

        getResourceFile kFile = new PlacesAPI.getResourceFile("tblKey", "data", null, null);
        kFile.execute();

        Boolean keyExists = PlacesAPI.doesFileExist("tblCountry", "data");
        if (!keyExists){
            kFile = new PlacesAPI.getResourceFile("tblCountry", "data", null, null);
            kFile.execute();
        }

        JSONArray jsonArray = getResourceList("userUnit");

        if (jsonArray != null && jsonArray.length() > 0){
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

    public static JSONArray getResourceFile(KProgressHUD hud, String filename) {

        Boolean bResourceExists = true;
        if (!doesFileExist(filename,"data")){
            // if we are running on background thread we can make it synchronous
            if (Looper.myLooper() != Looper.getMainLooper()) {

                try {
                    getResourceFile kFile = new PlacesAPI.getResourceFile(filename, "data", hud, null);
                    AsyncTask<String, Integer, Boolean> task = kFile.execute();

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


    public static void waitForGarbageCollector(final Runnable runnable) {

        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory();
        long memUsed = rt.totalMemory() - rt.freeMemory();
        double ratiofree = 1.0 - (double)memUsed / (double)maxMemory;
        // check if it's worth waiting for the garbage collector to release some memory...
        if (ratiofree <  0.20) {
            // wait 5 seconds between checks to give the OS some time to collect
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            waitForGarbageCollector(runnable);
        }
        else {
            runnable.run();
        }
    }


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

        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        waitForGarbageCollector(new Runnable() {
            @Override
            public void run() {
                final syncCompletionHandler handler = new syncCompletionHandler() {
                    @Override
                    public void complete(Boolean bSuccess, String errorMessage, JSONObject jsonObject) {

                        hud.dismiss();
                        completion.complete(bSuccess, errorMessage, jsonObject);
                        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                };

                performSyncOnBackground task = new performSyncOnBackground(context, bFullSync, bReSync, hud, handler);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }


    static public void showSyncDialog(Activity context, String title, String message, final httpCompletionHandler completion) {

        if (dialog != null) {
            dialog.dismiss();
        }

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
                dialog.dismiss();
                completion.complete(true, "");
            }
        });

        dialog.show();
    }


    public static void displaySyncStats(Activity context, JSONObject jsonObject, httpCompletionHandler completion) {

        JSONArray jsonArray = null;

        try {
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
            addedMarkers = jsonObject.optInt("addedMarkers"); // 0 if value is not defined
            addedReviews = jsonObject.optInt("addedReviews");
            addedUsers = jsonObject.optInt("addedUsers");
            addedPlaces = jsonObject.optInt("addedPlaces");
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
                    errorString = errorString +  String.format("%s\n", value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showSyncDialog(context,"Sync Error", errorString, completion);
        }
        else {
            int totalChanges = addedMarkers + addedReviews+ addedUsers + addedPlaces + modifiedMarkers + modifiedUsers + modifiedReviews + modifiedPlaces;
            Utilities.savePrefs("last_sync", "" + (new Date(System.currentTimeMillis()).getTime()));

            String messageString = "";
            if (totalChanges == 0){
                messageString = "Synchronization completed successfully\n\nNo new data available!";
            } else {
                messageString = "Synchronization completed successfully\n\n";
            }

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


    public interface httpCompletionHandler {
        void complete(Boolean bSuccess, String errorMessage);
    }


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


    public static Boolean cacheIcon(String subdirectory, String iconName){
        // places the icon in the given subdirectory
        Boolean bStatus = true;

        // first check for a local file
        Boolean bFileExists = doesFileExist(iconName, subdirectory);
        if (bFileExists){
            return bStatus;
        } else {
            ArrayList<String> iconList = new ArrayList<>();
            iconList.add(iconName);
            try {
                DownloadFilesFromURL kFile = new DownloadFilesFromURL(iconList, subdirectory, "https://www.placefinder.example/mobile/img/icons", true, null, null);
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

                options.inScreenDensity = metrics.densityDpi;
                options.inTargetDensity = metrics.densityDpi;
                options.inDensity = 160;

                bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null){
                    return bitmap;
                }
            }
        }


        return null;
    }


    public static Bitmap getPlaceThumbImage(String myImageName){

        Bitmap bitmap = null;

        Boolean bFileExists = PlacesAPI.doesFileExist(myImageName,"thumbs");
        if (!bFileExists){

            ArrayList<String> imageList = new ArrayList<>();
            imageList.add(myImageName);
            try {
                DownloadFilesFromURL kFile = new DownloadFilesFromURL(imageList, "thumbs", "https://www.placefinder.example/mobile/img/default",true, null, null);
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

                final Bitmap myBitmap = bitmap;

                ((Activity)myContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (myBitmap != null){
                            myImageView.setImageBitmap(myBitmap);
                            myImageView.setBackgroundColor(Color.rgb(224, 224, 224));
                            myImageView.setColorFilter(Color.argb(255, 192, 192, 192));
                        }
                    }
                });
            }
        });
    }


    public static Boolean cacheIconResource(String category, String iconID){

        String iconName = category + "_" + iconID + ".png";
        return cacheIcon("resources", iconName);
    }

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
}
