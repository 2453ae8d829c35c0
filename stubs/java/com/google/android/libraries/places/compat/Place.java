// Stand-in for the Google Places compat library's Place: a named place with its position.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    private final String id;
    private final CharSequence name, address;
    private final LatLng latLng;

    Place(String id, CharSequence name, CharSequence address, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public String getId() {
        return id;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
