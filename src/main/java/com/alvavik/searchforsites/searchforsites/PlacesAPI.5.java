package com.alvavik.searchforsites.searchforsites;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mapbox.mapboxsdk.Mapbox;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAPI {


    public interface httpCompletionHandler {
        void complete(Boolean success, String error);
    }


    public interface httpPlaceDetailsDataHandler {
        void complete(Boolean success, String error, JSONObject response, String message);
    }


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
                    String str = request.body();
                    JSONObject reponseObject = new JSONObject(str);
                    try {
                        Boolean success = reponseObject.getBoolean("success");
                        if (success) {
                            if (!isEdit) {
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
                    String str = request.body();
                    JSONObject reponseObject = new JSONObject(str);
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
                    String str = request.body();
                    JSONObject reponseObject = new JSONObject(str);

                    String success = reponseObject.getString("success");
                    if (success.equalsIgnoreCase("success"))
                    {
                        JSONObject userDetails = getUserDetails();
                        if (userDetails != null)
                        {
                            userDetails.put("profileID", profileID);
                            userDetails.put("manufacturerID", manufacturerID);
                            userDetails.put("profileID", profileID);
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
                    String str = request.body();
                    JSONObject reponseObject = new JSONObject(str);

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
                    String str = request.body();
                    JSONObject reponseObject = new JSONObject(str);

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
                    String str = request.body();
                    JSONObject reponseObject = new JSONObject(str);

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
                    String str = request.body();
                    JSONObject reponseObject = new JSONObject(str);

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
                    String str = request.body();
                    JSONObject reponseObject = new JSONObject(str);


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
}
