package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAPI {
    // this static class downloads a table from the server as JSON and saves its data to a file.
    static class getResourceFile extends AsyncTask<String, Integer, Boolean> {
        public String error_message = "Unknown Error";
        public int progress=0;
        String progressString="";
        ArrayList<String> downloadImageList = new ArrayList<String>();

        private KProgressHUD hud;
        private Handler progressBarHandler;

        private String resourceFile;
        private String destFolder;
        private Context context = MainApplication.getAppContext();
        private httpCompletionHandler handler;


        public getResourceFile(String inFile, String outfolder, KProgressHUD thishud, httpCompletionHandler in_handler) {
            this.handler=in_handler;
            this.resourceFile=inFile;
            this.destFolder=outfolder;
            this.hud=thishud;
            progressString = "Downloading " + inFile;
            progressBarHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        protected void onProgressUpdate(Integer... message) {
            super.onProgressUpdate(message);
            if (hud != null) {
                hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                hud.setDetailsLabel(progressString);
            }
        }


        @Override
        protected Boolean doInBackground(String... params) {
            HttpRequest request;

            try {
                publishProgress(0);

                request = HttpRequest.get(String.format("https://www.searchforsites.co.uk/mobile/api/getTable.php?table=%s", resourceFile));

                if (request!=null) {
                    String data = request.body();
                    try {
                        JSONObject json = new JSONObject(data);
                        JSONArray tableData = json.getJSONArray("tableData");
                        if ((tableData!=null) && (tableData.length()>0)) {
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

        @Override
        protected void onPostExecute(Boolean result) {
            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }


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
                if ((n%10)==0) {
                    currentFileIndex = (int) n;
                    progress = (int) (n * 100 / imageList.size());
                    publishProgress(progress);
                }
                // download all images
                try {
                    File baseFolder = new File(Utilities.getRoot(MainApplication.getAppContext()) + "/"+folder);
                    if (!isInsideFolder(baseFolder, new File(baseFolder, fileName))) {
                        Log.e("Error: ", "Invalid file name: " + fileName);
                        continue;
                    }

                    URL url = new URL(sourceURL+"/"+fileName);
                    URLConnection connection = url.openConnection();
                    int fileLength = connection.getContentLength();

                    // download the file
                    if (fileLength!=-1) {
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);

                        InputStream input = new BufferedInputStream(connection.getInputStream(), 32768);

                        filePath = Utilities.getRoot(MainApplication.getAppContext()) + "/"+folder+"/"+fileName;
                        output = new FileOutputStream(filePath);

                        byte data[] = new byte[8192];

                        int c;
                        while ((c = input.read(data)) != -1) {
                            // Process the data read from the input stream
                            output.write(data, 0, c); // Write data to the output file
                        }


                        output.flush();
                        output.close();
                        input.close();
                    } else {
                        if (terminateOnError) {
                            error_message="Unable to locate file on server";
                            return false;
                        }
                    }

                } catch (Exception e) {
                    Log.e("Error: ", e.getMessage());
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
            progressBarHandler.post(updateTask);

            return true;
        }

        private static boolean isInsideFolder(File base, File target) throws IOException {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (handler != null) {
                handler.complete(result, error_message);
            }
        }
    }

    public interface mapListCompletionHandler {
        void complete(Boolean succeeded, String error_message, ArrayList<String> mapList);
    }

    public static void getInstalledMapNames(mapListCompletionHandler callback) {
        OfflineManager mbOfflineManager = OfflineManager.getInstance(MainApplication.getAppContext());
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

    static Boolean bReportedError = false;

    public static void downloadOfflineMap(Context context, JSONObject mapData, httpCompletionHandler callback) {
        OfflineManager mbOfflineManager = MainActivity.getOfflineManager();
        MainActivity.getMapboxMap();

        double sw_lat, sw_lon, ne_lat, ne_lon, zoom_max;
        String mapName;

        try {
            mapName = mapData.getString("mapName");
            zoom_max = mapData.getDouble("maxZoom");
            String sw = (String) mapData.getString("SW");
            String ne = (String) mapData.getString("NE");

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

        LatLngBounds mapBounds = new LatLngBounds.Builder()
                .include(new LatLng(ne_lat, ne_lon))
                .include(new LatLng(sw_lat, sw_lon))
                .build();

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
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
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

                        if ((callback != null) && (!bReportedError)) {
                            offlineRegion.setObserver(null);
                            bReportedError = true;
                            hud.dismiss();
                            callback.complete(false, offlineRegionError.getMessage());
                        }
                    }

                    @Override
                    public void mapboxTileCountLimitExceeded(long l) {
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
                Log.e("downloadOfflineMap", "Error: " + error);
                callback.complete(false, error);
            }
        });

    }

    public static void deleteOfflineMap(Context context, String mapNameToDelete, httpCompletionHandler callback) {
        // this will remove the map from the phone
        OfflineManager mbOfflineManager = MainActivity.getOfflineManager();
        MainActivity.getMapboxMap();

        mbOfflineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                // Check result. If no regions have been
                // downloaded yet, return
                if ((offlineRegions == null) || (offlineRegions.length == 0)) {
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
                        break;
                    }
                }
            }

            @Override
            public void onError(String error) {
                // If listing the offline regions is not successful,
                // the error message is passed to the callback.
                callback.complete(false, error);
            }
        });
    }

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

    public interface httpCompletionHandler {
        void complete(Boolean succeeded, String message);
    }

    public interface syncCompletionHandler {
        void complete(Boolean succeeded, String error_message, JSONObject options);
    }

    public interface httpImageDataHandler {
        // transports list of users images in JSON format
        void complete(Boolean succeeded, String error_message, JSONArray imageList);
    }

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
}
