// Stand-in for the Google Places compat library's AutocompletePrediction: one match of the stand-in GeoDataClient.
package com.google.android.libraries.places.compat;

import android.text.style.CharacterStyle;

public class AutocompletePrediction {
    private final String placeId;
    private final CharSequence primaryText, secondaryText;

    AutocompletePrediction(String placeId, CharSequence primaryText, CharSequence secondaryText) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    /**
     * matchStyle is ignored here; the library applies it to the matched parts of the text.
     */
    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return primaryText;
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return secondaryText;
    }

    public String getPlaceId() {
        return placeId;
    }
}
