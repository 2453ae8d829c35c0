/*
 * Keeps user records in a local SQLite "users" table and offers static helpers to add, look up,
 * count, list and delete them, including bulk loading from JSON arrays. Every helper builds a
 * fresh UserDatabase, whose constructor opens a writable connection and runs the CREATE TABLE IF
 * NOT EXISTS statement, so the table exists before the helper's own query. Each helper opens its
 * own connection and closes it before returning. JSON rows are read through safeGetString, which
 * turns missing or null keys into empty strings. addUsersIfNotExist first calls checkExist to get
 * a parallel list of "1"/"0" flags, then updates flagged rows and inserts the rest inside one
 * transaction, reporting counts through the caller's JSON object.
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDatabase extends SQLiteOpenHelper
{
    /**
     * _id is the INTEGER PRIMARY KEY. The insert paths fill it with the same value as user_id, so
     * inserting a user id that is already stored is rejected by the key instead of adding a second
     * row.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PROFILE_ID = "profile_id";
    public static final String COLUMN_UNIT_TYPE_ID = "unit_type_id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_AVATAR = "avatar";
    public static final String COLUMN_UNIT_PIC = "unit_pic";

    /**
     * The name and version come from Utilities; onUpgrade runs when that version is higher than
     * the one recorded in the database file.
     */
    private static final String DATABASE_NAME = Utilities.DATABASE_NAME;
    private static final int DATABASE_VERSION = Utilities.DATABASE_VERSION;
    private static final String TABLE_NAME = "users";

    public UserDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // SQLiteOpenHelper only calls onCreate for a brand new file, so it is called here as well.
        // This recreates the users table when the file exists without it, for example after
        // dropTable.
        SQLiteDatabase db = this.getWritableDatabase();
        onCreate(db);
        db.close();
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        {
            // The column order here fixes the cursor indices 0 to 6 that cursorToUser reads from
            // SELECT * results.
            String CREATE_USERS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_PROFILE_ID + " TEXT," +
                    COLUMN_UNIT_TYPE_ID + " TEXT," + COLUMN_USER_ID + " TEXT," +
                    COLUMN_USERNAME + " TEXT," + COLUMN_AVATAR + " TEXT," + COLUMN_UNIT_PIC + " TEXT" + ")";

            db.execSQL(CREATE_USERS_TABLE);
        }
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        // Create tables again
        onCreate(db);

    }

    public static void dropTable(Context context)
    {
        // Constructing the helper first recreates the table, then it is dropped below. The table
        // stays absent until the next UserDatabase is constructed.
        UserDatabase db = new UserDatabase(context);
        SQLiteDatabase database = db.getWritableDatabase();

        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        database.close();
    }

    // Add a single user
    public static long addUser(Context context, User user)
    {
        // The result is the new row id from insert, -1 when SQLite rejects the row (such as a
        // duplicate _id), or 0 when an exception escapes insert.
        long res = 0;
        UserDatabase databaseManager = new UserDatabase(context);

        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, user.getUserID());
        values.put(COLUMN_PROFILE_ID, user.getProfileID());
        values.put(COLUMN_UNIT_TYPE_ID, user.getUnitTypeID());
        values.put(COLUMN_USER_ID, user.getUserID());
        values.put(COLUMN_USERNAME, user.getUsername());
        values.put(COLUMN_AVATAR, user.getAvatarImage());
        values.put(COLUMN_UNIT_PIC, user.getUnitImage());

        SQLiteDatabase db = databaseManager.getWritableDatabase();
        try
        {
            res = db.insert(TABLE_NAME, null, values);
        }
        catch (Exception e)
        {
            res = 0;
            Log.e("addUser", "Error adding user: ");
        }

        db.close(); // Closing database connection

        return res;
    }

    public static long getCount(Context context) {
        UserDatabase db = new UserDatabase(context);
        SQLiteDatabase database = db.getReadableDatabase();

        // queryNumEntries runs a COUNT(*) over the whole table, so an empty table gives 0.
        long count = DatabaseUtils.queryNumEntries(database,TABLE_NAME);
        database.close();

        return count;
    }

    /**
     * Values are read by position, not by name, so the cursor must come from a SELECT * on this
     * table and already sit on a row. The caller keeps ownership of the cursor and closes it.
     */
    public static void cursorToUser(Cursor cursor, User user)
    {
        user.setID(Integer.parseInt(cursor.getString(0)));
        user.setProfileID(cursor.getString(1));
        user.setUnitTypeID(cursor.getString(2));
        user.setUserID(cursor.getString(3));
        user.setUsername(cursor.getString(4));
        user.setAvatarImage(cursor.getString(5));
        user.setUnitImage(cursor.getString(6));
    }

    // Get a single user by user id, or null if none
    public static User getUserWithUserID(String userID)
    {
        // LIMIT 1 stops at the first match. The bound "?" parameter carries the id, so its text is
        // never spliced into the SQL.
        String selectQuery = "Select * FROM " + TABLE_NAME + " WHERE " + COLUMN_USER_ID + " = ?" + " LIMIT 1";

        // The application context from MainApplication is used because this method takes no
        // Context argument.
        UserDatabase dbHandler = new UserDatabase(MainApplication.getAppContext());

        SQLiteDatabase db = dbHandler.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(userID)});

        User user = new User();

        if (cursor.moveToFirst())
        {
            cursor.moveToFirst();
            cursorToUser(cursor, user);
        }
        else
        {
            // No matching row gives null rather than an empty User, so callers must check for
            // null.
            user = null;
        }

        if (cursor != null)
        {
            cursor.close();
        }
        db.close();

        return user;
    }

    /**
     * Getting all users
     */
    public static ArrayList<User> getAllUsers(Context context)
    {
        UserDatabase db = new UserDatabase(context);

        ArrayList<User> arrayList = new ArrayList<>();

        String selectQuery = "Select * FROM " + TABLE_NAME ;
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst())
        {
            // A do-while is used because moveToFirst has already placed the cursor on the first
            // row. An empty table skips the loop and returns an empty list.
            do
            {
                User user = new User();
                cursorToUser(cursor,user);
                arrayList.add(user);
            }
            while (cursor.moveToNext());
        }

        if (cursor != null)
        {
            cursor.close();
        }

        database.close();

        return arrayList;
    }

    // Delete all users in the user table
    public static boolean deleteAllUsers(Context context)
    {
        UserDatabase db = new UserDatabase(context);

        SQLiteDatabase database = db.getWritableDatabase();

        // A null where clause deletes every row and returns how many were removed. An already
        // empty table therefore gives false.
        int result = database.delete(TABLE_NAME, null, null);
        database.close();

        return result > 0;
    }

    // Deleting single user
    public static boolean deleteUserWithUserID(Context context, String userID)
    {
        UserDatabase db = new UserDatabase(context);

        SQLiteDatabase database = db.getWritableDatabase();

        // This returns true only if at least one row with that user_id was removed. An unknown id
        // gives false.
        int result = database.delete(TABLE_NAME, COLUMN_USER_ID + " = ?", new String[] {userID});
        database.close();

        return result > 0;
    }

    /**
     * Joins the array's elements, converted with toString, using commas. For example, [1,"a",2]
     * becomes "1,a,2". A missing key, JSON null, or a non-array value (getJSONArray throws) all
     * give "".
     */
    static String safeGetArrayAsString(JSONObject jsonObject, String key)
    {
        String tmpString = "";

        if (jsonObject.has(key) && !jsonObject.isNull(key))
        {
            try
            {
                JSONArray tmpArray = jsonObject.getJSONArray(key);

                int counter = 0;
                for (int i = 0; i < tmpArray.length(); i++)
                {
                    String tmpItem = tmpArray.get(i).toString();
                    // counter equals i here, so a comma goes before every element except the first
                    // and none trails at the end.
                    if (counter > 0) tmpString = tmpString + "," + tmpItem;
                    else
                        tmpString = tmpItem;
                    counter = counter + 1;
                }
            }
            catch (JSONException e1)
            {
                tmpString = "";
                e1.printStackTrace();
            }
        }

        return tmpString;
    }

    /**
     * Returns the value for key, or "" when the key is absent, JSON null, or getString throws.
     * Callers therefore always get a non-null string they can put into ContentValues.
     */
    static String safeGetString(JSONObject jsonObject, String key)
    {
        String tmpString = "";

        if (jsonObject.has(key) && !jsonObject.isNull(key))
        {
            try
            {
                tmpString = jsonObject.getString(key);
            }
            catch (JSONException e1)
            {
                tmpString = "";
                e1.printStackTrace();
            }
        }

        return tmpString;
    }

    public static Boolean addUsers(Context context, JSONArray usersJSON)
    {
        boolean result = true;
        long _result = 0;

        UserDatabase db = new UserDatabase(context);
        SQLiteDatabase database = db.getWritableDatabase();

        // All inserts share one transaction, so the batch is written in a single commit instead of
        // one commit per row.
        database.beginTransaction();
        for (int count = 0; count < usersJSON.length(); count++)
        {
            try
            {
                JSONObject tmpJSONObj = (JSONObject) usersJSON.get(count);

                if (tmpJSONObj != null)
                {
                    String profileID = safeGetString(tmpJSONObj, "profileID");
                    String userID = safeGetString(tmpJSONObj, "userID");
                    String unitType = safeGetString(tmpJSONObj, "unitType");
                    String username = safeGetString(tmpJSONObj, "username");
                    String unitPic = safeGetString(tmpJSONObj, "unitPic");
                    String avatar = safeGetString(tmpJSONObj, "avatar");

                    ContentValues values = new ContentValues();

                    values.put(COLUMN_ID, userID);
                    values.put(COLUMN_PROFILE_ID, profileID);
                    values.put(COLUMN_USER_ID, userID);
                    values.put(COLUMN_UNIT_TYPE_ID, unitType);
                    values.put(COLUMN_USERNAME, username);
                    values.put(COLUMN_AVATAR, avatar);
                    values.put(COLUMN_UNIT_PIC, unitPic);

                    // This is reset for each element so that an exception from insert leaves 0,
                    // which the check below treats as a failure.
                    _result = 0;

                    try
                    {
                        _result = database.insert(TABLE_NAME, null, values);
                    }
                    catch (Exception e)
                    {
                        Log.e("addUsers", "Error adding user: ");
                    }

                    // insert returns -1 when SQLite rejects the row. A user id that is already
                    // stored therefore marks the whole call false while the loop continues.
                    if (_result <= 0)
                    {
                        result = false;
                        Log.e("addUsers", "Error adding user: " + userID);
                    }
                }
            }
            catch (JSONException e1)
            {
                result = false;
                e1.printStackTrace();
                Log.e("addUsers", "Error adding user");
            }
        }
        // The transaction is marked successful even if some rows failed. Rows that were inserted
        // are kept, and only the boolean reports the failures.
        database.setTransactionSuccessful();
        database.endTransaction();

        database.close(); // Closing database connection

        return result;
    }

    /**
     * Returns one "1" or "0" flag per JSON object, in array order, using a LIMIT 1 lookup on
     * user_id over one shared readable connection. An object without userID is looked up as "". An
     * element that is null or throws JSONException adds no flag, which shortens the list.
     */
    public static ArrayList<String> checkExist(JSONArray usersJSON)
    {

        String selectQuery;
        ArrayList<String> existsList = new ArrayList<>();

        UserDatabase dbHandler = new UserDatabase(MainApplication.getAppContext());

        SQLiteDatabase db = dbHandler.getReadableDatabase();

        for (int count = 0; count < usersJSON.length(); count++)
        {
            try
            {
                JSONObject tmpJSONObj = (JSONObject) usersJSON.get(count);

                if (tmpJSONObj != null)
                {
                    String userID = safeGetString(tmpJSONObj, "userID");

                    Boolean exists = false;

                    selectQuery = "Select " + COLUMN_USER_ID + " FROM " + TABLE_NAME +
                            " WHERE " + COLUMN_USER_ID + " = ?" + " LIMIT 1";

                    // Each element gets its own cursor, closed before moving on, so at most one
                    // cursor is open on the shared connection at a time.
                    Cursor cursor2 = db.rawQuery(selectQuery, new String[] {userID});

                    if (cursor2.moveToFirst())
                    {
                        exists = true;
                    }

                    if (cursor2 != null)
                    {
                        cursor2.close();
                    }
                    existsList.add((exists ? "1" : "0"));
                }
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
        }

        db.close();

        return existsList;
    }

    public static Boolean addUsersIfNotExist(Context context, JSONArray usersJSON, JSONObject resultJSONObj, KProgressHUD hud)
    {
        boolean result = true;

        long _result = 0;

        // The flags are computed on a separate connection before the transaction begins. They
        // describe the table as it was at this point.
        ArrayList<String> existsList = checkExist(usersJSON);

        UserDatabase dbHandler = new UserDatabase(context);

        SQLiteDatabase db = dbHandler.getWritableDatabase();

        db.beginTransaction();
        long addedUserCount = 0;
        long modifiedUserCount = 0;

        for (int count = 0; count < usersJSON.length(); count++)
        {
            // The flag at index count is assumed to belong to element count. That holds only while
            // checkExist produced a flag for every element.
            String exists = existsList.get(count);
            try
            {
                JSONObject tmpJSONObj = (JSONObject) usersJSON.get(count);

                if (tmpJSONObj != null)
                {
                    String profileID = safeGetString(tmpJSONObj, "profileID");
                    String userID = safeGetString(tmpJSONObj, "userID");
                    String unitType = safeGetString(tmpJSONObj, "unitType");
                    String username = safeGetString(tmpJSONObj, "username");
                    String unitPic = safeGetString(tmpJSONObj, "unitPic");
                    String avatar = safeGetString(tmpJSONObj, "avatar");

                    ContentValues values = new ContentValues();

                    values.put(COLUMN_ID, userID);
                    values.put(COLUMN_PROFILE_ID, profileID);
                    values.put(COLUMN_USER_ID, userID);
                    values.put(COLUMN_UNIT_TYPE_ID, unitType);
                    values.put(COLUMN_USERNAME, username);
                    values.put(COLUMN_AVATAR, avatar);
                    values.put(COLUMN_UNIT_PIC, unitPic);

                    if (exists.equals("1"))
                    {
                        // updating row
                        _result = db.update(TABLE_NAME, values, COLUMN_USER_ID + " = ?", new String[] {userID});

                        if (_result == 0)
                        {
                            // Ending the transaction without setTransactionSuccessful rolls back
                            // every update and insert made earlier in this call. The method
                            // returns false, and resultJSONObj is left without counts.
                            db.endTransaction();
                            db.close();
                            return false;
                        }
                        else
                        {
                            modifiedUserCount = modifiedUserCount + 1;
                        }
                    }
                    else
                    {
                        _result = 0;

                        try
                        {
                            _result = db.insert(TABLE_NAME, null, values);
                        }
                        catch (Exception e)
                        {
                            Log.e("addUsersIfNotExist", "Error adding user: ");
                        }
                        if (_result > 0)
                        {
                            addedUserCount = addedUserCount + 1;
                        }
                        else
                        {
                            // A failed insert aborts the same way as a failed update: the whole
                            // batch is rolled back and false is returned.
                            db.endTransaction();
                            db.close();
                            return false;
                        }
                    }


                }
            }
            catch (JSONException e1)
            {
                // A JSONException on one element skips only that element and does not abort the
                // transaction.
                e1.printStackTrace();
                Log.e("addUsersIfNotExist", "Error adding user");
            }
        }
        // The commit is reached only when every update and insert succeeded, so the return value
        // is true on this path.
        db.setTransactionSuccessful();
        db.endTransaction();

        db.close(); // Closing database connection

        try
        {
            // The counts go back through the caller's object. For example, three objects flagged
            // "1", "1", "0" that all succeed give modifiedUsers 2 and addedUsers 1.
            resultJSONObj.put("addedUsers", addedUserCount);
            resultJSONObj.put("modifiedUsers", modifiedUserCount);
        }
        catch (JSONException e1) { }

        return result;
    }

    /**
     * Performs the same LIMIT 1 lookup as checkExist, for a single id, using the application
     * context.
     */
    public static Boolean doesUserIDExist(String userID)
    {
        String selectQuery = "Select " + COLUMN_USER_ID + " FROM " + TABLE_NAME +
                " WHERE " + COLUMN_USER_ID + " = ?" + " LIMIT 1";

        UserDatabase db = new UserDatabase(MainApplication.getAppContext());

        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor2 = database.rawQuery(selectQuery, new String[] {String.valueOf(userID)});

        Boolean exists = false;

        if (cursor2.moveToFirst())
        {
            exists = true;
        }

        if (cursor2 != null)
        {
            cursor2.close();
        }
        database.close();

        return exists;
    }

    public static Boolean deleteUsersInList(Context context, JSONArray usersJSON)
    {
        // Each id is deleted through deleteUserWithUserID, which opens and closes its own
        // connection per element, with no shared transaction.
        for (int count = 0; count < usersJSON.length(); count++)
        {
            try
            {
                JSONObject tmpJSONObj = (JSONObject) usersJSON.get(count);
                // A missing userID key makes getString throw. The broad catch below logs the
                // exception and moves on to the next element.
                String userID = tmpJSONObj.getString("userID");

                if (userID != null)
                {
                    if (!deleteUserWithUserID(context, userID))
                    {
                        Log.e("Error deleting user", "" + userID);
                    }
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // True is returned whether or not any delete failed. Failures appear only in the log.
        return true;
    }

}
