/*
 * Holds one review's values in mutable fields with paired getters and setters and no logic of its
 * own. Every field is a String except the int row ID and the float score; those two start at 0,
 * and the strings stay null until they are set.
 */
package com.alvavik.searchforsites.searchforsites.Database;

/**
 * Model class representing a review with all its details.
 */
public class Review {
    // Private variables
    private int _id = 0;
    private String _marker_id;
    private String _fac;
    private String _loc;
    private String _price;
    private String _view;
    private String _review;
    /**
     * Month and year are stored as separate strings with no format or range check, so any text is
     * accepted.
     */
    private String _month;
    private String _year;
    /**
     * The one numeric rating field; the facilities, location, price and view values are kept as
     * strings and are never converted here.
     */
    private float _score = 0;
    private String _name;
    private String _profile_id;
    private String _user_id;
    private String _unit_type_id;
    /**
     * Stored as plain text, with no unit or range applied.
     */
    private String _length;
    /**
     * Separate from the int row ID: the two are set independently, and nothing here keeps them in
     * step.
     */
    private String _review_id;

    /**
     * Sets the int row ID, which is 0 until this is called.
     */
    public void setID(int id) {
        this._id = id;
    }

    public int getID() {
        return this._id;
    }

    public void setReviewID(String id) {
        this._review_id = id;
    }

    public String getReviewID() {
        return this._review_id;
    }

    public void setUnitTypeID(String id) {
        this._unit_type_id = id;
    }

    public String getUnitTypeID() {
        return this._unit_type_id;
    }

    public void setMarkerID(String id) {
        this._marker_id = id;
    }

    public String getMarkerID() {
        return this._marker_id;
    }

    public void setUserID(String id) {
        this._user_id = id;
    }

    public String getUserID() {
        return this._user_id;
    }

    public void setFacilities(String facilities) {
        this._fac = facilities;
    }

    public String getFacilities() {
        return this._fac;
    }

    public void setLocation(String location) {
        this._loc = location;
    }

    public String getLocation() {
        return this._loc;
    }

    public void setPrice(String price) {
        this._price = price;
    }

    public String getPrice() {
        return this._price;
    }

    public void setView(String view) {
        this._view = view;
    }

    public String getView() {
        return this._view;
    }

    public void setReview(String review) {
        this._review = review;
    }

    public String getReview() {
        return this._review;
    }

    public void setMonth(String month) {
        this._month = month;
    }

    public String getMonth() {
        return this._month;
    }

    public void setYear(String year) {
        this._year = year;
    }

    public String getYear() {
        return this._year;
    }

    /**
     * Accepts any float, including negative values or NaN, because no bound is checked.
     */
    public void setScore(float score) {
        this._score = score;
    }

    public float getScore() {
        return this._score;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getName() {
        return this._name;
    }
    public void setProfileID(String profileID) {
        this._profile_id = profileID;
    }

    public String getProfileID() {
        return this._profile_id;
    }
    public void setLength(String length) {
        this._length = length;
    }

    public String getLength() {
        return this._length;
    }
}
