package com.pelberen.sdk.models.location;

import java.util.List;

/**
 * An indoor map shown as an image placed on the corner coordinates.
 */
public class MapImage extends IndoorMap {
    private String url;
    private List<LatLon> coordinates;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<LatLon> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<LatLon> coordinates) {
        this.coordinates = coordinates;
    }
}
