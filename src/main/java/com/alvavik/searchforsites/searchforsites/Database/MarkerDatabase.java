/*
 * Keeps a local SQLite table of place markers that is filled from JSON arrays and read back as
 * Marker objects for lists, text search, map feature collections and advanced filtering. Each
 * static method builds its own helper and opens its own database handle, does one job, and closes
 * the handle. Rows are read in one of two ways. cursorToMarker maps a full row by column position.
 * cursorToMarkerEx maps a six-column projection and also rewrites the type for favourites and demo
 * mode. The static fields bDemoMode and favouritMarkers are shared state that cursorToMarkerEx
 * reads, so the search and map methods set them before any rows are mapped.
 */
package com.alvavik.searchforsites.searchforsites.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.util.Log;

import com.alvavik.searchforsites.searchforsites.MainApplication;
import com.alvavik.searchforsites.searchforsites.PlacesAPI;
import com.alvavik.searchforsites.searchforsites.Utilities;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schema owner and static access layer for the markers table, and the database corruption
 * callback; instances exist only briefly inside each static method.
 */
public class MarkerDatabase extends SQLiteOpenHelper implements DatabaseErrorHandler {

    // Database version must be increased when database table structure changes
    private static final int DATABASE_VERSION = Utilities.DATABASE_VERSION;
    // Database Name
    private static final String DATABASE_NAME = Utilities.DATABASE_NAME;
    // Markers table name
    private static final String TABLE_NAME = "markers";
    /**
     * Shared flag read by cursorToMarkerEx; the search methods and getMarkersMatchingTypes
     * overwrite it from Utilities.isDemoMode() on every call, while getMarkersInList uses whatever
     * value was last stored.
     */
    public static Boolean bDemoMode=false;
    /**
     * Favourite place IDs checked by cursorToMarkerEx; each element is cast to Integer, and null
     * turns off favourite tagging; only the two map methods refresh it, so other callers see the
     * list left by the last map call.
     */
    public static ArrayList<Number> favouritMarkers;
    // Fields for the SQL table
    // Key
    public static final String COLUMN_ID = "_id";
    /**
     * Stored as TEXT, so ordering by it is textual unless cast (see getLatestMarkers); lookups
     * bind or embed it as a string.
     */
    public static final String COLUMN_PCID = "pcid";

    /**
     * Column order in the CREATE statement below, not the order of these constants, fixes the
     * positions that cursorToMarker reads.
     */
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_LATLNG = "latlng";
    public static final String COLUMN_THUMB = "thumb";
    public static final String COLUMN_COST = "cost";
    public static final String COLUMN_OPEN = "open";
    public static final String COLUMN_ELEV = "elev";
    public static final String COLUMN_TOWN = "town";
    public static final String COLUMN_REGION = "reg";
    public static final String COLUMN_POSTCODE = "postcode";
    public static final String COLUMN_DISTRICT = "dist";
    public static final String COLUMN_COUNTRY_ID = "country_id";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_WEBSITE = "href";
    public static final String COLUMN_INFO = "info";
    public static final String COLUMN_TARRIF = "tarrif";
    public static final String COLUMN_LOCATION = "loc";
    public static final String COLUMN_FACILITIES = "fac";
    public static final String COLUMN_PITCHES = "pit";
    public static final String COLUMN_UNITS = "units";
    public static final String COLUMN_CAUTION = "caution";
    public static final String COLUMN_DOGS_COST = "dogs_cost";
    public static final String COLUMN_DOGS_MAX = "dogs_max";
    public static final String COLUMN_ACSI = "acsi";
    public static final String COLUMN_ACSI_RATE = "acsiRate";
    public static final String COLUMN_CCHQ = "cchq";
    public static final String COLUMN_PITCH_COUNT = "pitches";
    public static final String COLUMN_LITE = "lite";
    public static final String COLUMN_MAX_LENGTH = "maxLength";
    public static final String COLUMN_PARTNERS = "partners";
    public static final String COLUMN_FACEBOOK = "dBook";
    public static final String COLUMN_ASCII = "title_ascii";
    public static final String COLUMN_PRIVATE = "private";


