package com.pelberen.sdk.models.location;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * The map data of a vector map as the server sends it: its GeoJSON features and points of
 * interest.
 */
public class MapVectorJson {
    @SerializedName("features")
    private JsonElement features;
    @SerializedName("poi")
    private JsonElement poi;

    public JsonElement getFeatures() {
        return features;
    }

    public JsonElement getPoi() {
        return poi;
    }
}
