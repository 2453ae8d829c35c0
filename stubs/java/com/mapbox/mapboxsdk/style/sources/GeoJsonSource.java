// Stand-in for the Mapbox Maps SDK for Android's GeoJsonSource: keeps its features (real com.mapbox.geojson ones);
// no clustering, so no feature gets point_count or cluster properties.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {
    private List<Feature> features = new ArrayList<>();

    public GeoJsonSource(String id, String geoJson, GeoJsonOptions options) {
        super(id);
        setGeoJson(geoJson);
    }

    public void setGeoJson(String json) {
        if ("Feature".equals(JsonParser.parseString(json).getAsJsonObject().get("type").getAsString()))
            setGeoJson(Feature.fromJson(json));
        else
            setGeoJson(FeatureCollection.fromJson(json));
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        features = featureCollection.features() == null ? new ArrayList<>() : new ArrayList<>(featureCollection.features());
    }

    public void setGeoJson(Feature feature) {
        features = new ArrayList<>(Collections.singletonList(feature));
    }

    // the features that pass the filter (all of them when it is null)
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> found = new ArrayList<>();
        for (Feature feature : features) {
            if (filter == null || Boolean.TRUE.equals(filter.evaluate(feature)))
                found.add(feature);
        }
        return found;
    }
}
