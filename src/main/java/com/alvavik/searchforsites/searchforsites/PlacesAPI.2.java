package com.alvavik.searchforsites.searchforsites;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAPI {

    public interface httpCompletionHandler {
        void complete(Boolean status, String message);
    }

    public static void cacheResources() {
        final String partners = "partners";
        final String facilities = "facilities";
        final String locations = "locations";
        final String units = "units";
        final String userunit = "userUnit";

        final String[] keys = {facilities, locations, units, partners, userunit};

        PlacesAPI.getResourceFile(null, "tblKey");

        int length = keys.length;
        for (int i = 0; i < length; i++) {
            String category = keys[i];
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
                            int typegroup = obj.optInt("typeGroup");
                            return typegroup;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    public static void saveUserDetails(JSONObject data) {
        Utilities.storeData(MainApplication.getAppContext(), "userDetail", data.toString());
    }

    public static JSONObject getUserDetails() {
        String data = (String) Utilities.getStoredData(MainApplication.getAppContext(), "userDetail");
        if (data != null) {
            try {
                JSONObject obj = new JSONObject(data);

                return obj;

            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getUserInfo(String key) {
        JSONObject data = getUserDetails();
        if (data != null) {

            try {
                if (!data.isNull(key)){
                    return data.getString(key);
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    public static void performLogOut() {
        SharedPreferences prefs = MainApplication.getAppContext().getSharedPreferences("root", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("userDetail");
        editor.apply();
    }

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

        String urlString = String.format(baseStr, url);

        ArrayList<String> imagesToDownload = new ArrayList<String>();
        imagesToDownload.add(iconName);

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

    public static JSONArray addMarker(String markerID, String name, String listID) {
        JSONArray lists = getUserLists();

        for (int i = 0; i < lists.length(); i++) {
            try {
                JSONObject object = lists.getJSONObject(i);
                String c_name = object.getString("name");
                if (name.equalsIgnoreCase(c_name)) {
                    JSONArray markers = object.getJSONArray("markers");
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

    public static void syncLists(final JSONArray to_merge) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                JSONArray currentArray = getUserLists();

                JSONArray array = new JSONArray();
                Utilities.storeData(MainApplication.getAppContext(), "myLists", array.toString());

                for (int i = 0; i < to_merge.length(); i++) {
                    try {
                        JSONObject obj = to_merge.getJSONObject(i);
                        if (obj != null) {
                            String listName = obj.getString("listName");
                            String listID = obj.getString("listID");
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
                        for (int i = 0; i < to_merge.length(); i++) {
                            try {
                                JSONObject object = to_merge.getJSONObject(i);
                                String listName = object.getString("listName");
                                String listID = object.getString("listID");
                                JSONArray markers = object.getJSONArray("markers");
                                if (markers != null) {
                                    for (int j = 0; j < markers.length(); j++) {
                                        String markerID = markers.getString(j);
                                        if (markerID != null) {
                                            Boolean contains = isMarkerInList(markerID, listName);
                                            if (!contains) {
                                                addMarker(markerID, listName, listID);
                                                if (Utilities.hasNetworkConnection(MainApplication.getAppContext())) {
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

}
