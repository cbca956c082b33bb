package com.pelberen.sdk.models.location;

/**
 * An indoor map drawn from vector features (GeoJSON text).
 */
public class MapVector extends IndoorMap {
    private String mapData;

    public String getMapData() {
        return mapData;
    }

    public void setMapData(String mapData) {
        this.mapData = mapData;
    }
}
