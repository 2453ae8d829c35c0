/*
 * Stores reviews in a local SQLite table and converts them to and from Review objects and JSON
 * arrays. Every static method builds a fresh helper, opens its own connection, does one query or a
 * batch, and closes the connection before returning. Server data passes through addReviews or
 * addReviewsIfNotExist, which read each JSON item with the safeGet helpers and write all rows in
 * one transaction. Reads use cursorToReview, which relies on the column order set in onCreate. The
 * _id column holds the numeric form of the review ID.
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

/**
 * The database name and version come from Utilities, so other helpers may open the same file.
 */
public class ReviewDatabase extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = Utilities.DATABASE_VERSION;

	// Database Name
	private static final String DATABASE_NAME = Utilities.DATABASE_NAME;

	// Reviews table name
	private static final String TABLE_NAME = "reviews";

	// Reviews table column names
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_REVIEW_ID = "review_id";
	public static final String COLUMN_UNIT_TYPE_ID = "unit_type_id";
	public static final String COLUMN_MARKER_ID = "marker_id";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_FACILITIES = "fac";
	public static final String COLUMN_LOCATION = "loc";
	public static final String COLUMN_PRICE = "price";
	/**
	 * The brackets quote the name because VIEW is an SQL keyword, and this string serves both as
	 * the ContentValues key and in the CREATE statement.
	 */
	public static final String COLUMN_VIEW = "[view]";
	public static final String COLUMN_REVIEW = "review";
	public static final String COLUMN_MONTH = "month";
	public static final String COLUMN_YEAR = "year";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PRODILE_ID = "profile_id";
	public static final String COLUMN_LENGTH = "length";

	/**
	 * SQLiteOpenHelper calls onCreate only when the database file is new, so calling it here
	 * creates the reviews table and its indexes even when the file already exists. The IF NOT
	 * EXISTS clauses make repeat calls harmless, and every static method triggers this through its
	 * constructor call.
	 */
	public ReviewDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		SQLiteDatabase db = this.getWritableDatabase();
		onCreate(db);
		db.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// The order of these columns fixes the indexes 0 to 14 that cursorToReview reads after
		// SELECT *, so a new column must go at the end or the reads must shift with it.
		String CREATE_REVIEWS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ "(" + COLUMN_ID + " INTEGER PRIMARY KEY,"
				+ COLUMN_REVIEW_ID + " TEXT," + COLUMN_UNIT_TYPE_ID + " TEXT,"
				+ COLUMN_MARKER_ID + " TEXT," + COLUMN_USER_ID + " TEXT,"
				+ COLUMN_FACILITIES + " TEXT," + COLUMN_LOCATION + " TEXT,"
				+ COLUMN_PRICE + " TEXT,"
				+ COLUMN_VIEW + " TEXT," + COLUMN_REVIEW + " TEXT,"
				+ COLUMN_MONTH + " TEXT,"
				+ COLUMN_YEAR + " TEXT," + COLUMN_NAME + " TEXT,"
				+ COLUMN_PRODILE_ID +" TEXT, "+COLUMN_LENGTH+" TEXT)";
		db.execSQL(CREATE_REVIEWS_TABLE);

		// Speeds up the marker lookups done by getReviewsForPlaceID and deleteReviewWithMarkerID.
		db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)", "review_marker_index", TABLE_NAME, COLUMN_MARKER_ID)) ;

		// Speeds up the review ID lookups done by the exists checks, updates and deletes.
		db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)", "review_review_index", TABLE_NAME, COLUMN_REVIEW_ID)) ;

	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

		// Create tables again
		onCreate(db);

	}

	/**
	 * Only the table is dropped; the next call that builds a ReviewDatabase recreates it, empty,
	 * through the constructor.
	 */
	public static void dropTable(Context context){
		ReviewDatabase db = new ReviewDatabase(context);
		SQLiteDatabase dba = db.getWritableDatabase();
		dba.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		dba.close();
	}

	/**
	 * Returns the new row ID, -1 when SQLite rejects the row (for example a duplicate _id), or 0
	 * when insert throws.
	 */
	public static long addReview(Context context, Review review) {
		ReviewDatabase db = new ReviewDatabase(context);
		ContentValues values = new ContentValues();

		// The review ID must be numeric, because parseInt throws NumberFormatException here before
		// any connection is opened.
		values.put(COLUMN_ID, Integer.parseInt(review.getReviewID()));
		values.put(COLUMN_REVIEW_ID, review.getReviewID());
		values.put(COLUMN_UNIT_TYPE_ID, review.getUnitTypeID());
		values.put(COLUMN_MARKER_ID, review.getMarkerID());
		values.put(COLUMN_USER_ID, review.getUserID());
		values.put(COLUMN_FACILITIES, review.getFacilities());
		values.put(COLUMN_LOCATION, review.getLocation());
		values.put(COLUMN_PRICE, review.getPrice());
		values.put(COLUMN_VIEW, review.getView());
		values.put(COLUMN_REVIEW, review.getReview());
		values.put(COLUMN_MONTH, review.getMonth());
		values.put(COLUMN_YEAR, review.getYear());
		values.put(COLUMN_NAME, review.getName());
		values.put(COLUMN_PRODILE_ID, review.getProfileID());
		values.put(COLUMN_LENGTH, review.getLength());

		// Inserting Row
		SQLiteDatabase dba = db.getWritableDatabase();
		long id = 0;
		try{
			id = dba.insert(TABLE_NAME, null, values);
		}
		catch (Exception e){
			Log.e("addReview","Error adding review: ");
		}

		dba.close(); // Closing database connection
		return id;
	}

	/**
	 * Returns the number of rows changed, not a row ID, so 0 means no stored row had this review
	 * ID.
	 */
	public static long updateReview(Context context, Review review) {
		ReviewDatabase db = new ReviewDatabase(context);
		ContentValues values = new ContentValues();

		values.put(COLUMN_ID, Integer.parseInt(review.getReviewID()));
		values.put(COLUMN_REVIEW_ID, review.getReviewID());
		values.put(COLUMN_UNIT_TYPE_ID, review.getUnitTypeID());
		values.put(COLUMN_MARKER_ID, review.getMarkerID());
		values.put(COLUMN_USER_ID, review.getUserID());
		values.put(COLUMN_FACILITIES, review.getFacilities());
		values.put(COLUMN_LOCATION, review.getLocation());
		values.put(COLUMN_PRICE, review.getPrice());
		values.put(COLUMN_VIEW, review.getView());
		values.put(COLUMN_REVIEW, review.getReview());
		values.put(COLUMN_MONTH, review.getMonth());
		values.put(COLUMN_YEAR, review.getYear());
		values.put(COLUMN_NAME, review.getName());
		values.put(COLUMN_PRODILE_ID, review.getProfileID());
		values.put(COLUMN_LENGTH, review.getLength());

		// Updating row
		SQLiteDatabase dba = db.getWritableDatabase();
		// The review ID goes into the WHERE clause unquoted, so it is compared as a number against
		// the TEXT column.
		long id = dba.update(TABLE_NAME, values, COLUMN_REVIEW_ID+"="+review.getReviewID(), null);
		dba.close();
		return id;
	}



	public static long getCount(Context context) {
		ReviewDatabase db = new ReviewDatabase(context);
		SQLiteDatabase dba = db.getReadableDatabase();
		long count = DatabaseUtils.queryNumEntries(dba, TABLE_NAME);
		dba.close();
		return count;
	}

	/**
	 * Column positions follow the CREATE TABLE order. If a read throws, the stack trace is printed
	 * and the review keeps whatever fields were already set.
	 */
	public static void cursorToReview(Cursor cursor, Review review) {

		try{

			// _id is INTEGER, so getString returns its decimal text, which is parsed back to an
			// int.
			review.setID(Integer.parseInt(cursor.getString(0)));
			review.setReviewID(cursor.getString(1));
			review.setUnitTypeID(cursor.getString(2));
			review.setMarkerID(cursor.getString(3));
			review.setUserID(cursor.getString(4));
			review.setFacilities(cursor.getString(5));
			review.setLocation(cursor.getString(6));
			review.setPrice(cursor.getString(7));
			review.setView(cursor.getString(8));
			review.setReview(cursor.getString(9));
			review.setMonth(cursor.getString(10));
			review.setYear(cursor.getString(11));
			review.setName(cursor.getString(12));
			review.setProfileID(cursor.getString(13));
			review.setLength(cursor.getString(14));
		}
		catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Returns an empty list when no review has this user ID.
	 */
	public static ArrayList<Review> getReviewWithUserID(Context context, String userID){
		ReviewDatabase db = new ReviewDatabase(context);

		ArrayList<Review> reviewList = new ArrayList<Review>();
		String selectQuery = "Select * FROM " + TABLE_NAME + " WHERE " + COLUMN_USER_ID + " = ?";
		SQLiteDatabase dba = db.getReadableDatabase();
		Cursor cursor = dba.rawQuery(selectQuery, new String[] { String.valueOf(userID) });
		// looping through all rows and adding to list
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Review review = new Review();
				cursorToReview(cursor, review);
				// Adding review to list
				reviewList.add(review);
			} while (cursor.moveToNext());
		}

		if (cursor != null) {
			cursor.close();
		}
		dba.close();
		return reviewList;

	}

	/**
	 * Opens the database with the application context. Returns null when no row matches.
	 */
	public static Review getReviewWithReviewID(int ID){
		// The ID is put into the SQL in double quotes, and the LIMIT returns at most one row even
		// if several share the review ID.
		String selectQuery = "Select * FROM " + TABLE_NAME + " WHERE " + COLUMN_REVIEW_ID + " =  \"" + ID + "\"" + " LIMIT 1";
		SQLiteDatabase dba = new ReviewDatabase(MainApplication.getAppContext()).getReadableDatabase();
		Cursor cursor = dba.rawQuery(selectQuery, null);
		Review review = null;
		if (cursor.moveToFirst()) {
			cursor.moveToFirst();
			review = new Review();
			cursorToReview(cursor, review);
		}

		if (cursor != null) {
			cursor.close();
		}
		dba.close();
		return review;
	}

	/**
	 * Returns up to 128 reviews for one marker, newest first.
	 */
	public static ArrayList<Review> getReviewsForPlaceID(Context context, String placeID){
		ReviewDatabase db = new ReviewDatabase(context);

		ArrayList<Review> reviewList = new ArrayList<Review>();
		// The CAST makes the sort numeric: among months "3" and "11", DESC puts 11 first, while a
		// text sort would put "3" first. Ties on year and month are broken by the higher review
		// ID.
		String selectQuery = "Select * FROM " + TABLE_NAME + " WHERE " + COLUMN_MARKER_ID + " = ?" + " ORDER BY CAST(" + COLUMN_YEAR + " AS INTEGER)"
                + " DESC, CAST(" + COLUMN_MONTH + " AS INTEGER) DESC, CAST(" + COLUMN_REVIEW_ID + " AS INTEGER) DESC LIMIT 128";
		SQLiteDatabase dba = db.getReadableDatabase();
		Cursor cursor = dba.rawQuery(selectQuery, new String[] { String.valueOf(placeID) });
		// looping through all rows and adding to list
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Review review = new Review();
				cursorToReview(cursor, review);
				// Adding review to list
				reviewList.add(review);
			} while (cursor.moveToNext());
		}

		if (cursor != null) {
			cursor.close();
		}
		dba.close();
		return reviewList;

	}

	public static ArrayList<Review> getAllReviews(Context context) {
		ReviewDatabase db = new ReviewDatabase(context);

		ArrayList<Review> reviewList = new ArrayList<Review>();
		String selectQuery = "Select * FROM " + TABLE_NAME;
		SQLiteDatabase dba = db.getReadableDatabase();
		Cursor cursor = dba.rawQuery(selectQuery, null);
		// looping through all rows and adding to list
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Review review = new Review();
				cursorToReview(cursor, review);
				// Adding review to list
				reviewList.add(review);
			} while (cursor.moveToNext());
		}

		if (cursor != null) {
			cursor.close();
		}
		dba.close();

		return reviewList;

	}

	/**
	 * Returns false when the table was already empty, since delete then reports 0 rows.
	 */
	public static boolean deleteAllReviews(Context context){
		ReviewDatabase db = new ReviewDatabase(context);
		SQLiteDatabase dba = db.getWritableDatabase();
		int didDelete = dba.delete(TABLE_NAME, null, null);
		dba.close();
		return didDelete > 0;
	}

	/**
	 * True when at least one row had this review ID.
	 */
	public static boolean deleteReviewWithReviewID(Context context, String dID){
		ReviewDatabase db = new ReviewDatabase(context);
		SQLiteDatabase dba = db.getWritableDatabase();
		int didDelete = dba.delete(TABLE_NAME, COLUMN_REVIEW_ID + " = ?",
				new String[] { dID });
		dba.close();
		return didDelete > 0;
	}

	/**
	 * Removes every review stored for the marker and returns true if any was removed.
	 */
	public static boolean deleteReviewWithMarkerID(Context context, String markerID){
		ReviewDatabase db = new ReviewDatabase(context);
		SQLiteDatabase dba = db.getWritableDatabase();
		int didDelete = dba.delete(TABLE_NAME, COLUMN_MARKER_ID + " = ?",
				new String[] { markerID });
		dba.close();
		return didDelete > 0;
	}

	/**
	 * Joins the array elements with commas, so ["a","b",3] gives "a,b,3". A missing key, a JSON
	 * null, or a value that is not an array all give "".
	 */
	static String safeGetArrayAsString(JSONObject jsonObject, String colName){
		String text = "";
		if (jsonObject.has(colName) && !jsonObject.isNull(colName)){
			try {
				JSONArray jArray = jsonObject.getJSONArray(colName);
				int cnt = 0;
				for (int i = 0; i < jArray.length(); i++){
					// The first element is assigned, and each later one is appended after a comma,
					// so no leading comma appears.
					String s = jArray.get(i).toString();
					if (cnt > 0){
						text += ("," + s);
					}
					else{
						text = s;
					}
					cnt++;
				}
			}catch (JSONException e) {
				e.printStackTrace();
				text = "";
			}
		}
		return text;
	}

	/**
	 * A missing key, a JSON null, or a read failure gives "", so the columns filled from it hold
	 * "" rather than NULL.
	 */
	static String safeGetString(JSONObject jsonObject, String colName){
		String text = "";
		if (jsonObject.has(colName) && !jsonObject.isNull(colName)){
			try {
				text = jsonObject.getString(colName);
			}catch (JSONException e) {
				e.printStackTrace();
				text = "";
			}
		}
		return text;
	}

	/**
	 * Inserts each JSON review in one transaction. An item without reviewID or userID, or with a
	 * non-numeric reviewID, is logged and skipped. The transaction is still committed, and the
	 * result is true in every case.
	 */
	public static Boolean addReviews(Context context, JSONArray reviews){
		String reviewID, userID, facilities, view, review, month, year, location, unitTypeID;
		String markerID, reviewer, price, profileID, length;
		ReviewDatabase db = new ReviewDatabase(context);
		ContentValues values;
		long id;
		SQLiteDatabase dba = db.getWritableDatabase();
		dba.beginTransaction();

		for (int i = 0; i < reviews.length(); i++){
			try{
				JSONObject jobject = (JSONObject)reviews.get(i);
				if (jobject == null){
					continue;
				}

				values = new ContentValues();

				// reviewID and userID use getString directly, so a missing key throws and skips
				// this item, while the fields below fall back to "".
				reviewID = jobject.getString("reviewID");
				userID = jobject.getString("userID");
				unitTypeID = safeGetString(jobject, "unitTypeID");
				markerID = safeGetString(jobject, "markerID");
				facilities = safeGetString(jobject, "facilities");
				location = safeGetString(jobject, "location");
				price = safeGetString(jobject, "price");
				view = safeGetString(jobject, "view");
				review = safeGetString(jobject, "review");
				month = safeGetString(jobject, "month");
				year = safeGetString(jobject, "year");
				reviewer = safeGetString(jobject, "reviewer");
				profileID = safeGetString(jobject, "profileID");
				length = safeGetString(jobject, "length");

				// Ties the row ID to the review ID, so an ID already in the table makes insert
				// fail, and the error is logged below.
				values.put(COLUMN_ID, Integer.parseInt(reviewID));
				values.put(COLUMN_REVIEW_ID, reviewID);
				values.put(COLUMN_USER_ID, userID);
				values.put(COLUMN_UNIT_TYPE_ID, unitTypeID);
				values.put(COLUMN_MARKER_ID, markerID);
				values.put(COLUMN_FACILITIES, facilities);
				values.put(COLUMN_LOCATION, location);
				values.put(COLUMN_PRICE, price);
				values.put(COLUMN_VIEW, view);
				values.put(COLUMN_REVIEW, review);
				values.put(COLUMN_MONTH, month);
				values.put(COLUMN_YEAR, year);
				values.put(COLUMN_NAME, reviewer);
				values.put(COLUMN_PRODILE_ID, profileID);
				values.put(COLUMN_LENGTH, length);


				// Inserting Row
				id = 0;
				try{
					id = dba.insert(TABLE_NAME, null, values);
				}
				catch (Exception e){
					Log.e("addReviews","Error adding review: ");
				}
				// insert reports a conflict or other error as -1, and the catch above leaves 0, so
				// both are logged here.
				if (id <= 0){
					Log.e("addReviews", "Error adding review: " + reviewID);
				}
			}
			catch (JSONException | NumberFormatException e){
				e.printStackTrace();
				Log.e("addReviews", "Error adding review");
			}

		}

		// The transaction is marked successful after the loop, so the rows that did insert are
		// committed even when some items failed.
		dba.setTransactionSuccessful();
		dba.endTransaction();
		dba.close(); // Closing database connection

		return true;

	}

	/**
	 * Deletes each listed review through deleteReviewWithReviewID, which opens and closes a
	 * connection per item with no shared transaction. An item without reviewID throws, is printed
	 * and skipped, and the result is always true.
	 */
	public static Boolean deleteReviewsInList(Context context, JSONArray jsonArray){
		for (int i = 0; i < jsonArray.length(); i++){
			try {
				JSONObject jObject = jsonArray.getJSONObject(i);
				String dID = jObject.getString("reviewID");
				if (dID != null){
					Boolean ok = deleteReviewWithReviewID(context, dID);
					if (!ok){
						Log.e("Error deleting review" , "" + dID);
					}
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Opens the database with the application context and checks only whether any row has this
	 * review ID.
	 */
	public static Boolean doesReviewIDExist(String reviewID){
		Boolean exists;
		String selectQuery = "Select " + COLUMN_REVIEW_ID + " FROM " + TABLE_NAME + " WHERE " +
				COLUMN_REVIEW_ID + " = ?" + " LIMIT 1";
		SQLiteDatabase dba = new ReviewDatabase(MainApplication.getAppContext()).getReadableDatabase();
		Cursor cursor = dba.rawQuery(selectQuery, new String[] { String.valueOf(reviewID) });
		exists = false;
		if (cursor.moveToFirst()) {
			exists = true;
		}

		if (cursor != null) {
			cursor.close();
		}
		dba.close();

		return exists;
	}

	/**
	 * Returns one "1" or "0" per array item, in array order, which addReviewsIfNotExist reads by
	 * index. One readable connection serves the whole loop.
	 */
	public static ArrayList<String> checkExist(JSONArray jsonArray){
		Cursor cursor;
		String selectQuery;
		Boolean exists;
		JSONObject jObject;

		ArrayList<String> lst = new ArrayList<String>();
		// Uses the application context, so it can run without a caller's context.
		SQLiteDatabase dba = new ReviewDatabase(MainApplication.getAppContext()).getReadableDatabase();
		int arrayLength = jsonArray.length();
		for (int i = 0; i < arrayLength; i++){
			try {
				jObject = (JSONObject) jsonArray.get(i);
				if (jObject == null){
					continue;
				}
				selectQuery = "Select " + COLUMN_REVIEW_ID + " FROM " + TABLE_NAME + " WHERE " +
						COLUMN_REVIEW_ID + " = ?" + " LIMIT 1";
				cursor = dba.rawQuery(selectQuery, new String[] { jObject.getString("reviewID") });
				exists = false;
				if (cursor.moveToFirst()) {
					exists = true;
				}

				if (cursor != null) {
					cursor.close();
				}
				// "1" if the review is already stored, "0" otherwise
				lst.add( (exists ? "1" : "0"));
			}
			catch (JSONException e){
				e.printStackTrace();
				lst.add("0"); // an entry for every item, so that the list stays in step with the array
			}
		}
		dba.close();

		return lst;
	}

	/**
	 * Upserts the JSON reviews in one transaction. If any update or insert fails, the transaction
	 * ends without being marked successful, so every row written in this call is rolled back,
	 * false is returned, and the result object is left unchanged. On success the added and
	 * modified counts are written into updateItemsResultsObject.
	 */
	public static Boolean addReviewsIfNotExist(Context context, JSONArray reviews, JSONObject updateItemsResultsObject, KProgressHUD hud){
		String reviewID, userID, facilities, view, review, month, year, location, unitTypeID;
		String markerID, reviewer, price, profileID, length;
		ReviewDatabase db = new ReviewDatabase(context);
		ContentValues values;
		long id;
		// The exists flags are computed before the write transaction opens, on checkExist's own
		// connection, which it closes.
		ArrayList<String> existResults = checkExist(reviews);
		SQLiteDatabase dba = db.getWritableDatabase();
		// The transaction starts after checkExist has returned, so those lookups are not part of
		// it.
		dba.beginTransaction();
		String exists;
		long numAdded = 0;
		long numModified = 0;
		int arrayLength = reviews.length();

		for (int i = 0; i < arrayLength; i++){
			try{
				// The flag at index i belongs to the item at index i, so both lists must keep the
				// same order.
				exists = existResults.get(i);
				JSONObject jobject = (JSONObject)reviews.get(i);
				if (jobject == null){
					continue;
				}

				values = new ContentValues();

				reviewID = jobject.getString("reviewID");
				userID = jobject.getString("userID");
				unitTypeID = safeGetString(jobject, "unitTypeID");
				markerID = safeGetString(jobject, "markerID");
				facilities = safeGetString(jobject, "facilities");
				location = safeGetString(jobject, "location");
				price = safeGetString(jobject, "price");
				view = safeGetString(jobject, "view");
				review = safeGetString(jobject, "review");
				month = safeGetString(jobject, "month");
				year = safeGetString(jobject, "year");
				reviewer = safeGetString(jobject, "reviewer");
				profileID = safeGetString(jobject, "profileID");
				length = safeGetString(jobject, "length");

				values.put(COLUMN_ID, Integer.parseInt(reviewID));
				values.put(COLUMN_REVIEW_ID, reviewID);
				values.put(COLUMN_USER_ID, userID);
				values.put(COLUMN_UNIT_TYPE_ID, unitTypeID);
				values.put(COLUMN_MARKER_ID, markerID);
				values.put(COLUMN_FACILITIES, facilities);
				values.put(COLUMN_LOCATION, location);
				values.put(COLUMN_PRICE, price);
				values.put(COLUMN_VIEW, view);
				values.put(COLUMN_REVIEW, review);
				values.put(COLUMN_MONTH, month);
				values.put(COLUMN_YEAR, year);
				values.put(COLUMN_NAME, reviewer);
				values.put(COLUMN_PRODILE_ID, profileID);
				values.put(COLUMN_LENGTH, length);


				// Inserting Row
				id = 0;
				// Example: three items whose first two are stored end with numModified 2 and
				// numAdded 1.
				if (exists.equals("1")){
					//update
					id = dba.update(TABLE_NAME, values, COLUMN_REVIEW_ID+"="+reviewID, null);
					// Zero changed rows means the row seen by checkExist is gone, so the whole
					// batch is abandoned.
					if (id == 0){
						dba.endTransaction();
						dba.close();
						return false;
					}
					else{
						numModified++;
					}
				}
				else{
					try{
						id = dba.insert(TABLE_NAME, null, values);
					}
					catch (Exception e){
						Log.e("addReviewsIfNotExist","Error adding review: ");
					}
					// Covers both -1 from insert and 0 left when insert threw.
					if (id <= 0){
						dba.endTransaction();
						dba.close();
						return false;
					}
					else{
						numAdded++;
					}
				}
			}
			catch (JSONException | NumberFormatException e){
				e.printStackTrace();
				Log.e("addReviewsIfNotExist", "Error adding review");
			}

		}



		// Reached only when no update or insert failed. Items skipped for bad JSON or a
		// non-numeric ID do not stop the commit.
		dba.setTransactionSuccessful();
		dba.endTransaction();
		dba.close(); // Closing database connection
		// A failure to write the counts is ignored; the rows are already committed at this point.
		try {
			updateItemsResultsObject.put("addedReviews", numAdded);
			updateItemsResultsObject.put("modifiedReviews", numModified);
		}
		catch (JSONException e){

		}

		return true;

	}

	/**
	 * Returns up to count reviews with the highest numeric review IDs. Only the marker and review
	 * IDs are filled, and every other field is left unset.
	 */
	public static ArrayList<Review> getLatestReviews(Context context, int count){
		ReviewDatabase db = new ReviewDatabase(context);

		ArrayList<Review> reviewList = new ArrayList<Review>();
		// count is joined into the SQL text. 0 gives an empty list, and in SQLite a negative LIMIT
		// means no limit.
		String selectQuery = "Select " + COLUMN_MARKER_ID + "," + COLUMN_REVIEW_ID + " FROM " + TABLE_NAME
				+ " ORDER BY CAST(" + COLUMN_REVIEW_ID + " AS INTEGER) DESC LIMIT " + count;
		SQLiteDatabase dba = db.getReadableDatabase();
		Cursor cursor = dba.rawQuery(selectQuery, null);
		// looping through all rows and adding to list
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Index 0 is the marker ID and index 1 the review ID, following the column order
				// of this SELECT, not the table order.
				String markerID = cursor.getString(0);
				String reviewID = cursor.getString(1);
				Review review = new Review();
				review.setMarkerID(markerID);
				review.setReviewID(reviewID);
				// Adding review to list
				reviewList.add(review);
			} while (cursor.moveToNext());
		}

		if (cursor != null) {
			cursor.close();
		}
		dba.close();
		return reviewList;

	}

}
