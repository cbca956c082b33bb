package com.pelberen.sdk.models.location;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * The map data of an image map as the server sends it: the image URL, the coordinates of its
 * corners as [lat, lon] pairs, and points of interest.
 */
public class MapImageJson {
    @SerializedName("url")
    private String url;
    @SerializedName("coordinates")
    private List<double[]> coordinates;
    @SerializedName("poi")
    private JsonElement poi;

    public String getUrl() {
        return url;
    }

    public List<double[]> getCoordinates() {
        return coordinates != null ? coordinates : Collections.emptyList();
    }

    public JsonElement getPoi() {
        return poi;
    }
}
