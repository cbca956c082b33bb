package com.pelberen.sdk.models.location;

/**
 * A private indoor map of one floor of a building. Building and floor are kept as text, the form
 * the maps are looked up by.
 */
public abstract class IndoorMap {
    private String title;
    private String building;
    private String floor;
    private String poi;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(Integer building) {
        this.building = building != null ? building.toString() : null;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(Integer floor) {
        this.floor = floor != null ? floor.toString() : null;
    }

    /** Points of interest on the map, as JSON text. */
    public String getPoi() {
        return poi;
    }

    public void setPoi(String poi) {
        this.poi = poi;
    }
}
