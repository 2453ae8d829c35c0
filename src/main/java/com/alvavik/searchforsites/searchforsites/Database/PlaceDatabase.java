/*
 * Keeps an offline SQLite table of places and exposes static helpers around it. Most helpers build
 * a fresh PlaceDatabase, open a connection, do one read or write, and close it again. Bulk loads
 * take a JSON array of objects with asciiname, Latitude, Longitude, countryCode and ID fields,
 * read through safeGetString so that missing or null fields become empty strings.
 * addPlacesIfNotExist first asks checkExist for a parallel list of "1"/"0" flags, then updates or
 * inserts each object inside one transaction. searchOfflinePlaces turns the rows matching a name
 * search into Marker objects through cursorToMarker.
 */
package com.alvavik.searchforsites.searchforsites.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alvavik.searchforsites.searchforsites.MainApplication;
import com.alvavik.searchforsites.searchforsites.Utilities;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.Normalizer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row's _id holds the same integer as its text pcid column, so the primary key rejects a
 * second row with an ID already stored; lat, lng and country are kept as text.
 */
public class PlaceDatabase extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = Utilities.DATABASE_VERSION;
    private static final String DATABASE_NAME = Utilities.DATABASE_NAME;
    private static final String TABLE_NAME = "places";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LNG = "lng";
    public static final String COLUMN_COUNTRY = "country";
    public static final String COLUMN_PCID = "pcid";

    /**
     * Every construction opens a writable connection and runs onCreate; the IF NOT EXISTS clauses
     * make the repeat harmless and recreate the table after dropTable removed it.
     */
    public PlaceDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        //create tables if they don't exist.
        SQLiteDatabase db = this.getWritableDatabase();
        onCreate(db);
        db.close();
    }

    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE_TXN = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_NAME + " TEXT," + COLUMN_LAT + " TEXT," + COLUMN_LNG + " TEXT," + COLUMN_COUNTRY + " TEXT," + COLUMN_PCID + " TEXT" + ")";
        db.execSQL(CREATE_TABLE_TXN);
        String INDEX_NAME = "place_name_index";
        String CREATE_NAME_INDEX = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)", INDEX_NAME, TABLE_NAME, COLUMN_NAME);
        db.execSQL(CREATE_NAME_INDEX);
    }

    /**
     * Any upgrade discards all stored places: the table is dropped and recreated empty, so its
     * data has to be loaded again.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Removes the table itself rather than its rows; the next PlaceDatabase construction recreates
     * it empty through onCreate.
     */
    public static void dropTable(Context context) {
        PlaceDatabase db1 = new PlaceDatabase(context);
        SQLiteDatabase db = db1.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.close();
    }

    /**
     * Returns the new row ID, which equals the parsed PCID, or -1 when insert rejects the row, for
     * example a duplicate PCID; it stays 0 only if insert throws. A non-numeric PCID throws
     * NumberFormatException before the write connection is opened.
     */
    public static long addPlace(Context context, Place place) {
        long result = 0;
        PlaceDatabase db1 = new PlaceDatabase(context);
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, Integer.parseInt(place.getPCID()));
        values.put(COLUMN_NAME, place.getName());
        values.put(COLUMN_LAT, place.getLatitude());
        values.put(COLUMN_LNG, place.getLongitude());
        values.put(COLUMN_COUNTRY, place.getCountry());
        values.put(COLUMN_PCID, place.getPCID());
        SQLiteDatabase db = db1.getWritableDatabase();
        try {
            // Inserting Row.
            result = db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            Log.e("addPlace", "Error adding place: ");
        }
        db.close();
        return result;
    }

    /**
     * Counts every row in the table with a single COUNT query.
     */
    public static long getCount(Context context) {
        PlaceDatabase db1 = new PlaceDatabase(context);
        SQLiteDatabase db = db1.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
        db.close();
        return count;
    }

    /**
     * Reads columns by position 0 to 5, so the cursor must come from SELECT * in the declared
     * order: _id, name, lat, lng, country, pcid.
     */
    public static void cursorToPlace(Cursor cursor, Place place) {
        place.setID(Integer.parseInt(cursor.getString(0)));
        place.setName(cursor.getString(1));
        place.setLatitude(cursor.getString(2));
        place.setLongitude(cursor.getString(3));
        place.setCountry(cursor.getString(4));
        place.setPCID(cursor.getString(5));
    }

    /**
     * Uses the application context rather than a passed one and returns null when no row has this
     * PCID; the number is quoted so it compares as text against the TEXT pcid column.
     */
    public static Place getPlaceWithPCID(int pcID) {
        String selectQuery = "Select * FROM " + TABLE_NAME + " WHERE " +
                COLUMN_PCID + " =  \"" + pcID + "\" LIMIT 1";
        Place place = null;

        PlaceDatabase db1 = new PlaceDatabase(MainApplication.getAppContext());
        SQLiteDatabase db = db1.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        Place place2 = new Place();
        if (cursor.moveToFirst()) {
            cursorToPlace(cursor, place2);
            place = place2;
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return place;
    }

    /**
     * Uses the same positional layout as cursorToPlace. Latitude and longitude are packed as
     * strings into a JSON text, so lat "59.9" appears as "lat":"59.9", and every marker built here
     * is tagged with type OFL.
     */
    public static void cursorToMarker(Cursor cursor, Marker marker) {
        marker.setID(Integer.parseInt(cursor.getString(0)));
        marker.setTitle(cursor.getString(1));
        String pcID = cursor.getString(5);
        String lat = cursor.getString(2);
        String lng = cursor.getString(3);
        JSONObject latLng = new JSONObject();
        try {
            latLng.put("lat", lat);
            latLng.put("lng", lng);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        marker.setPCID(pcID);
        marker.setLatlng(latLng.toString());
        marker.setType("OFL");
    }

    /**
     * Deletes the rows but keeps the table; returns false when the table was already empty, so
     * false does not by itself mean failure.
     */
    public static boolean deleteAllPlaces(Context context) {
        boolean result = false;
        PlaceDatabase db1 = new PlaceDatabase(context);
        SQLiteDatabase db = db1.getWritableDatabase();
        int rowsDeleted = db.delete(TABLE_NAME, null, null);
        db.close();
        if (rowsDeleted > 0) {
            result = true;
        }
        return result;
    }

    /**
     * True only when at least one row with this PCID was removed; the ID is bound as a parameter
     * rather than spliced into SQL.
     */
    public static boolean deletePlaceWithPCID(Context context, String pcID) {
        boolean result = false;
        PlaceDatabase db1 = new PlaceDatabase(context);
        SQLiteDatabase db = db1.getWritableDatabase();
        int rowsDeleted = db.delete(TABLE_NAME, COLUMN_PCID + " = ?", new String[]{pcID});
        db.close();
        if (rowsDeleted > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Joins the array's elements with commas and no spaces, so [1,"a",true] gives "1,a,true"; a
     * missing key, JSON null, or a value that is not an array gives an empty string.
     */
    static String safeGetArrayAsString(JSONObject jObj, String arrayName) {
        String result = "";
        if (!jObj.has(arrayName) || jObj.isNull(arrayName)) {
            return result;
        }
        JSONArray jArray;
        try {
            jArray = jObj.getJSONArray(arrayName);
            int count = 0;
            //loop all items in array and append to string separated by commas
            for (int i = 0; i < jArray.length(); i++) {
                String value = jArray.get(i).toString();
                if (count > 0) {
                    result = result + "," + value;
                } else {
                    result = value;
                }
                count++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return result;
    }

    /**
     * Returns "" for a missing key, JSON null, or a failed read; numbers come back as text, so an
     * ID of 42 yields "42".
     */
    static String safeGetString(JSONObject jObj, String fieldName) {
        String result = "";
        if (!jObj.has(fieldName) || jObj.isNull(fieldName)) {
            return result;
        }
        try {
            result = jObj.getString(fieldName);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return result;
    }

    /**
     * Inserts every object inside one transaction. Bad items are logged and skipped: an empty or
     * non-numeric ID makes parseInt throw NumberFormatException, and a duplicate ID makes insert
     * return -1. The transaction is committed either way and true is returned, so callers cannot
     * tell how many rows were added.
     */
    public static Boolean addPlaces(Context context, JSONArray jArray) {
        PlaceDatabase db1 = new PlaceDatabase(context);
        JSONObject jObj;
        SQLiteDatabase db = db1.getWritableDatabase();
        long result = 0;
        // db.beginTransaction() and db.setTransactionSuccessful() make db.insert() faster
        db.beginTransaction();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                jObj = (JSONObject) jArray.get(i);
                if (jObj != null) {
                    String name;
                    name = safeGetString(jObj, "asciiname");
                    String lng = safeGetString(jObj, "Longitude");
                    String lat = safeGetString(jObj, "Latitude");
                    String country = safeGetString(jObj, "countryCode");
                    String pcID = safeGetString(jObj, "ID");
                    ContentValues place = new ContentValues();
                    place.put(COLUMN_ID, Integer.parseInt(pcID));
                    place.put(COLUMN_NAME, name);
                    place.put(COLUMN_LAT, lat);
                    place.put(COLUMN_LNG, lng);
                    place.put(COLUMN_COUNTRY, country);
                    place.put(COLUMN_PCID, pcID);
                    try {
                        // Inserting Row.
                        result = db.insert(TABLE_NAME, null, place);

                    } catch (Exception e) {
                        Log.e("addPlaces", "Error adding place: ");
                        result = 0;
                    }
                    if (result <= 0) {
                        Log.e("addPlaces", "Error adding place: name");
                    }//error adding.
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                Log.e("addPlaces", "Error adding place");
            }
        }
        // Committing after the loop keeps the rows that were inserted before or after any skipped
        // item.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        return true;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and dropping every
     * non-ASCII character then removes the marks, so "Zürich" becomes "Zurich"; characters with no
     * ASCII base vanish entirely.
     */
    static String normalizeText(String text) {
        text = Normalizer.normalize(text, Normalizer.Form.NFD);
        return text.replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Returns at most 12 markers; on any exception it returns whatever was collected before the
     * failure, possibly an empty list.
     */
    public static ArrayList<Marker> searchOfflinePlaces(Context context, String text) {
        ArrayList<Marker> places = new ArrayList<Marker>();
        try {
            Cursor cursor = null;
            ReviewDatabase db1 = new ReviewDatabase(context);
            String selectQuery;
            text = normalizeText(text);
            // Rows whose name contains the text are ranked by how many of three tests hold: exact
            // equality (case-sensitive), LIKE equality (ASCII case-insensitive in SQLite) and
            // prefix match. For text "oslo", "oslo" scores 3, "Oslo" 2, "Oslofjord" 1 and "Nord
            // Oslo" 0.
            selectQuery = "Select * FROM " + TABLE_NAME + " WHERE " +
                    COLUMN_NAME + " LIKE ? ORDER BY ((name = ?) + (name LIKE ?) + (name LIKE ?)) desc LIMIT 12";

            SQLiteDatabase db = db1.getReadableDatabase();
            // The four bound values fill the placeholders in order: contains pattern, exact text,
            // text for LIKE equality, prefix pattern.
            cursor = db.rawQuery(selectQuery, new String[]{"%" + text + "%", text, text, text + "%"});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Marker marker = new Marker();
                    cursorToMarker(cursor, marker);
                    places.add(marker);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            // on any failure the places found so far are returned
        }

        return places;
    }

    /**
     * Deletes one PCID per object, each through its own connection; an object without an ID throws
     * and is skipped, and IDs with no matching row are only logged.
     */
    public static Boolean deletePlacesInList(Context context, JSONArray jArray) {
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject jObj = jArray.getJSONObject(i);
                String pcID = jObj.getString("ID");
                if (pcID != null) {
                    Boolean result = deletePlaceWithPCID(context, pcID);
                    if (!result) {
                        Log.e("Error deleting place", "" + pcID);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Adds one "1" or "0" flag, in array order, for each element read without error, telling
     * whether a row with that ID exists; the flags line up with array positions only when every
     * element is read.
     */
    public static ArrayList<String> checkExist(JSONArray jArray) {
        ArrayList<String> existList = new ArrayList<String>();
        UserDatabase db1 = new UserDatabase(MainApplication.getAppContext());
        SQLiteDatabase db = db1.getReadableDatabase();
        JSONObject jObj;
        for (int i = 0; i < jArray.length(); i++) {
            try {
                jObj = (JSONObject) jArray.get(i);
                if (jObj != null) {
                    // Build query
                    String selectQuery = "Select pcid FROM " + TABLE_NAME + " WHERE " +
                            COLUMN_PCID + " = ? LIMIT 1";
                    Cursor cursor = db.rawQuery(selectQuery, new String[]{safeGetString(jObj, "ID")});
                    Boolean exist = false;
                    if (cursor.moveToFirst()) {
                        exist = true;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    existList.add(exist ? "1" : "0");//add to end of list regardless of list number
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        db.close();
        return existList;
    }

    /**
     * Upserts each object in one transaction: items flagged "1" are updated by PCID, the rest
     * inserted. The first update that touches no row or insert that fails returns false and rolls
     * back every change made in this call. Items with an empty or non-numeric ID are logged and
     * skipped. On success returnVal receives addedPlaces and modifiedPlaces counts.
     */
    public static Boolean addPlacesIfNotExist(Context context, JSONArray jArray, JSONObject returnVal, KProgressHUD loading) {
        Long addedPlaces = 0L;
        Long modifiedPlaces = 0L;

        // Existence is judged before the transaction opens, so two objects carrying the same new
        // ID both get "0" and the second insert fails, which rolls back the whole batch.
        ArrayList<String> existArr = checkExist(jArray);

        PlaceDatabase db1 = new PlaceDatabase(context);
        JSONObject jObj;
        SQLiteDatabase db = db1.getWritableDatabase();
        // db.beginTransaction() and db.setTransactionSuccessful() make db.insert() faster
        db.beginTransaction();
        for (int i = 0; i < jArray.length(); i++) {
            String exists = existArr.get(i);
            try {
                jObj = (JSONObject) jArray.get(i);
                if (jObj != null) {
                    String name = safeGetString(jObj, "asciiname");
                    String lng = safeGetString(jObj, "Longitude");
                    String lat = safeGetString(jObj, "Latitude");
                    String country = safeGetString(jObj, "countryCode");
                    String pcID = safeGetString(jObj, "ID");
                    long result = 0;
                    ContentValues place = new ContentValues();
                    place.put(COLUMN_ID, Integer.parseInt(pcID));
                    place.put(COLUMN_NAME, name);
                    place.put(COLUMN_LAT, lat);
                    place.put(COLUMN_LNG, lng);
                    place.put(COLUMN_COUNTRY, country);
                    place.put(COLUMN_PCID, pcID);
                    if (exists.equals("1")) {
                        // Updating Row
                        String where = "pcid=" + pcID;
                        long modify = db.update(TABLE_NAME, place, where, null);
                        if (modify == 0) {
                            // Ending without setTransactionSuccessful undoes all inserts and
                            // updates made earlier in this loop.
                            db.endTransaction();
                            db.close();
                            return false;
                        } else {
                            modifiedPlaces++;
                        }
                    } else {
                        try {
                            // Inserting Row.
                            result = db.insert(TABLE_NAME, null, place);
                        } catch (Exception e) {
                            Log.e("addPlacesIfNotExist", "Error adding place: ");
                        }
                        if (result <= 0) {
                            db.endTransaction();
                            db.close();
                            return false;
                        } else {
                            addedPlaces++;
                        }
                    }
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                Log.e("addPlacesIfNotExist", "Error adding place");
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        // Counts are written only after the commit; an error while putting them is ignored and
        // true is still returned.
        try {
            returnVal.put("addedPlaces", addedPlaces);
            returnVal.put("modifiedPlaces", modifiedPlaces);
        } catch (JSONException e) {
        }

        return true;
    }
    /**
     * Checks a single ID against the pcid column using the application context; the ID is bound as
     * text, so "42" matches a stored "42".
     */
    public static Boolean doesPlaceIDExist(String id) {
        Boolean exist = false;
        String selectQuery = "Select pcid FROM " + TABLE_NAME + " WHERE " +
                COLUMN_PCID + " = ? LIMIT 1";

        PlaceDatabase db1 = new PlaceDatabase(MainApplication.getAppContext());
        SQLiteDatabase db = db1.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            exist = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return exist;
    }
}
