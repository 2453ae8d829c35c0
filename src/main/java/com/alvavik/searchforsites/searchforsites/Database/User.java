/*
 * Plain holder for one user's ID, profile ID, unit type ID, username, avatar and unit picture. Its
 * getters and setters read and write the matching private fields directly.
 */
package com.alvavik.searchforsites.searchforsites.Database;

public class User {
    /**
     * Starts at 0 until setID is called; the String fields stay null until set.
     */
    private int _id = 0;
    private String _profile_id,_unit_type_id,_user_id,_username,_avatar, _unit_pic;

    public void setID(int id) {
        this._id = id;
    }
    public int getID() {
        return this._id;
    }

    public void setProfileID(String profileID) {
        this._profile_id = profileID;
    }
    public String getProfileID() {

        return this._profile_id;
    }

    public void setUnitTypeID(String unitTypeID) {

        this._unit_type_id = unitTypeID;
    }
    public String getUnitTypeID() {

        return this._unit_type_id;
    }

    public void setUserID(String userID) {

        this._user_id = userID;
    }
    public String getUserID() {

        return this._user_id;
    }

    public void setUsername(String Username) {

        this._username = Username;
    }
    public String getUsername() {

        return this._username;
    }

    public void setAvatarImage(String avatarImage) {

        this._avatar = avatarImage;
    }
    public String getAvatarImage() {

        return this._avatar;
    }

    public void setUnitImage(String unitImage) {

        this._unit_pic = unitImage;
    }
    public String getUnitImage() {

        return this._unit_pic;
    }

}
