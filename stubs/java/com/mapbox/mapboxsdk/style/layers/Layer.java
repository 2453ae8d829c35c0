// Stand-in for the Mapbox Maps SDK for Android's Layer: an id and the properties set on it.
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperties(PropertyValue<?>... values) {
        // Properties are only recorded by name, unlike the real SDK, which applies them to the
        // drawn layer.
        for (PropertyValue<?> value : values)
            properties.put(value.name, value);
    }
}
