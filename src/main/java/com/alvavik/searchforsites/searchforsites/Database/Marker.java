/*
 * Marker keeps one site record as string fields, with its coordinates held as a JSON text of "lat"
 * and "lng" that each coordinate method re-parses on every call. Reviews given to setReviews or
 * read back through getReviews drive calculateScores, which fills the per-category and overall
 * scores. getJSONObject turns the marker into a GeoJSON Feature and, when asked, widens bounds
 * held in static fields shared by all markers. resetBounds clears those bounds and getBounds reads
 * them, so a bounds pass runs reset, then the exports, then getBounds. isOpenInMonth reads an
 * opening range from the open field.
 */
package com.alvavik.searchforsites.searchforsites.Database;

import android.location.Location;

import com.alvavik.searchforsites.searchforsites.Utilities;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Marker {
    /**
     * Bounds shared by every Marker: getJSONObject puts latitudes into minX and maxX and
     * longitudes into minY and maxY. The starting values lie outside any valid coordinate, so the
     * first included marker replaces all four.
     */
    static double minX = 100000;
    static double maxX = -100000;
    static double minY = 100000;
    static double maxY = -100000;
    /**
     * Number of markers added to the bounds since the last resetBounds; getBounds picks the shape
     * of its box from this count.
     */
    static int markersInBounds;

    private int _id = 0;
    private String _pcid;
    private String _maxLength;
    private String _units;
    private String _acsi;
    private String _acsiRate;
    private String _private;
    private String _pitch_count;
    private String _partners;
    private String _country_id;
    private String _town;
    private String _dist;
    private String _loc;
    private String _postcode;
    private String _title;
    private String _reg;
    private String _tarrif;
    private String _cost;
    private String _dogs_cost;
    private String _dogs_max;
    private String _email;
    private String _phone;
    private String _href;
    private String _facebook;
    private String _info;
    private String _thumb;
    private String _elev;
    private String _caution;
    private String _open;
    private String _type;
    private String _fac;
    private String _pit;
    private String _lite;
    private String _latlng;
    private String _cchq;

    public void setID(int newID ){	_id = newID;	}
    public int getID(){	return _id;	}

    public void setPCID(String pcid ){	_pcid = pcid;	}
    public String getPCID(){	return _pcid;	}

    public void setCost( String cost ){_cost = cost;	}
    public String getCost(){return _cost;	}

    public void setCountry( String country ){_country_id = country;	}
    public String getCountry(){return _country_id;	}

    public void setDistrict( String district ){_dist = district;	}
    public String getDistrict(){return _dist;	}

    public void setEmail( String newEmail ){_email = newEmail;	}
    public String getEmail(){return _email;	}

    public void setType( String newType ){_type = newType;	}
    public String getType(){return _type;	}

    public void setFacilities( String facilities ){_fac = facilities;	}
    public String getFacilities(){return _fac;	}

    public void setWebsite( String website ){_href = website;	}
    public String getWebsite(){return _href;	}

    public void setFacebook( String facebook ){_facebook = facebook;	}
    public String getFacebook(){return _facebook;	}

    public void setInfo( String info ){_info = info;	}
    public String getInfo(){return _info;	}

    // Stored as a JSON object holding "lat" and "lng"
    public void setLatlng( String newLatlng ){_latlng = newLatlng;	}
    public String getLatlng(){
        return _latlng;
    }

    public void setLocation( String location ){_loc = location;	}
    public String getLocation(){return _loc;	}

    public void setOpen( String open ){_open = open;	}
    public String getOpen(){return _open;	}

    public void setPhone( String phone ){_phone = phone;	}
    public String getPhone(){return _phone;	}

    public void setPitches( String pitches ){_pit = pitches;	}
    public String getPitches(){return _pit;	}

    public void setReg( String reg ){_reg = reg;	}
    public String getReg(){return _reg;	}

    public void setTarrif( String tarrif ){_tarrif = tarrif;	}
    public String getTarrif(){return _tarrif;	}

    public void setThumb( String thumb ){_thumb = thumb;	}
    public String getThumb(){
		return _thumb;
    }

    public void setTitle( String title ){_title = title;	}
    public String getTitle(){return _title;	}

    public void setTown( String town ){_town = town;	}
    public String getTown(){return _town;	}

    public void setUnits( String units ){_units = units;	}
    public String getUnits(){return _units;	}

    public void setElevation( String elev ){_elev = elev;	}
    public String getElevation(){
        return _elev;
	}

	public void setPostcode( String newPostcode ){_postcode = newPostcode;	}
	public String getPostcode(){return _postcode;	}

	public void setCaution( String newCaution ){_caution = newCaution;	}
	public String getCaution(){return _caution;	}

	public void setDogsCost( String newdogs_cost ){_dogs_cost = newdogs_cost;	}
	public String getDogsCost(){return _dogs_cost;	}

	public void setDogsMax( String newdogs_max ){_dogs_max = newdogs_max;	}
	public String getDogsMax(){return _dogs_max;	}

    public void setScore( float newScore ){_score = newScore;	}
    public float getScore(){return _score;	}
    /**
     * Overall score, the mean of the four category scores below; calculateScores sets it through
     * setScore, and it stays zero until reviews are given.
     */
    public float _score = 0;
    /**
     * Per-category averages over all reviews, recomputed on each setReviews and getReviews call.
     */
    public float _viewScore = 0;
    public float _priceScore = 0;
    public float _facilitiesScore = 0;
    public float _locationScore = 0;

	public void setCCHQ( String newCCHQ ){_cchq = newCCHQ;	}
	public String getCCHQ(){return _cchq;	}

    public void setACSI( String newACSI ){ _acsi = newACSI;	}
    public String getACSI(){return _acsi;	}

	public void setPitchCount( String newPitchCount ){_pitch_count = newPitchCount;	}
	public String getPitchCount(){return _pitch_count;	}

	public void setLite( String newLite ){_lite = newLite;	}
	public String getLite(){return _lite;	}

	public void setMaxLength( String newMaxLength){ _maxLength = newMaxLength;	}
	public String getMaxLength(){return _maxLength;	}

	public void setACSIRate( String newACSIRate){ _acsiRate = newACSIRate;	}
	public String getACSIRate(){return _acsiRate;	}

	public void setPrivate( String newPrivate) {_private = newPrivate;}
	public String getPrivate() {return _private;}

	public void setPartners( String newPartners) {_partners = newPartners;}
	public String getPartners(){return _partners;}

    /**
     * Stays null until setReviews is called; getReviews sorts and iterates this list, so calling
     * it first throws NullPointerException.
     */
    private ArrayList<Review> reviews = null;
    /**
     * Keeps the caller's list instance and recomputes every score at once; a null list throws when
     * calculateScores iterates it.
     */
    public void setReviews( ArrayList<Review> newReviews ) {
        reviews = newReviews;
        calculateScores(reviews);
    }

    /**
     * Restores the sentinels and the count, so the next batch of getJSONObject(true) calls starts
     * from nothing instead of adding to earlier batches.
     */
    static void resetBounds() {
        minX = 100000;
        maxX = -100000;
        minY = 100000;
        maxY = -100000;
        markersInBounds = 0;
    }

	/**
	 * With two or more markers the box runs from the minimum corner to the maximum corner. With
	 * exactly one, the minimum and maximum coincide, so the point is padded by 0.1 degrees on each
	 * side: lat 50, lng 4 gives 49.9,3.9 to 50.1,4.1. With none it returns null.
	 */
	public static LatLngBounds getBounds() {
        if (markersInBounds > 1) {
            LatLngBounds bounds = new LatLngBounds.Builder()
                    .include(new LatLng(minX, minY))
                    .include(new LatLng(maxX, maxY))
                    .build();
            return bounds;
        }
        else if (markersInBounds == 1) {
            LatLngBounds bounds = new LatLngBounds.Builder()
                    .include(new LatLng(minX - 0.1, minY - 0.1))
                    .include(new LatLng(maxX + 0.1, maxY + 0.1))
                    .build();
            return bounds;
        }

        return null;
    }

	/**
	 * Parses each review's four string ratings as floats and sets the review's own score to their
	 * mean. The sums become the marker's category averages, and the overall score is the mean of
	 * those four; for example, reviews with view 4 and view 2 give _viewScore 3. A null or
	 * non-numeric rating makes Float.parseFloat throw, and that is not caught here.
	 */
	Boolean calculateScores( ArrayList<Review> reviews ) {
        float scoreViewSum = 0;
        float scorePriceSum = 0;
        float scoreFacilitiesSum = 0;
        float scoreLocationSum = 0;

        for (Review review: reviews) {
            float scoreView = Float.parseFloat(review.getView());
            float scorePrice = Float.parseFloat(review.getPrice());
            float scoreFacilities = Float.parseFloat(review.getFacilities());
            float scoreLocation = Float.parseFloat(review.getLocation());

            scoreViewSum += scoreView;
            scorePriceSum += scorePrice;
            scoreFacilitiesSum += scoreFacilities;
            scoreLocationSum += scoreLocation;

            review.setScore((scoreView + scorePrice + scoreFacilities + scoreLocation) / 4);
        }
        // Clamped to at least 1, so an empty list divides the zero sums by 1 and leaves every
        // score at zero; the check below therefore always passes.
        int reviewCount = Math.max(reviews.size(), 1);
        if (reviewCount > 0) {
            _viewScore = scoreViewSum / reviewCount;
            _priceScore = scorePriceSum / reviewCount;
            _facilitiesScore = scoreFacilitiesSum / reviewCount;
            _locationScore = scoreLocationSum / reviewCount;
            setScore((_viewScore + _priceScore + _facilitiesScore + _locationScore) / 4);
        }

        return true;
    }

    /**
     * Sorts the stored list in place, newest review first as ModelComparator orders it, then
     * recomputes the scores and returns the stored list itself rather than a copy.
     */
    public ArrayList<Review> getReviews() {
        Collections.sort(reviews, new ModelComparator());
        calculateScores(reviews);
        return reviews;
    }

    /**
     * Prints a hemisphere letter and the absolute value to six decimals: lat -33.5, lng 151.2
     * gives "S 33.500000, E 151.200000". A coordinate of exactly zero counts as S or W. Returns an
     * empty string when the JSON lacks lat or lng or fails to parse.
     */
    public String getLatlngDescription() {
        String latlng  = getLatlng();
        try {
            JSONObject obj = new JSONObject(latlng);
            double lat = obj.getDouble("lat");
            double lng = obj.getDouble("lng");
            String latNS = "N";
            String lngEW = "E";

            if (lat <= 0) {
                latNS = "S";
            }

            if (lng <= 0) {
                lngEW = "W";
            }

            lat = Math.abs(lat);
            lng = Math.abs(lng);

            return String.format("%s %f, %s %f", latNS, lat, lngEW, lng);
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Picks N/S and E/W as getLatlngDescription does, but hands each signed value to
     * Utilities.deg_to_dms; returns an empty string when parsing fails.
     */
    public String getLatlngDMSDescription() {
        String latlng  = getLatlng();
        try {
            JSONObject obj = new JSONObject(latlng);
            double lat = obj.getDouble("lat");
            double lng = obj.getDouble("lng");
            String latNS = "N";
            String lngEW = "E";

            if (lat <= 0) {
                latNS = "S";
            }

            if (lng <= 0) {
                lngEW = "W";
            }

            return String.format("%s %s, %s %s", latNS, Utilities.deg_to_dms(lat), lngEW, Utilities.deg_to_dms(lng));
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Same as the method above, using Utilities.deg_to_ddm for each value.
     */
    public String getLatlngDDMDescription() {
        String latlng  = getLatlng();
        try {
            JSONObject obj = new JSONObject(latlng);
            double lat = obj.getDouble("lat");
            double lng = obj.getDouble("lng");
            String latNS = "N";
            String lngEW = "E";

            if (lat <= 0) {
                latNS = "S";
            }

            if (lng <= 0) {
                lngEW = "W";
            }

            return String.format("%s %s, %s %s", latNS, Utilities.deg_to_ddm(lat), lngEW, Utilities.deg_to_ddm(lng));
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the distance in metres, as Location.distanceTo gives it, between the stored point
     * and currentLocation. Returns -1 when currentLocation is null or the stored JSON cannot be
     * read. The provider name passed to Location is only a label.
     */
    public float getDistanceFrom(Location currentLocation) {
	    if (currentLocation != null) {
            String latlng  = getLatlng();
            try {
                JSONObject obj = new JSONObject(latlng);
                double lat = obj.getDouble("lat");
                double lng = obj.getDouble("lng");

                Location locationB = new Location("point B");

                locationB.setLatitude(lat);
                locationB.setLongitude(lng);

                return locationB.distanceTo(currentLocation);
            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }

        return -1;
    }

    /**
     * Point.fromLngLat takes longitude first, so the order is swapped from the stored lat and lng;
     * returns null when parsing fails.
     */
    public Point getLatlngAsPoint() {
        String latlng  = getLatlng();
        try {
            JSONObject obj = new JSONObject(latlng);
            double lat = obj.getDouble("lat");
            double lng = obj.getDouble("lng");

            return Point.fromLngLat(lng, lat);
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stores both values as JSON strings; the readers' getDouble calls convert numeric strings
     * back to doubles. If put fails, the previous _latlng is kept.
     */
    public void setLatLng(String lat, String lng) {
        JSONObject locationObj = new JSONObject();
        try {
            locationObj.put("lat", lat);
            locationObj.put("lng", lng);
            setLatlng(locationObj.toString());
        }
        catch (JSONException e) {}
    }

    /**
     * Returns a Google Maps LatLng. A parse failure leaves the parts not yet read at 0, so an
     * unreadable value gives 0,0 rather than null.
     */
    public com.google.android.gms.maps.model.LatLng getLocationLatLng() {
        double lat = 0;
        double lng = 0;
        try {
            String latlng = getLatlng();
            JSONObject latlngJSON = new JSONObject(latlng);
            lat = latlngJSON.getDouble("lat");
            lng = latlngJSON.getDouble("lng");
        }
        catch (JSONException e) {}

        return new com.google.android.gms.maps.model.LatLng(lat, lng);
    }

    /**
     * Builds a GeoJSON Feature whose properties are id (the PCID) and type, with geometry
     * coordinates ordered [lng, lat] as GeoJSON requires. With includeInBounds true, the point
     * also widens the shared static bounds and raises markersInBounds. On a JSON error the object
     * is returned as far as it was built, possibly empty.
     */
    public JSONObject getJSONObject(Boolean includeInBounds) {
        JSONObject mainObject = new JSONObject();
        JSONObject propertiesObject = new JSONObject();
        JSONObject geometryObject = new JSONObject();

        String latlng = getLatlng();

        try {
            JSONObject latlngJSON = new JSONObject(latlng);
            double lat = latlngJSON.getDouble("lat");
            double lng = latlngJSON.getDouble("lng");

            if (includeInBounds) {
                markersInBounds++;
                minX = Math.min(lat, minX);
                minY = Math.min(lng, minY);
                maxX = Math.max(lat, maxX);
                maxY = Math.max(lng, maxY);
            }

            JSONArray positionIDs = new JSONArray();
            positionIDs.put(lng);
            positionIDs.put(lat);

            geometryObject.put("type", "Point");
            geometryObject.put("coordinates", positionIDs);

            propertiesObject.put("id", getPCID());
            propertiesObject.put("type", getType());

            mainObject.put("type", "Feature");
            mainObject.put("properties", propertiesObject);
            mainObject.put("geometry", geometryObject);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return mainObject;
    }

    /**
     * month is zero-based. It is matched against the open field "start,end" after both one-based
     * values are shifted down by one. An empty or null field, or one that is not exactly two
     * parts, gives false; a non-integer part makes Integer.valueOf throw NumberFormatException.
     */
    public Boolean isOpenInMonth(int month) {
        String openData = getOpen();
        if (openData != null) {
            // If time does not have enough info, return false
            if (openData.length() <= 0) {
                return false;
            }

            // Split the text in format xx,yy
            String openDates[] = openData.split(",");

            if (openDates.length != 2) {
                return false;
            }

            // Get start and end times
            int startTimeInMonths = Integer.valueOf(openDates[0]);
            int endTimeInMonths = Integer.valueOf(openDates[1]);

            startTimeInMonths -= 1;
            endTimeInMonths -= 1;

            // Example: "4,9" becomes 3 and 8, so months 3 to 8 inclusive are open and all others
            // fall through to false.
            if (startTimeInMonths < endTimeInMonths) {
                // Open for part of the year
                if (month >= startTimeInMonths && month <= endTimeInMonths) {
                    // The month between the start and end times
                    return true;
                }
            } else {
                // Open across the end of the year
                if (month > endTimeInMonths && month < startTimeInMonths) {
                    // The month is in the closed period
                    return false;
                }
                // Start after end wraps the year: "11,2" becomes 10 and 1, so months 2 to 9 are
                // closed and the rest are open. Equal start and end leaves no closed month, so the
                // site counts as open all year.
                return true;
            }
        }

        // No data, or not open in that month
        return false;
    }
}
