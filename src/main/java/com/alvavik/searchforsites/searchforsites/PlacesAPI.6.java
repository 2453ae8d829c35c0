package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;
import com.alvavik.searchforsites.searchforsites.Database.PlaceDatabase;
import com.alvavik.searchforsites.searchforsites.Database.ReviewDatabase;
import com.alvavik.searchforsites.searchforsites.Database.UserDatabase;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mapbox.mapboxsdk.Mapbox;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAPI {
    static Bitmap lastBitmap;

    public interface httpCompletionHandler {
         void complete(Boolean success,String message);
    }

    public interface httpSubscribeStatusHandler {
        void complete(Boolean success,String message,Boolean requiresUpdate);
    }

    public interface listsDataHandler {
        void complete(Boolean success, String message, JSONArray lists);
    }

    public interface syncCompletionHandler {
        void complete(Boolean success,String message,JSONObject results);
    }


    public interface imageCompletionHandler {
        void complete(Bitmap bitmap);
    }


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

                           PlacesAPI.syncLists(new JSONArray(userLists));

                           String avatar = PlacesAPI.getUserInfo("avatar");
                           if (avatar != null && avatar.length() > 0) {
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




    public static class getPlaceThumbImageTask extends AsyncTask<String, Void, Bitmap> {
        imageCompletionHandler handler;

        public getPlaceThumbImageTask(imageCompletionHandler handler) {

            this.handler = handler;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {

           Boolean result = false;
           String filename = urls[0];

           Boolean exists = PlacesAPI.doesFileExist(filename,"thumbs");
           if (exists == false)
           {
               //we can do a download here. if the image exists then we don't have to
              ArrayList<String> filelist = new ArrayList<>();
              filelist.add(filename);

               try {
                   DownloadFilesFromURL downloadTask = new DownloadFilesFromURL(filelist, "thumbs", "https://www.campspots.example/mobile/img/default",true,null,null) ;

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
        public String error_message = "Unknown Error";
        public Boolean last_result = false;
        public int progress = 0;
        long initialMarkers = 0,initialReviews = 0,initialUsers = 0,initialPlaces = 0;
        String progressString = "";
        ArrayList<String> downloadImageList = new ArrayList<>();
        Boolean bFirstTimeSync = false;
        Handler progressBarHandler;
        JSONObject results = new JSONObject();

        private Activity context;
        private syncCompletionHandler handler;
        private KProgressHUD hud;

        private Boolean fullSync;
        private Boolean reSync = false;



        public performSyncOnBackground(Activity context, Boolean fullSync,Boolean reSync,KProgressHUD hud,syncCompletionHandler httpHandler)
        {
            this.context = context;
            this.handler = httpHandler;
            this.hud = hud;
            this.fullSync = fullSync;
            this.reSync = reSync;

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

        httpCompletionHandler completion_handler = new httpCompletionHandler() {
            @Override
            public void complete(Boolean success, String message) {
                error_message = message;
                last_result = success;
            }
        };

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


        listsDataHandler list_sync_handler = new listsDataHandler() {
            @Override
            public void complete(Boolean success, String message, JSONArray results) {
                if (success)
                {
                    PlacesAPI.syncLists(results);
                }


            }
        };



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


            int index = 0;
            do {
                if (currentTask == null && index < taskList.size())
                {
                    //start next task
                    currentTask = taskList.get(index);
                    currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);

                    Log.e("","Start Task " + index);

                }

                if (currentTask.getStatus() == AsyncTask.Status.FINISHED) {

                    if (last_result == false)
                        return false;

                    Runtime.getRuntime().gc();

                    index++;
                    currentTask = null;
                    if (index == 1 && fullSync && downloadImageList.size() > 0) {

                        if (bFirstTimeSync)
                        {

                            Log.e("","Images Download & Unzip" + index);

                            taskList.add(new DownloadFileWithProgress("defaultImages.zip","","https://www.campspots.example/mobile/api","Downloading Images",hud,completion_handler));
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

        protected void onProgressUpdate(String... progress) {
          super.onProgressUpdate(progress);
           hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
           hud.setDetailsLabel(progress[0]);

        }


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
