package com.pelberen.sdk.models.location;

import android.location.Location;

/**
 * A location with the indoor details that a hotspot gives: its name, building and floor. Those
 * stay null for a plain GPS or network fix.
 */
public class ExtendLocation extends Location {
    private String name;
    private Integer buildingId;
    private Integer floor;

    public ExtendLocation(String provider) {
        super(provider);
    }

    /**
     * A copy of the given location; a null location gives an empty one with no provider.
     */
    public ExtendLocation(Location location) {
        super(location != null ? location : new Location(""));
        if (location instanceof ExtendLocation) {
            ExtendLocation extended = (ExtendLocation) location;
            this.name = extended.name;
            this.buildingId = extended.buildingId;
            this.floor = extended.floor;
        }
    }

    public ExtendLocation(Location location, String name, Integer buildingId, Integer floor) {
        this(location);
        this.name = name;
        this.buildingId = buildingId;
        this.floor = floor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(Integer buildingId) {
        this.buildingId = buildingId;
    }

    public Integer getFloor() {
        return floor;
    }

    public void setFloor(Integer floor) {
        this.floor = floor;
    }
}
