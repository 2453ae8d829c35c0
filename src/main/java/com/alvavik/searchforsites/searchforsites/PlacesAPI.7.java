package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alvavik.searchforsites.searchforsites.Database.PlaceDatabase;
import com.alvavik.searchforsites.searchforsites.Database.ReviewDatabase;
import com.alvavik.searchforsites.searchforsites.Database.UserDatabase;
import com.kaopiz.kprogresshud.KProgressHUD;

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
    public interface httpCompletionHandler {
        void complete(Boolean success, String response);
    }
    public interface taskCompletionHandler {
        void complete(Boolean success, String response, AsyncTask task);
    }

    public static class DownloadFile extends AsyncTask<String, Integer, Boolean> {
        private taskCompletionHandler handler;
        private String fileName;
        Boolean terminateOnError = false;
        private String sourceURL;
        private String folder;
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
            android.os.Process.setThreadPriority(9);
            try {
                URL imageURL = new URL(sourceURL + "/" + fileName);
                URLConnection conection = imageURL.openConnection();
                int fileLength = conection.getContentLength();

                if (fileLength == -1) {
                    if (terminateOnError) {
                        error_message = "Unable to locate file on server";
                        return false;
                    } else {
                        // unknown size: leave an empty placeholder file
                        String x1 = Utilities.getRoot(MainApplication.getAppContext()) + "/" + folder + "/" + fileName;
                        File f = new File(x1);
                        try {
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
                String x = Utilities.getRoot(MainApplication.getAppContext()) + "/" + folder + "/" + fileName;
                output = new FileOutputStream(x);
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
            ArrayList<AsyncTask> tasks=new ArrayList<>();

            filesToDownload = imageList.size();

            for (int i = 0; i < filesToDownload; i++) {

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
                        error_message = response;
                        tasks.remove(task);
                    }
                };
                DownloadFile task=new DownloadFile(fileName, folder, sourceURL, terminateOnError, handler);
                tasks.add(task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

                // keep at most three downloads running at once
                while (tasks.size()>=3) {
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
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                String x = Utilities.getRoot(MainApplication.getAppContext()) + "/" + folder + "/" + fileName;
                OutputStream output = new FileOutputStream(x);

                byte data[] = new byte[2048];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    int newProgress = (int) (total * 100 / fileLength);
                    if (newProgress != progress) {
                        progress = newProgress;
                        publishProgress(progress);
                    }
                }
                output.flush();
                output.close();
                input.close();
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

            publishProgress(0);

            try {
                File zipSource = new File(path);
                Boolean n = Utilities.unzip(zipSource, new File(dest), hud);
                zipSource.delete();
                if (n) return true;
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

                    Runtime.getRuntime().gc();
                    final HttpRequest request = HttpRequest.get(String.format("https://www.app-backend.example/mobile/api/getTableZip.php?table=tblReviews&limit=%d,%d", start, limit));
                    if (request != null) {
                        String resp = request.body();
                        if (resp != null && resp.length() > 0) {
                            JSONObject object = new JSONObject(resp);
                            JSONArray placesArray = object.getJSONArray("tableData");
                            if (placesArray != null && placesArray.length() > 0) {
                                if (start == 0) {
                                    totalRecords = object.optInt("totalRecords");
                                    sync_time = object.optInt("finish");
                                }

                                Boolean r = ReviewDatabase.addReviews(context, placesArray);

                                if (!r) {
                                    error_message = "Error adding reviews to database";
                                    return false;
                                }

                                ReviewDatabase.getCount(context);

                                if (placesArray.length() < limit) {
                                    error_message = "success";
                                    return true;
                                }
                                start = start + placesArray.length();
                                progress = (start + limit) * 100 / totalRecords;
                                String stringStatus = "Imported " + start + " of " + totalRecords + " markers";
                                progressString = stringStatus;
                                publishProgress(progress);
                            }
                        } else {
                            error_message = "Empty Response";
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
            if (result) Utilities.saveSyncTimeStanp(syncKey, sync_time);
            if (handler != null) {
                handler.complete(result, error_message);
            }

        }
    }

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

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hud.dismiss();
            handler.complete(result, error_message);
        }
    }
}
