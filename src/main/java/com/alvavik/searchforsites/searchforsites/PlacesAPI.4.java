package com.alvavik.searchforsites.searchforsites;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alvavik.searchforsites.searchforsites.Database.Marker;
import com.alvavik.searchforsites.searchforsites.Database.MarkerDatabase;
import com.kaopiz.kprogresshud.KProgressHUD;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAPI {

    public interface httpCompletionHandler {
        void complete(Boolean success, String msg);
    }

    public interface syncCompletionHandler {
        void complete(Boolean success, String msg, JSONObject data);
    }

    public interface listsDataHandler {
        void complete(Boolean success, String msg, JSONArray data);
    }

    //region Background Tasks

    static class uploadClearGroup extends AsyncTask<String, Integer, Boolean> {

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

        public static String encodeTobase64(Bitmap image) {
            Bitmap immage = image;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            immage.compress(Bitmap.CompressFormat.PNG, 100, baos);

            byte[] b = baos.toByteArray();
            String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

            return imageEncoded;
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
            Bitmap immage = image;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            immage.compress(Bitmap.CompressFormat.PNG, 100, baos);

            byte[] b = baos.toByteArray();
            String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

            return imageEncoded;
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
            Bitmap immage = image;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            immage.compress(Bitmap.CompressFormat.JPEG, 90, baos);

            byte[] b = baos.toByteArray();
            String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

            return imageEncoded;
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
                    JSONObject outputStr = new JSONObject(request.body());

                    try {
                        String file = outputStr.getString("file");
                        if (file != null) {
                            Marker marker = MarkerDatabase.getMarkerWithPCID(Integer.parseInt(markerID));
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
            Bitmap immage = image;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            immage.compress(Bitmap.CompressFormat.JPEG, 90, baos);

            byte[] b = baos.toByteArray();
            String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

            return imageEncoded;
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

                    JSONObject outputStr = new JSONObject(request.body());
                    try {
                        Boolean success = outputStr.getBoolean("success");
                        if (success) {
                            return true;
                        }
                    } catch (Exception ignored) { }

                    JSONArray errors = outputStr.getJSONArray("errors");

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
}