    /**
     * Opening a writable database makes the helper create or upgrade the file; onCreate is then
     * run again by hand, so the table and indexes exist even after dropTable removed them without
     * a version change (IF NOT EXISTS makes the repeat harmless); any exception is printed and
     * swallowed, so a failure surfaces at the caller's own open.
     */
    public MarkerDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Only logs a warning; the work still runs on the calling thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e("MarkerDatabase", "Not Background Thread");
        }
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            onCreate(db);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Create markers table
        String CREATE_MARKERS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_PCID + " TEXT," + COLUMN_TITLE + " TEXT," + COLUMN_TYPE + " TEXT," + COLUMN_LATLNG + " TEXT," + COLUMN_THUMB + " TEXT," + COLUMN_COST + " TEXT," + COLUMN_OPEN + " TEXT," + COLUMN_ELEV + " TEXT," + COLUMN_TOWN + " TEXT," + COLUMN_REGION + " TEXT," + COLUMN_POSTCODE + " TEXT," + COLUMN_DISTRICT + " TEXT," + COLUMN_COUNTRY_ID + " TEXT," + COLUMN_EMAIL + " TEXT," + COLUMN_PHONE + " TEXT," + COLUMN_WEBSITE + " TEXT," + COLUMN_INFO + " TEXT," + COLUMN_TARRIF + " TEXT," + COLUMN_LOCATION + " TEXT," + COLUMN_FACILITIES + " TEXT," + COLUMN_PITCHES + " TEXT," + COLUMN_UNITS + " TEXT," + COLUMN_CAUTION + " TEXT," + COLUMN_DOGS_COST + " TEXT," + COLUMN_DOGS_MAX + " TEXT," + COLUMN_ACSI + " TEXT," + COLUMN_CCHQ + " TEXT," + COLUMN_PITCH_COUNT + " TEXT," + COLUMN_LITE + " TEXT," + COLUMN_ASCII + " TEXT," + COLUMN_ACSI_RATE + " TEXT," + COLUMN_MAX_LENGTH + " TEXT," + COLUMN_FACEBOOK + " TEXT," + COLUMN_PRIVATE + " TEXT,"  + COLUMN_PARTNERS + " TEXT)";
        db.execSQL(CREATE_MARKERS_TABLE);
        // Single-column indexes serve the pcid lookups, the type filters and the ORDER BY title
        // used throughout.
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
                "marker_pcid_index",
                TABLE_NAME,
                COLUMN_PCID));
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
                "marker_type_index",
                TABLE_NAME,
                COLUMN_TYPE));
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
                "marker_title_index",
                TABLE_NAME,
                COLUMN_TITLE));
        // Holds exactly the six columns that the projection queries select (pcid, latlng, open,
        // title, type, lite), so those rows can be served from the index without reading the
        // table.
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s,%s,%s,%s,%s,%s)",
                "marker_complex_index",
                TABLE_NAME,
                COLUMN_PCID,
                COLUMN_LATLNG,
                COLUMN_OPEN,
                COLUMN_TITLE,
                COLUMN_TYPE,
                COLUMN_LITE));
    }

    /**
     * Any version change throws away every stored marker; the table comes back empty and must be
     * refilled through addMarkers or addMarkersIfNotExist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        // create markers table
        onCreate(db);
    }

    /**
     * Constructing the helper first recreates the table, and only then is it dropped; it stays
     * absent until the next MarkerDatabase construction recreates it empty.
     */
    public static void dropTable(Context context) {
        MarkerDatabase db = new MarkerDatabase(context);
        // Drop older table if existed
        SQLiteDatabase dbData = db.getWritableDatabase();
        dbData.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        dbData.close();
    }

    /**
     * Returns the number of rows changed, so 0 means no row had that pcid.
     */
    public static long updateMarkerThumbForPCID(Context context, String pcId, String thumb) {
        MarkerDatabase db = new MarkerDatabase(context);
        ContentValues args = new ContentValues();
        args.put(COLUMN_THUMB, thumb);

        SQLiteDatabase dbData = db.getWritableDatabase();
        long n = dbData.update(TABLE_NAME, args, COLUMN_PCID + "=?", new String[]{pcId});
        dbData.close();
        return n;
    }

    /**
     * Counts all rows in the markers table; the result is 0 for an empty table.
     */
    public static long getCount(Context context) {
        MarkerDatabase db = new MarkerDatabase(context);
        SQLiteDatabase dbData = db.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(dbData, TABLE_NAME);
        dbData.close();
        return count;
    }

  /**
   * The cursor must come from a SELECT * on this table, because values are read by position; index
   * 30 (title_ascii) is skipped because it exists only for searching.
   */
  public static void cursorToMarker(Cursor cursor, Marker marker){
        // _id is the integer primary key and cannot be NULL, so parsing its text form is safe for
        // any stored row.
        marker.setID(Integer.parseInt(cursor.getString(0)));
        marker.setPCID(cursor.getString(1));
        marker.setTitle(cursor.getString(2));
        marker.setType(cursor.getString(3));
        marker.setLatlng(cursor.getString(4));
        marker.setThumb(cursor.getString(5));
        marker.setCost(cursor.getString(6));
        marker.setOpen(cursor.getString(7));
        marker.setElevation(cursor.getString(8));
        marker.setTown(cursor.getString(9));
        marker.setReg(cursor.getString(10));
        marker.setPostcode(cursor.getString(11));
        marker.setDistrict(cursor.getString(12));
        marker.setCountry(cursor.getString(13));
        marker.setEmail(cursor.getString(14));
        marker.setPhone(cursor.getString(15));
        marker.setWebsite(cursor.getString(16));
        marker.setInfo(cursor.getString(17));
        marker.setTarrif(cursor.getString(18));
        marker.setLocation(cursor.getString(19));
        marker.setFacilities(cursor.getString(20));
        marker.setPitches(cursor.getString(21));
        marker.setUnits(cursor.getString(22));
        marker.setCaution(cursor.getString(23));
        marker.setDogsCost(cursor.getString(24));
        marker.setDogsMax(cursor.getString(25));
        marker.setACSI(cursor.getString(26));
        marker.setCCHQ(cursor.getString(27));
        marker.setPitchCount(cursor.getString(28));
        marker.setLite(cursor.getString(29));
        // ascii title 30
        marker.setACSIRate(cursor.getString(31));
        marker.setMaxLength(cursor.getString(32));
        marker.setFacebook(cursor.getString(33));
        marker.setPrivate(cursor.getString(34));
        marker.setPartners(cursor.getString(35));
    }

        /**
         * Expects the projection order pcid, latlng, open, title, type, lite, so title is at 3 and
         * type at 4. Example: type "A" with pcid "42" listed in favouritMarkers becomes "A_f". In
         * demo mode a row with lite "0" becomes "BLK" instead, which replaces any "_f". The
         * marker's ID and the other detail fields are left unset.
         */
        public static void cursorToMarkerEx(Cursor cursor, Marker marker){
        String _type;
        String _pcid;
        String _lite;
        // bDemoMode is a static here globle
        _pcid = cursor.getString(0);
        marker.setPCID(_pcid);
        _type = cursor.getString(4);
        marker.setLatlng(cursor.getString(1));
        marker.setOpen(cursor.getString(2));
        // title 3
        marker.setTitle(cursor.getString(3));
        _lite = cursor.getString(5);
            // Set the string to have "_f" if this is a favourite
            if(favouritMarkers!=null) {
                Boolean isFav = false;
                // Runs only while favourites are loaded; at that point pcid must be numeric text,
                // or a NumberFormatException propagates to the caller.
                int iPCID = Integer.parseInt(_pcid);
                for ( int idx = 0, size = favouritMarkers.size(); idx < size; idx++) {
                    // Each list element must be an Integer for this cast to succeed.
                    int id = (Integer)favouritMarkers.get(idx);
                    if (id == iPCID) { isFav = true;
                        break;
                    }
                }
                if (isFav) {
                    _type = _type+"_f";
                }
            }
            // Compares the lite text with "0"; any other value, including "1", keeps the type.
            if(bDemoMode&&_lite.equals("0"))_type = "BLK";

         marker.setType(_type);
        marker.setLite(_lite);
    }

    /**
     * Embeds the int straight into the query, quoted as text so that it compares with the TEXT
     * pcid column; returns null when no row matches, and the handle is closed in both cases.
     */
    public static Marker getMarkerWithPCID(int iPCID) {
        String iselectQuery = "Select * FROM " + TABLE_NAME + " WHERE " + COLUMN_PCID + " =  \"" + iPCID + "\" LIMIT 1";
        MarkerDatabase db = new MarkerDatabase(MainApplication.getAppContext());
        //Create and open  reading db
        SQLiteDatabase dbReading = db.getReadableDatabase();
        // Cursor point to a location in your results
        Cursor cursor = dbReading.rawQuery(iselectQuery, null);
        // Move to the first row in your results
        Marker marker = null;
        if (cursor.moveToFirst()) {
            marker = new Marker();
            cursorToMarker(cursor,marker);
        }
        if(cursor!= null){
            cursor.close();
        }
        dbReading.close();
        return marker;
    }

    /**
     * Looks the marker up with a bound parameter. The marker handle is closed before
     * ReviewDatabase is queried, and the reviews are attached only when the lookup returned a
     * list. Returns null when the pcid is unknown.
     */
    public static Marker getMarkerAndReviewsPCID(String iPCID) {
        String iselectQuery = "Select * FROM " + TABLE_NAME + " WHERE " + COLUMN_PCID + " = ? LIMIT 1";
        MarkerDatabase db = new MarkerDatabase(MainApplication.getAppContext());
        //Create and open  reading db
        SQLiteDatabase dbReading = db.getReadableDatabase();
        // Cursor point to a location in your results
        Cursor cursor = dbReading.rawQuery(iselectQuery, new String[]{String.valueOf(iPCID)});
        // Move to the first row in your results
        if (cursor.moveToFirst()) {
            Marker marker = new Marker();
            cursorToMarker(cursor,marker);



            if(cursor!= null){
                cursor.close();
            }
            dbReading.close();
            ArrayList<Review> reviews = ReviewDatabase.getReviewsForPlaceID(MainApplication.getAppContext(),iPCID);
            if(reviews != null) {
                marker.setReviews(reviews);
            }
            return marker;
        }
        if(cursor!= null){
            cursor.close();
        }
        dbReading.close();
        return null;
    }

    /**
     * Returns full rows sorted by title, or an empty list for an empty table.
     */
    public static ArrayList<Marker> getAllMarkers(Context context) {
        MarkerDatabase db = new MarkerDatabase(context);
        ArrayList<Marker> markerArrayList = new ArrayList<Marker>();
        //Create and open  reading db
        SQLiteDatabase dbReading = db.getReadableDatabase();
        // Cursor point to a location in your results
        Cursor cursor = dbReading.rawQuery("Select * FROM " + TABLE_NAME + " ORDER BY " + COLUMN_TITLE, null);
        // Move to the first row in your results
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Marker marker = new Marker();
                cursorToMarker(cursor,marker);
                //add the data in Arraylist
                markerArrayList.add(marker);
            }
            // Move to the next row in your results
            while (cursor.moveToNext());
        }
        if(cursor!= null){
            cursor.close();
        }
        dbReading.close();
        return markerArrayList;
    }

     /**
      * Returns up to 32 matches of a free-text search over title_ascii, postcode and town, mapped
      * through cursorToMarkerEx. sTypes is spliced into IN (...) as given, so it must already be a
      * quoted, comma-separated list. The LIMIT is applied before the month and BLK filters, so
      * fewer than 32 markers can come back.
      */
     public static ArrayList<Marker> getAllMarkersMatchingString(Context context,String sSearch,String sTypes,Boolean bCurrentMonth) {
        MarkerDatabase db = new MarkerDatabase(context);
        ArrayList<Marker> markerArrayList = new ArrayList<Marker>();

         // Refreshes the shared flag before cursorToMarkerEx runs for these rows.
         bDemoMode = Utilities.isDemoMode();
        // Strips accents so the text matches the ASCII title column. Example: "Château d'Eau"
        // becomes "Chateau d'Eau", and the quote is then doubled to "Chateau d''Eau".
        String query = normalizeText(sSearch);
        query = query.replace("'", "''");  // Sort the case where there is a single quote
        // Hyphen form of the query. "Saint Malo" finds the town "Saint-Malo", and "Farm Oxford"
        // matches title_ascii "Mill Farm-Oxford" across the hyphen that joins title and town.
        String query2 = query.replaceAll(" ", "-");
        String selectQuery;
         // Demo mode keeps only lite='1' rows and sorts by title.
         if(bDemoMode){
             selectQuery = "Select "+ COLUMN_PCID +","+ COLUMN_LATLNG +","+ COLUMN_OPEN +","+ COLUMN_TITLE+","+COLUMN_TYPE+","+COLUMN_LITE+" FROM " + TABLE_NAME + " WHERE " + COLUMN_TYPE + " IN (" + sTypes + ") AND "+ COLUMN_LITE + "='1' AND (" + COLUMN_ASCII + " LIKE '%" + query+ "%' OR " + COLUMN_POSTCODE + " LIKE '%" + query+ "%' OR " + COLUMN_ASCII + " LIKE '%" + query2 + "%' OR " + COLUMN_TOWN + " LIKE '%" + query+"%' OR " + COLUMN_TOWN + " LIKE '%" + query2+"%') ORDER BY "+ COLUMN_TITLE+" LIMIT 32" ;
         }
         else{
             // Without demo mode, rows are ranked by a score of 0 to 3: one point for exact
             // equality, one for a case-insensitive LIKE with no wildcard, one for a prefix LIKE.
             // Example: query "oak" scores 1 against "Oak-Bath" through the prefix test, and 0
             // against "Old Oak-Bath". Order among equal scores is not defined.
             selectQuery = "SELECT "+ COLUMN_PCID +", "+ COLUMN_LATLNG +", "+ COLUMN_OPEN +", "+ COLUMN_TITLE+", "+COLUMN_TYPE+", "+COLUMN_LITE+" FROM markers WHERE " + COLUMN_TYPE + " IN (" + sTypes + ") AND (" + COLUMN_ASCII + " LIKE '%" + query+ "%' OR " + COLUMN_POSTCODE + " LIKE '%" + query+ "%' OR " + COLUMN_ASCII + " LIKE '%" + query2 + "%' OR " + COLUMN_TOWN + " LIKE '%" + query+"%' OR " + COLUMN_TOWN + " LIKE '%" + query2+"%') ORDER BY ((" + COLUMN_ASCII +" = '"+ query+"') + (" + COLUMN_ASCII +" LIKE '"+ query+"') + (" + COLUMN_ASCII +" LIKE '"+ query+ "%')) DESC LIMIT 32" ;
             // Logs the full SQL at error level on every non-demo search.
             Log.e("query=",selectQuery);

         }
        // Travel to db file
        SQLiteDatabase dbReading = db.getReadableDatabase();
        // Read once per call and handed to Marker.isOpenInMonth for each row when bCurrentMonth is
        // set.
        int currentMonth = Utilities.getMonth();
        // Cursor point to a location in your results
        Cursor cursor = dbReading.rawQuery(selectQuery, null);
        // Move to the first row in your results
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Marker marker = new Marker();
                cursorToMarkerEx(cursor,marker);
                // Drops rows that cursorToMarkerEx turned into "BLK" in demo mode.
                if(!marker.getType().equals("BLK")){
                    // When bCurrentMonth is false every remaining row is kept; otherwise only
                    // markers open in the current month are kept.
                    if(!bCurrentMonth||marker.isOpenInMonth(currentMonth)){
                        //add the data in Arraylist
                        markerArrayList.add(marker);
                    }
                }
            }
            // Move to the next row in your results
            while (cursor.moveToNext());
        }
        if(cursor!= null){
            cursor.close();
        }
        dbReading.close();
        return markerArrayList;
    }

     /**
      * Same search restricted to the pcids in favesList, a comma-separated list spliced into IN
      * (...). Results are ordered by title in both modes rather than by the match score.
      */
     public static ArrayList<Marker> getAllMarkersMatchingStringEx(Context context,String sSearch,String sTypes,Boolean bCurrentMonth,String favesList) {
         MarkerDatabase db = new MarkerDatabase(context);
         ArrayList<Marker> markerArrayList = new ArrayList<Marker>();

         // A null list becomes an empty IN () clause, which SQLite accepts and which matches no
         // row, so the result is empty.
         if(favesList==null)favesList="";
         bDemoMode = Utilities.isDemoMode();
         String query = normalizeText(sSearch);
         query = query.replace("'", "''");  // Sort the case where there is a single quote
         String query2 = query.replaceAll(" ", "-");
         String selectQuery;
         if(bDemoMode){
             selectQuery = "Select "+ COLUMN_PCID +","+ COLUMN_LATLNG +","+ COLUMN_OPEN +","+ COLUMN_TITLE+","+COLUMN_TYPE+","+COLUMN_LITE+" FROM " + TABLE_NAME + " WHERE "+ COLUMN_PCID + " IN (" + favesList + ") AND "+ COLUMN_TYPE + " IN (" + sTypes + ") AND "+ COLUMN_LITE + "='1' AND (" + COLUMN_ASCII + " LIKE '%" + query+ "%' OR " + COLUMN_POSTCODE + " LIKE '%" + query+ "%' OR " + COLUMN_ASCII + " LIKE '%" + query2 + "%' OR " + COLUMN_TOWN + " LIKE '%" + query+"%' OR " + COLUMN_TOWN + " LIKE '%" + query2+"%') ORDER BY "+ COLUMN_TITLE+" LIMIT 32" ;
         }
         else{
             selectQuery = "Select "+ COLUMN_PCID +","+ COLUMN_LATLNG +","+ COLUMN_OPEN +","+ COLUMN_TITLE+","+COLUMN_TYPE+","+COLUMN_LITE+" FROM " + TABLE_NAME + " WHERE "+ COLUMN_PCID + " IN (" + favesList + ") AND "+ COLUMN_TYPE + " IN (" + sTypes + ") AND (" + COLUMN_ASCII + " LIKE '%" + query+ "%' OR " + COLUMN_POSTCODE + " LIKE '%" + query+ "%' OR " + COLUMN_ASCII + " LIKE '%" + query2 + "%' OR " + COLUMN_TOWN + " LIKE '%" + query+"%' OR " + COLUMN_TOWN + " LIKE '%" + query2+"%') ORDER BY "+ COLUMN_TITLE+" LIMIT 32" ;
         }
         // Travel to db file
         SQLiteDatabase dbReading = db.getReadableDatabase();
         // Used by the month filter below in the same way as in getAllMarkersMatchingString.
         int currentMonth = Utilities.getMonth();
         // Cursor point to a location in your results
         Cursor cursor = dbReading.rawQuery(selectQuery, null);
         // Move to the first row in your results
         if (cursor != null && cursor.moveToFirst()) {
             do {
                 Marker marker = new Marker();
                 cursorToMarkerEx(cursor,marker);
                 if(!marker.getType().equals("BLK")){
                     if(!bCurrentMonth||marker.isOpenInMonth(currentMonth)){
                         //add the data in Arraylist
                         markerArrayList.add(marker);
                     }
                 }
             }
             // Move to the next row in your results
             while (cursor.moveToNext());
         }
         if(cursor!= null){
             cursor.close();
         }
         dbReading.close();
         return markerArrayList;
     }

    /**
     * Full rows whose stored type equals sType exactly; the "_f" and "BLK" forms exist only in
     * memory, so they never match here.
     */
    public static ArrayList<Marker> getAllContactsOfType(Context context,String sType) {
        MarkerDatabase db = new MarkerDatabase(context);
        ArrayList<Marker> markerArrayList = new ArrayList<Marker>();
        //Create and open  reading db
        String selectQuery = "Select * FROM "+TABLE_NAME +" WHERE "+ COLUMN_TYPE+"=?";
        SQLiteDatabase dbReading = db.getReadableDatabase();
        // Cursor point to a location in your results
        Cursor cursor = dbReading.rawQuery(selectQuery, new String[]{String.valueOf(sType)});
        // Move to the first row in your results
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Marker marker = new Marker();
                cursorToMarker(cursor,marker);
                //add the data in Arraylist
                markerArrayList.add(marker);
            }
            // Move to the next row in your results
            while (cursor.moveToNext());
        }
        if(cursor!= null){
            cursor.close();
        }
        dbReading.close();
        return markerArrayList;
    }

    /**
     * A null where clause deletes every row and returns the count, so false here also means the
     * table was already empty.
     */
    public static boolean deleteAllMarkers(Context context) {
        MarkerDatabase db = new MarkerDatabase(context);
        // Travel to db file
        SQLiteDatabase dbData = db.getWritableDatabase();
        int n = dbData.delete(TABLE_NAME, null, null);
        dbData.close();
        return n > 0;
    }

    /**
     * Matches on _id, which the insert methods fill with the same number as pcid; returns true
     * when a row was removed.
     */
    public static boolean deleteMarkerWithPCID(Context context,int iID) {
        MarkerDatabase db = new MarkerDatabase(context);
        // Travel to db file
        SQLiteDatabase dbData = db.getWritableDatabase();
        int n = dbData.delete(TABLE_NAME, COLUMN_ID + " = ?",new String[]{String.valueOf(iID)});
        dbData.close();
        return n > 0;
    }

    /**
     * Flattens a JSON array into comma-joined text. Example: [4,10] becomes "4,10", the form that
     * stringToOpeningString later splits. A missing or null key, or a value that is not an array,
     * yields "". Elements that themselves contain commas cannot be told apart after a later split.
     */
    static String safeGetArrayAsString(JSONObject object,String strName) {
        if(!object.has(strName)||object.isNull(strName))return"";
        String strOut="";
        Object object2;
        int i =0;
        try {
            JSONArray jsonArray = object.getJSONArray(strName);
            if (jsonArray != null) {
                for (i = 0; i < jsonArray.length(); i++){
                    object2 =jsonArray.get(i);
                    String s = object2.toString();
                    // The first element goes in without a leading comma.
                    if(i>0)strOut=strOut+","+s;
                    else strOut=s;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return strOut;
    }

    /**
     * Stores a nested object as its JSON text, for advanced search to parse again; yields "" when
     * the key is missing, null or not an object.
     */
    static String safeGetDictionaryAsString(JSONObject object,String strName) {
        if(!object.has(strName)||object.isNull(strName))return"";
        String strOut="";

        try {
            JSONObject jsonObject = object.getJSONObject(strName);
            if (jsonObject != null) {
                strOut = jsonObject.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strOut;
    }

    /**
     * JSONObject.getString also turns numbers into text. Example: 12 becomes "12". Missing and
     * null keys yield "".
     */
    static String safeGetString(JSONObject object,String strName){
        if(!object.has(strName)||object.isNull(strName))return"";
        String strOut="";
        try {
            String strValue = object.getString(strName);
            if (strValue != null) {
                strOut = strValue;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strOut;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the marks are then
     * removed. Example: "Crème" becomes "Creme". Letters with no decomposition, such as "ß" or
     * "ø", are dropped entirely, so "Straße" becomes "Strae". A null input throws.
     */
    static String normalizeText(String in){
        return Normalizer.normalize(in, Normalizer.Form.NFD) .replaceAll("[^\\p{ASCII}]", "");
     }

    /**
     * Bulk insert inside one transaction. An item that lacks title, ID, type or latlng, or whose
     * ID is not numeric, is logged and skipped. A failed insert such as a duplicate _id is only
     * logged. The transaction is always committed and true is returned. Email, phone, website and
     * dBook are stored empty on this path.
     */
    public static Boolean addMarkers(Context context,JSONArray marker_json_arr){
        MarkerDatabase db = new MarkerDatabase(context);
        // Travel to db file
        SQLiteDatabase dbData = db.getWritableDatabase();
        dbData.beginTransaction();
        int iCount = marker_json_arr.length();
        long lineID = 0;

        // sPCID starts as "" so that the error log can always print it; if an item fails before
        // its ID is read, the log shows the previous item's ID.
        String sPCID = "",sTitle,sTitleAscii, sPostcode,sTown,sType,sThumb,sOpen,sElev,sReg,sDist,sCountry,sInfo,sTarrif,sLatLng,sLocation,sFacilities,sPitches,sUnits,sCost,sCaution,sDogsCost,sDogsMax,sACSI,sCCHQ,sPitchCount,sLite,sACSIRate,sPrivate,sPartners,sMaxLength;

        ContentValues cv=null;
        for (int i = 0; i < iCount; i++) {
            try {
                cv=new ContentValues();
                // Each element is expected to be a JSON object.
                final JSONObject inner_object = (JSONObject) marker_json_arr.get(i);
                if(inner_object != null) {
                    sTitle = inner_object.getString("title");
                    sPCID = inner_object.getString("ID");
                    sType = inner_object.getString("type");
                    sLatLng = inner_object.getString("latlng");
                    sThumb = safeGetString(inner_object,"thumb");
                    sTown = safeGetString(inner_object,"town");
                    // Builds the search column as title and town joined by a hyphen. Example: "Le
                    // Château" in "Orléans" gives "Le Chateau-Orleans"; an empty town leaves a
                    // trailing "-".
                    sTitleAscii = normalizeText(sTitle)+"-"+normalizeText(sTown);
                    sCost = safeGetString(inner_object,"cost");
                    sOpen = safeGetArrayAsString(inner_object,"open");
                    sElev = safeGetString(inner_object,"elev");
                    sReg = safeGetString(inner_object,"reg");
                    sPostcode = safeGetString(inner_object,"postCode" );
                    sDist = safeGetString(inner_object,"dist");
                    sCountry = safeGetString(inner_object,"countryID");
                    sInfo = safeGetString(inner_object,"info");
                    sTarrif = safeGetString(inner_object,"tarrif");
                    sLocation = safeGetArrayAsString(inner_object,"loc");
                    sFacilities = safeGetArrayAsString(inner_object,"fac");
                    sPitches = safeGetArrayAsString(inner_object,"pit");
                    sUnits = safeGetDictionaryAsString(inner_object,"units");
                    sCaution = safeGetString(inner_object,"caution");
                    sDogsCost = safeGetString(inner_object,"dogsCost");
                    sDogsMax = safeGetString(inner_object,"fogsMax");
                    sACSI = safeGetString(inner_object,"acsi");
                    sCCHQ = safeGetString(inner_object,"cchq");
                    sPitchCount = safeGetString(inner_object,"pitches");
                    sLite = safeGetString(inner_object,"lite");
                    sMaxLength = safeGetString(inner_object,"maxLength");
                    sACSIRate = safeGetString(inner_object,"acsiRate");
                     sPrivate = safeGetString(inner_object,"priv");
                    sPartners = safeGetArrayAsString(inner_object,"partners");

                     // A non-numeric ID throws NumberFormatException here; the outer catch takes
                     // it and skips the item.
                     cv.put(COLUMN_ID, Integer.parseInt(sPCID));
                    cv.put(COLUMN_PCID, sPCID);
                    cv.put(COLUMN_TITLE,sTitle);
                    cv.put(COLUMN_ASCII, sTitleAscii);
                    cv.put(COLUMN_TYPE, sType);
                    cv.put(COLUMN_LATLNG, sLatLng);
                    cv.put(COLUMN_THUMB, sThumb);
                    cv.put(COLUMN_COST, sCost);
                    cv.put(COLUMN_OPEN, sOpen);
                    cv.put(COLUMN_ELEV, sElev);
                    cv.put(COLUMN_TOWN, sTown);
                    cv.put(COLUMN_REGION, sReg);
                    cv.put(COLUMN_POSTCODE, sPostcode);
                    cv.put(COLUMN_DISTRICT, sDist);
                    cv.put(COLUMN_COUNTRY_ID, sCountry);
                    cv.put(COLUMN_EMAIL, "");
                    cv.put(COLUMN_PHONE, "");
                    cv.put(COLUMN_WEBSITE, "");
                    cv.put(COLUMN_INFO, sInfo);
                    cv.put(COLUMN_TARRIF, sTarrif);
                    cv.put(COLUMN_LOCATION, sLocation);
                    cv.put(COLUMN_FACILITIES, sFacilities);
                    cv.put(COLUMN_PITCHES, sPitches);
                    cv.put(COLUMN_UNITS, sUnits);
                    cv.put(COLUMN_CAUTION, sCaution);
                    cv.put(COLUMN_DOGS_COST, sDogsCost);
                    cv.put(COLUMN_DOGS_MAX, sDogsMax);
                    cv.put(COLUMN_CCHQ, sCCHQ);
                    cv.put(COLUMN_ACSI, sACSI);
                    cv.put(COLUMN_PITCH_COUNT, sPitchCount);
                    cv.put(COLUMN_LITE, sLite);
                    cv.put(COLUMN_MAX_LENGTH, sMaxLength);
                    cv.put(COLUMN_ACSI_RATE, sACSIRate);
                    cv.put(COLUMN_PRIVATE,sPrivate);
                    cv.put(COLUMN_FACEBOOK, "");
                    cv.put(COLUMN_PARTNERS, sPartners);

                    try {

                        // SQLiteDatabase.insert returns -1 instead of throwing on a constraint
                        // failure such as an existing _id; the catch covers any other exception.
                        lineID = dbData.insert(TABLE_NAME, null, cv);
                    } catch(Exception e) {
                        Log.e("addMarkers","Error adding marker: ");
                        lineID=0;
                    }
                    if(lineID<=0) {
                        Log.e("addMarkers","Error adding marker: "+sPCID);
                     }
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                Log.e("addMarkers","Error adding marker"+sPCID);
            }
        }

        // Commits whatever rows succeeded, even if some items failed.
        dbData.setTransactionSuccessful();
        dbData.endTransaction();
        dbData.close();
      return true;
    }

    /**
     * Uses one parameterised lookup on pcid and returns true only if a row came back.
     */
    public static Boolean doesPCIDExist(String sPCID){
        String iselectQuery = "Select pcid FROM " + TABLE_NAME + " WHERE " +  COLUMN_PCID + " = ? LIMIT 1";
        MarkerDatabase db = new MarkerDatabase(MainApplication.getAppContext());
        //create and open  reading db
        SQLiteDatabase dbReading = db.getReadableDatabase();
        // Cursor point to a location in your results
        Cursor cursor = dbReading.rawQuery(iselectQuery, new String[]{String.valueOf(sPCID)});
        // Move to the first row in your results
        Boolean bExist = false;
        if (cursor.moveToFirst()) {
            bExist = true;
        }
        if(cursor!= null){
            cursor.close();
        }
        dbReading.close();
        return bExist;
    }

    /**
     * Returns one flag per input element, in the same order: "1" when the pcid is already stored,
     * "0" otherwise. Example: IDs [5, 9] with only 9 stored give ["0", "1"]. A single read handle
     * serves all the lookups and is closed before the list is returned.
     */
    public static ArrayList<String> checkExist(JSONArray marker_json_arr){
        Boolean bExist;
        String iselectQuery,sPCID;
        ArrayList<String> addIndicesArray = new ArrayList<String>();
        MarkerDatabase db = new MarkerDatabase(MainApplication.getAppContext());
        //create and open  reading db
        SQLiteDatabase dbReading = db.getReadableDatabase();

        for (int i=0; i<marker_json_arr.length(); i++) {
            try {
                final JSONObject inner_object = (JSONObject) marker_json_arr.get(i);
                if (inner_object != null) {
                    sPCID = inner_object.getString("ID");
                    iselectQuery = "Select pcid FROM " + TABLE_NAME + " WHERE " + COLUMN_PCID + " = ? LIMIT 1";
                    // Cursor point to a location in your results
                    Cursor cursor = dbReading.rawQuery(iselectQuery, new String[]{sPCID});
                    // Move to the first row in your results
                    bExist = false;
                    if (cursor.moveToFirst()) {
                        bExist = true;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    addIndicesArray.add(bExist ? "1" : "0");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                addIndicesArray.add("0"); // an entry for every item, so that the list stays in step with the array
            }
        }
        dbReading.close();
       return addIndicesArray;
    }

    /**
     * Upserts each item: pcids already present are updated, new ones inserted, all in one
     * transaction. A failed update (no row changed) or a failed insert ends the transaction
     * uncommitted, which undoes every row written in this call, and returns false with returnDict
     * left as it was. Items with bad JSON are skipped and the loop continues. On success the added
     * and modified counts are written into returnDict.
     */
    public static Boolean addMarkersIfNotExist(Context context,JSONArray marker_json_arr, JSONObject returnDict, KProgressHUD progressDialog){
        MarkerDatabase db = new MarkerDatabase(context);
        // Existence is checked through a separate read handle, which is closed before the write
        // transaction starts.
        ArrayList<String> aAddIndices = checkExist(marker_json_arr);
        long modifiedMarkers=0,addedMarkers=0;
        // Travel to db file
        String sPCID,sTitle,sTitleAscii, sPostcode,sTown,sType,sThumb,sOpen,sElev,sReg,sDist,sCountry,sEmail,sPhone,sWebsite,sInfo,sTarrif,sLatLng,sLocation,sFacilities,sPitches,sUnits,sCost,sCaution,sDogsCost,sDogsMax,sACSI,sCCHQ,sPitchCount,sLite,sMaxLength,sACSIRate,sFacebook,sPrivate,sPartners;

        SQLiteDatabase dbData = db.getWritableDatabase();
        dbData.beginTransaction();
        int iCount = marker_json_arr.length();
        long n=0;
        ContentValues cv=null;
        for (int i = 0; i < iCount; i++) {
            try {
                final JSONObject inner_object = (JSONObject) marker_json_arr.get(i);
                if(inner_object != null) {
                    cv=new ContentValues();
                    // Index i lines up with checkExist's list because that list has an entry for
                    // every element.
                    String insertOrUpdateFlag = aAddIndices.get(i); // 1=update else insert
                    sPCID = inner_object.getString("ID");
                    sTitle = inner_object.getString("title");
                        sType = inner_object.getString("type");
                        sLatLng = inner_object.getString("latlng");
                        sThumb = safeGetString(inner_object, "thumb");
                        sTown = safeGetString(inner_object, "town");
                        sTitleAscii = normalizeText(sTitle)+"-"+normalizeText(sTown);
                        sCost = safeGetString(inner_object, "cost");
                        sOpen = safeGetArrayAsString(inner_object, "open");
                        sElev = safeGetString(inner_object, "elev");
                        sReg = safeGetString(inner_object, "reg");
                        sPostcode = safeGetString(inner_object, "postCode");
                        sDist = safeGetString(inner_object, "dist");
                        sCountry = safeGetString(inner_object, "countryID");
                        sEmail = safeGetString(inner_object, "email");
                        sPhone = safeGetString(inner_object, "phone");
                        sWebsite = safeGetString(inner_object, "href");
                        sInfo = safeGetString(inner_object, "info");
                        sTarrif = safeGetString(inner_object, "tarrif");
                        sLocation = safeGetArrayAsString(inner_object, "loc");
                        sFacilities = safeGetArrayAsString(inner_object, "fac");
                        sPitches = safeGetArrayAsString(inner_object, "pit");
                        sUnits = safeGetDictionaryAsString(inner_object, "units");
                        sCaution = safeGetString(inner_object, "caution");
                        sDogsCost = safeGetString(inner_object, "dogsCost");
                        sDogsMax = safeGetString(inner_object, "fogsMax");
                        sACSI = safeGetString(inner_object, "acsi");
                        sCCHQ = safeGetString(inner_object, "cchq");
                        sPitchCount = safeGetString(inner_object, "pitches");
                        sLite = safeGetString(inner_object, "lite");
                        sMaxLength = safeGetString(inner_object, "maxLength");
                        sACSIRate = safeGetString(inner_object, "acsiRate");
                        sFacebook = safeGetString(inner_object, "fBook");
                        sPrivate = safeGetString(inner_object, "priv");
                        sPartners = safeGetArrayAsString(inner_object, "partners");
                        // _id is given as text here; the column's INTEGER affinity stores numeric
                        // text as an integer.
                        cv.put(COLUMN_ID, sPCID);
                        cv.put(COLUMN_PCID, sPCID);
                        cv.put(COLUMN_TITLE,sTitle);
                        cv.put(COLUMN_ASCII, sTitleAscii);
                        cv.put(COLUMN_TYPE, sType);
                        cv.put(COLUMN_LATLNG, sLatLng);
                        cv.put(COLUMN_THUMB, sThumb);
                        cv.put(COLUMN_COST, sCost);
                        cv.put(COLUMN_OPEN, sOpen);
                        cv.put(COLUMN_ELEV, sElev);
                        cv.put(COLUMN_TOWN, sTown);
                        cv.put(COLUMN_REGION, sReg);
                        cv.put(COLUMN_POSTCODE, sPostcode);
                        cv.put(COLUMN_DISTRICT, sDist);
                        cv.put(COLUMN_COUNTRY_ID, sCountry);
                        cv.put(COLUMN_EMAIL, sEmail);
                        cv.put(COLUMN_PHONE, sPhone);
                        cv.put(COLUMN_WEBSITE, sWebsite);
                        cv.put(COLUMN_INFO, sInfo);
                        cv.put(COLUMN_TARRIF, sTarrif);
                        cv.put(COLUMN_LOCATION, sLocation);
                        cv.put(COLUMN_FACILITIES, sFacilities);
                        cv.put(COLUMN_PITCHES, sPitches);
                        cv.put(COLUMN_UNITS, sUnits);
                        cv.put(COLUMN_CAUTION, sCaution);
                        cv.put(COLUMN_DOGS_COST, sDogsCost);
                        cv.put(COLUMN_DOGS_MAX, sDogsMax);
                        cv.put(COLUMN_CCHQ, sCCHQ);
                        cv.put(COLUMN_ACSI, sACSI);
                        cv.put(COLUMN_PITCH_COUNT, sPitchCount);
                        cv.put(COLUMN_LITE, sLite);
                        cv.put(COLUMN_MAX_LENGTH, sMaxLength);
                        cv.put(COLUMN_ACSI_RATE, sACSIRate);
                        cv.put(COLUMN_PRIVATE,sPrivate);
                        cv.put(COLUMN_FACEBOOK, sFacebook);
                        cv.put(COLUMN_PARTNERS, sPartners);

                        String where;

                        // Updates by pcid, so _id stays the same as before.
                        if (insertOrUpdateFlag.equals("1")) {
                            where = "pcid=?";
                            n = dbData.update(TABLE_NAME, cv, where, new String[]{sPCID});
                            if (n == 0) {
                                // Ending without setTransactionSuccessful rolls back every earlier
                                // change made in this call.
                                dbData.endTransaction();
                                dbData.close();
                                return false;
                            }
                            modifiedMarkers++;
                        } else {
                            try {
                                n = dbData.insert(TABLE_NAME, null, cv);
                            } catch(Exception e) {
                                Log.e("addMarkersIfNotExist","Error adding marker: ");
                                n=0;
                            }
                             if (n <= 0) {
                                 dbData.endTransaction();
                                 dbData.close();
                                 return false;
                            }

                            addedMarkers++;
                        }
                   }

            } catch (JSONException e) {
                e.printStackTrace();
            }
          }

        // Reached only if every insert and update succeeded.
        dbData.setTransactionSuccessful();
        dbData.endTransaction();
        dbData.close();

        try {
            // Counts are stored as long values; a JSONException here is ignored and the method
            // still returns true.
            returnDict.put("addedMarkers", addedMarkers);
            returnDict.put("modifiedMarkers", modifiedMarkers);
        } catch (JSONException e) {

        }
        return true;
    }

    /**
     * Deletes each listed ID through deleteMarkerWithPCID. Every deletion opens its own handle
     * with no shared transaction, so earlier deletions stay if a later one fails. An ID of 0 is
     * skipped, and an item without an integer ID is skipped through the catch. Always returns
     * true.
     */
    public static Boolean deleteMarkersInList(Context context,JSONArray marker_json_arr){
        for (int i=0; i<marker_json_arr.length(); i++) {
            try {
                JSONObject jPlace = marker_json_arr.getJSONObject(i);
                int iPCID = jPlace.getInt("ID");
                if (iPCID != 0) {
                    if (!(deleteMarkerWithPCID(context,iPCID))) {
                        Log.e("Error deleting marker", ""+iPCID);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Only logs the event and leaves the database file in place.
     */
    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        Log.e("", "Corruption Detected");
    }

    /**
     * Returns every row whose type is in typesString (a spliced, pre-quoted list), sorted by title
     * with no limit. Unlike the search methods, rows turned into "BLK" in demo mode are kept.
     * Favourite tagging uses whatever favouritMarkers holds at the time.
     */
    public static ArrayList<Marker> getMarkersMatchingTypes(Context context,String typesString, Boolean bCurrentMonth) {
        MarkerDatabase db = new MarkerDatabase(context);
        ArrayList<Marker> markerArrayList = new ArrayList<Marker>();
        String selectQuery = "Select pcid,latlng,open,title,type,lite FROM " + TABLE_NAME + " WHERE "+ COLUMN_TYPE + " IN (" + typesString + ") ORDER BY "+ COLUMN_TITLE;
        SQLiteDatabase dbReading = db.getReadableDatabase();
        int currentMonth = Utilities.getMonth();
        // Set before the cursor is read, because cursorToMarkerEx consults it for each row.
        bDemoMode = Utilities.isDemoMode();
        Cursor cursor = dbReading.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Marker marker = new Marker();

                cursorToMarkerEx(cursor,marker);
                // The month filter applies only when bCurrentMonth is true.
                if(!bCurrentMonth||marker.isOpenInMonth(currentMonth))markerArrayList.add(marker);

            } while (cursor.moveToNext());
        }
        if(cursor!= null){
            cursor.close();
        }
        dbReading.close();
        return markerArrayList;
    }

    /**
     * Wraps the type-filtered markers in a {"type":"FeatureCollection","features":[...]} object.
     * Bounds are reset and favourites reloaded before the query, because each marker's JSON and
     * type depend on them.
     */
    public static JSONObject getMapMarkersMatchingTypes(Context context,String types, Boolean bCurrentMonth) {
        Marker.resetBounds();
        // Must come before getMarkersMatchingTypes, since cursorToMarkerEx reads the list while
        // mapping rows.
        favouritMarkers = PlacesAPI.getFavouriteMarkersList();

        ArrayList<Marker> markerArrayList = MarkerDatabase.getMarkersMatchingTypes(context,types, bCurrentMonth);
        if (markerArrayList != null) {
            JSONArray jsonArrayFeatures = new JSONArray();
            for (int idx =0, len = markerArrayList.size(); idx < len; idx++) {
                Marker marker = markerArrayList.get(idx);
                if (marker != null) {
                    // Each marker contributes one feature, in title order.
                    JSONObject jsonMarkerObj = marker.getJSONObject(true);
                    jsonArrayFeatures.put(jsonMarkerObj    );
                }
            }
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("type", "FeatureCollection" );
                jsonObj.put("features", jsonArrayFeatures);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObj;
        }
        return null;
    }

    /**
     * Both types and sPCIDs are spliced into IN clauses as given. Example: sPCIDs "12,40" with
     * types "'A'". There is no month filter, and bDemoMode is not refreshed, so the last stored
     * value applies.
     */
    public static ArrayList<Marker> getMarkersInList(Context context,String types,String sPCIDs) {
        MarkerDatabase db = new MarkerDatabase(context);
        ArrayList<Marker> markerArrayList = new ArrayList<Marker>();
        // Travel to db file
        String selectQuery = "Select pcid,latlng,open,title,type,lite FROM " + TABLE_NAME + " WHERE "+ COLUMN_TYPE + " IN (" + types + ") AND " +COLUMN_PCID + " IN (" + sPCIDs + ") ORDER BY " + COLUMN_TITLE;
        SQLiteDatabase dbReading = db.getReadableDatabase();
        // Cursor point to a location in your results
        Cursor cursor = dbReading.rawQuery(selectQuery, null);
        // Move to the first row in your results
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Marker marker = new Marker();
                cursorToMarkerEx(cursor,marker);
                markerArrayList.add(marker);
            }
            // Move to the next row in your results
            while (cursor.moveToNext());
        }
        if(cursor!= null){
            cursor.close();
        }
        dbReading.close();
        return markerArrayList;
    }

    /**
     * Same output shape as getMapMarkersMatchingTypes, for an explicit pcid list. Favourites are
     * refreshed before the query and bounds are reset before the features are built.
     */
    public static JSONObject getMapMarkersInList(Context context,String sPCIDs,String types) {
        favouritMarkers = PlacesAPI.getFavouriteMarkersList();
        ArrayList<Marker> markerArrayList = MarkerDatabase.getMarkersInList(context,types,sPCIDs);
        if (markerArrayList != null) {
            JSONArray jsonArrayFeatures = new JSONArray();
            Marker.resetBounds();
            for (int idx = 0, len = markerArrayList.size(); idx < len; idx++) {
                Marker marker = markerArrayList.get(idx);
                if (marker != null) {
                    JSONObject jsonMarkerObj = marker.getJSONObject(true);
                    jsonArrayFeatures.put(jsonMarkerObj);
                }
            }
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("type", "FeatureCollection");
                jsonObj.put("features", jsonArrayFeatures);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObj;
        }
        return null;
    }

    /**
     * Joins the non-empty parts in the order town, district, region, postcode, country, separated
     * by ", ". A district needs at least two characters to be included. Example: "Bath", "",
     * "Somerset", "BA1", "GB" gives "Bath, Somerset, BA1, GB".
     */
    public static String buildAddress(Marker marker){
        String sCountry = marker.getCountry();
        String sDist = marker.getDistrict();
        String sTown = marker.getTown();
        String sReg = marker.getReg();
        String sPostcode = marker.getPostcode();
        String sAddress ="";
        if(sTown!=null&&sTown.length()>0){
            sAddress=sAddress+sTown;
          }
        if(sDist!=null&&sDist.length()>1){
            if(sAddress.length()>0)sAddress=sAddress+", ";
            sAddress=sAddress+sDist;
        }
        if(sReg!=null&&sReg.length()>0){
            if(sAddress.length()>0)sAddress=sAddress+", ";
            sAddress=sAddress+sReg;
        }
        if(sPostcode!=null&&sPostcode.length()>0){
            if(sAddress.length()>0)sAddress=sAddress+", ";
            sAddress=sAddress+sPostcode;
          }
        if(sCountry!=null&&sCountry.length()>0){
            if(sAddress.length()>0)sAddress=sAddress+", ";
            sAddress=sAddress+sCountry;
        }

        return sAddress;
    }

    /**
     * Expects the comma-joined open field with exactly two month numbers; anything else gives "".
     * Example: "4,10" passes indexes 3 and 9 to Utilities.getMonthString. A non-numeric part
     * throws NumberFormatException to the caller.
     */
    public static String stringToOpeningString(Marker marker){
        String sOpenString = marker.getOpen();
        String sReturnString;
        if(sOpenString!=null&&sOpenString.length()>0){
            String[] revopen = sOpenString.split(",");
            if(revopen.length!=2)return "";
            sReturnString =  String.format("Open from %s to %s",Utilities.getMonthString(Integer.valueOf(revopen[0])-1),Utilities.getMonthString(Integer.valueOf(revopen[1])-1));
            return sReturnString;
        }
        return "";
    }

    /**
     * Parses the cost JSON and formats it with the country's currency symbol. {min:0,max:0} gives
     * "Guide price: Free". Equal values give a single price. max 0 gives a "from" price. Otherwise
     * both ends are shown, e.g. min 10, max 20 gives "Guide price from 10.00 to 20.00" plus
     * symbols. Returns null for an empty cost, bad JSON, a missing min or max, or country data
     * without currencySymbolUTF8. String.format uses the default locale, so the decimal separator
     * may be a comma.
     */
    public static String formatCost(Marker marker){
       String sCost = marker.getCost();
       if(sCost!=null&&sCost.length()>0){
            JSONObject costdic;
            try {
                costdic = new JSONObject(sCost);
                double minCost = costdic.getDouble("min");
                double maxCost = costdic.getDouble("max");
                String costString;
                String currencySymbol="";
                JSONObject dictAtIndex = PlacesAPI.getDataForCountry(marker.getCountry());
                if(dictAtIndex!=null){
                    String curSym = dictAtIndex.getString("currencySymbolUTF8");
                    if(curSym!=null)currencySymbol = curSym;
                }
                if(minCost==0. && maxCost==0.)costString="Guide price: Free";
                else if(minCost==maxCost)costString=String.format("Guide price: %s%.2f",currencySymbol,minCost);
                else if(maxCost==0.)costString=String.format("Guide price from %s%.2f",currencySymbol,minCost);
                else costString=String.format("Guide price from %s%.2f to %s%.2f",currencySymbol,minCost,currencySymbol,maxCost);
                return costString;
            } catch (JSONException e) {
                return null;
            }
       }
        return null;
    }

    /**
     * Returns the pcids, joined by commas, of every marker in the given country that passes all
     * active filters. Each filter string is split on commas with the spaces around them trimmed,
     * and an empty string switches that filter off. Every requested option must be present on the
     * marker. A maxCost of 0 turns off the price check.
     */
    public static String getMarkersAdvancedSearch(Context context,String country,String facilities,String locations,String units,String pitches,String partners,float maxCost){
        Marker.resetBounds();
        MarkerDatabase db = new MarkerDatabase(context);
        List<String> facList = null;
        List<String> locList = null;
        List<String> uniList = null;
        List<String> pitList = null;
        List<String> partList = null;
        if(facilities.length()>0)facList = Arrays.asList(facilities.split("\\s*,\\s*"));
        if(locations.length()>0)locList = Arrays.asList(locations.split("\\s*,\\s*"));
        if(units.length()>0)uniList = Arrays.asList(units.split("\\s*,\\s*"));
        if(pitches.length()>0)pitList = Arrays.asList(pitches.split("\\s*,\\s*"));
        if(partners.length()>0)partList = Arrays.asList(partners.split("\\s*,\\s*"));
        // Only the country is filtered in SQL; all other filters run in Java on the full rows.
        String selectQuery = "Select * FROM " + TABLE_NAME + " WHERE "+ COLUMN_COUNTRY_ID + "=?";

        SQLiteDatabase dbReading = db.getReadableDatabase();
        // Cursor point to a location in your results
        Cursor cursor = dbReading.rawQuery(selectQuery, new String[]{String.valueOf(country)});
        // Move to the first row in your results
        String returnString="";
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Marker marker = new Marker();
                cursorToMarker(cursor,marker);
                if(partList!=null&&partList.size()>0){
                    String markerString = marker.getPartners();
                    if(markerString != null && markerString.length()>0) {
                        List<String> tempList = Arrays.asList(markerString.split("\\s*,\\s*"));
                        // String.split drops trailing empty parts, so a stored value of "," gives
                        // an empty list and the marker is skipped.
                        if(tempList.size()==0)continue;
                        if(!optionInSet(partList,tempList))continue;
                    }
                    else continue;
                }
                if(facList!=null&&facList.size()>0){
                    String markerString = marker.getFacilities();
                    if(markerString!=null&&markerString.length()>0){
                        List<String> tempList = Arrays.asList(markerString.split("\\s*,\\s*"));
                        if(tempList.size()==0)continue;
                        if(!optionInSet(facList,tempList))continue;
                    }
                    else continue;
                    }
                if(locList!=null&&locList.size()>0){
                    String markerString = marker.getLocation();
                    if(markerString!=null&&markerString.length()>0){
                        List<String>tempList = Arrays.asList(markerString.split("\\s*,\\s*"));
                        if(tempList.size()==0)continue;
                        if(!optionInSet(locList,tempList))continue;
                    }
                        else continue;
                }
                if(pitList!=null&&pitList.size()>0){
                    String markerString = marker.getPitches();
                    if(markerString!=null&&markerString.length()>0){
                        List<String>tempList = Arrays.asList(markerString.split("\\s*,\\s*"));
                        if(tempList.size()==0)continue;
                        if(!optionInSet(pitList,tempList))continue;
                    }
                        else continue;
                }
                if(uniList!=null&&uniList.size()>0){
                    String markerString = marker.getUnits();
                    if(markerString!=null&&markerString.length()>0){
                        JSONObject markerDictionary = null;
                        try {
                            markerDictionary = new JSONObject(markerString) ;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Units text that fails to parse leaves the dictionary null, so the marker
                        // is skipped.
                        if(markerDictionary==null)continue;
                        if(!optionInDictionary(uniList,markerDictionary))continue;
                     }
                        else continue;
                }
                if(maxCost!=0.0f){
                    String markerCostString = marker.getCost();
                    // The cost text must parse as JSON with a "max" key, or the marker is skipped.
                    // Example: with maxCost 25, a stored max of 30 is skipped, while a max of 0 (a
                    // from-only price) passes.
                    if(markerCostString==null)continue;
                    JSONObject costdic;
                    String maxCostString=null;
                    try {
                        costdic = new JSONObject(markerCostString) ;
                        maxCostString=costdic.getString("max");
                      } catch (JSONException e) {
                        e.printStackTrace();
                     }
                    if(maxCostString==null)continue;
                    double maxVal = Float.parseFloat(maxCostString);
                    if(maxVal>maxCost)continue;
                    }
                // Builds the comma-joined pcid list with no leading comma.
                if(returnString.length()>0)returnString = returnString+","+marker.getPCID();
                else returnString=returnString+marker.getPCID();
            } while (cursor.moveToNext());
        }
        if(cursor!= null){
            cursor.close();
        }
        dbReading.close();
        return returnString;
    }

    /**
     * All-of check: each requested option must appear in the marker's list, compared exactly and
     * case-sensitively; an empty option list passes.
     */
    private static Boolean optionInSet(List<String> optionsList,List<String> markerList){
        for (int i = 0; i < optionsList.size(); i++) {
            if(!markerList.contains(optionsList.get(i)))return false;
         }
        return true;
    }
    /**
     * Each requested key must exist with an integer value of 1. A value that getInt cannot read
     * throws, the exception is caught, and that key still counts as satisfied, because only a
     * readable value other than 1 returns false.
     */
    private static Boolean optionInDictionary(List<String> optionsList,JSONObject jsonObject){
        for (int i = 0; i < optionsList.size(); i++) {
            String s = optionsList.get(i);
            if(!jsonObject.has(s))return false;
             try {
                if(jsonObject.getInt(s)!=1)return false;
            } catch (JSONException e) { }
        }
        return true;
    }

    /**
     * Returns up to maxSize pcids, highest number first, joined by commas. The CAST makes "100"
     * sort above "99", which plain text ordering would reverse. maxSize is spliced into the LIMIT,
     * and SQLite treats a negative LIMIT as no limit.
     */
    public static String getLatestMarkers(Context context,int maxSize){
        MarkerDatabase db = new MarkerDatabase(context);
        String selectQuery = "Select pcid FROM "+TABLE_NAME +" ORDER BY CAST(" + COLUMN_PCID + " AS INTEGER) DESC LIMIT "+maxSize;
        SQLiteDatabase dbReading = db.getReadableDatabase();
        // Cursor point to a location in your results
        Cursor cursor = dbReading.rawQuery(selectQuery, null);
        // Move to the first row in your results
        String returnString="";
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String pcid = cursor.getString(0);
                if(returnString.length()>0)returnString = returnString+","+pcid;
                else returnString=returnString+pcid;
            } while (cursor.moveToNext());
        }
        if(cursor!= null){
            cursor.close();
        }
        dbReading.close();
        return returnString;
    }
}
