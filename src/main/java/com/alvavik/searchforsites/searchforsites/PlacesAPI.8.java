package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;
import com.alvavik.searchforsites.searchforsites.Database.PlaceDatabase;
import com.alvavik.searchforsites.searchforsites.Database.ReviewDatabase;
import com.alvavik.searchforsites.searchforsites.Database.UserDatabase;
import com.kaopiz.kprogresshud.KProgressHUD;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAPI {
    public interface httpCompletionHandler{
        void complete(Boolean success, String message);
    }
    public interface taskCompletionHandler{
        void complete(Boolean success, String message, AsyncTask task);
    }
    public interface listsDataHandler{
        void complete(Boolean success, String message, JSONArray data);
    }
    public interface httpSubscribeStatusHandler{
        void complete(Boolean success, String message, Boolean status);
    }
    public interface httpPlaceDetailsDataHandler{
        void complete(Boolean success, String message, JSONObject data, String address);
    }
    public interface httpImageDataHandler{
        void complete(Boolean success, String message, JSONArray data);
    }
    public interface imageCompletionHandler{
        void complete(Bitmap map);
    }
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
                        }
                    }else{
                        error_message = "Request was not successfull";
                        return false;
                    }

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

    static class getReviewUserDetail extends AsyncTask<String, Integer, Boolean> {
        private Activity context;
        private KProgressHUD hud;
        public String error_message = "Unknown Error";
        private weatherCompletionHandler handler;
        int reviewID = 0;
        JSONObject offlineData = null;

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
                        offlineData = new JSONObject(response);
                        offlineData = offlineData.getJSONObject("userdetail");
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
    public interface weatherCompletionHandler{
        void complete(Boolean success, String message,JSONObject data);
    }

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
}
