// Stand-in for the Google Places compat library's GeoDataClient: searches the handful of named places it holds
// (name or region containing the query, case-insensitive; the bounds and filter are ignored) and answers through real Tasks.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoDataClient {
    private static final Place[] PLACES = {
            new Place("place-york", "York", "North Yorkshire, UK", new LatLng(53.9600, -1.0873)),
            new Place("place-keswick", "Keswick", "Cumbria, UK", new LatLng(54.6013, -3.1347)),
            new Place("place-bath", "Bath", "Somerset, UK", new LatLng(51.3811, -2.3590)),
            new Place("place-annecy", "Annecy", "Haute-Savoie, France", new LatLng(45.8992, 6.1294)),
            new Place("place-bruges", "Bruges", "West Flanders, Belgium", new LatLng(51.2093, 3.2247)),
    };

    GeoDataClient() {
    }

    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(String query, LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        String q = query.toLowerCase(Locale.ROOT);
        for (Place place : PLACES) {
            if ((place.getName() + ", " + place.getAddress()).toLowerCase(Locale.ROOT).contains(q))
                predictions.add(new AutocompletePrediction(place.getId(), place.getName(), place.getAddress()));
        }
        // The task is already complete when returned, whereas the library's task finishes only
        // after a request to the Places service.
        return Tasks.forResult(new AutocompletePredictionBufferResponse(predictions));
    }

    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (String id : placeIds) {
            for (Place place : PLACES) {
                if (place.getId().equals(id))
                    found.add(place);
            }
        }
        if (found.size() < placeIds.length)
            return Tasks.forException(new IllegalArgumentException("NOT_FOUND"));
        return Tasks.forResult(new PlaceBufferResponse(found));
    }
}
