/*
 * Orders reviews newest first, by review ID descending, then by year, then by month. Each value is
 * parsed from its string with Integer.parseInt, which throws on a non-numeric value.
 */
package com.alvavik.searchforsites.searchforsites.Database;

import java.util.Comparator;

class ModelComparator implements Comparator<Review> {

    @Override
    public int compare(Review review1, Review review2) {
        int compareID = Integer.compare(Integer.parseInt(review2.getReviewID()), Integer.parseInt(review1.getReviewID()));
        if(compareID != 0)
            return compareID;

        int compareYear = Integer.compare(Integer.parseInt(review2.getYear()), Integer.parseInt(review1.getYear()));
        if(compareYear != 0)
            return compareYear;

        return Integer.compare(Integer.parseInt(review2.getMonth()), Integer.parseInt(review1.getMonth()));
    }
}
