package com.pelberen.sdk.models.location;

import android.location.Location;

import com.pelberen.sdk.models.presence.GeoLocationData;

import org.jivesoftware.smackx.geoloc.packet.GeoLocation;

import java.util.Date;

/**
 * Converts between Android locations and the XEP-0080 geolocation element or its JSON model.
 * Building and floor travel as text and are read back as numbers when they are numeric.
 */
public final class LocationConverter {
    private LocationConverter() {
    }

    /**
     * Null when the location is null.
     */
    public static GeoLocation toGeoLocation(Location location) {
        if (location == null) {
            return null;
        }
        GeoLocation.Builder builder = GeoLocation.builder()
                .setLat(location.getLatitude())
                .setLon(location.getLongitude())
                .setTimestamp(new Date(location.getTime()));
        if (location.hasAccuracy()) {
            builder.setAccuracy((double) location.getAccuracy());
        }
        if (location.hasAltitude()) {
            builder.setAlt(location.getAltitude());
        }
        if (location.hasSpeed()) {
            builder.setSpeed((double) location.getSpeed());
        }
        if (location instanceof ExtendLocation) {
            ExtendLocation extended = (ExtendLocation) location;
            if (extended.getBuildingId() != null) {
                builder.setBuilding(extended.getBuildingId().toString());
            }
            if (extended.getFloor() != null) {
                builder.setFloor(extended.getFloor().toString());
            }
            if (extended.getName() != null) {
                builder.setText(extended.getName());
            }
        }
        return builder.build();
    }

    /**
     * Null when the element is null or has no latitude or longitude.
     */
    public static ExtendLocation fromGeoLocation(GeoLocation geoLocation) {
        if (geoLocation == null || geoLocation.getLat() == null || geoLocation.getLon() == null) {
            return null;
        }
        ExtendLocation location = new ExtendLocation("xmpp");
        location.setLatitude(geoLocation.getLat());
        location.setLongitude(geoLocation.getLon());
        if (geoLocation.getAccuracy() != null) {
            location.setAccuracy(geoLocation.getAccuracy().floatValue());
        }
        if (geoLocation.getAlt() != null) {
            location.setAltitude(geoLocation.getAlt());
        }
        if (geoLocation.getSpeed() != null) {
            location.setSpeed(geoLocation.getSpeed().floatValue());
        }
        if (geoLocation.getTimestamp() != null) {
            location.setTime(geoLocation.getTimestamp().getTime());
        }
        location.setBuildingId(parseInteger(geoLocation.getBuilding()));
        location.setFloor(parseInteger(geoLocation.getFloor()));
        location.setName(geoLocation.getText());
        return location;
    }

    public static ExtendLocation convert(GeoLocation geoLocation) {
        return fromGeoLocation(geoLocation);
    }

    /**
     * Null when the model is null.
     */
    public static ExtendLocation fromModelGeoLocation(GeoLocationData data) {
        if (data == null) {
            return null;
        }
        ExtendLocation location = new ExtendLocation("synch");
        location.setLatitude(data.getLat());
        location.setLongitude(data.getLon());
        location.setAltitude(data.getAlt());
        location.setAccuracy((float) data.getAccuracy());
        location.setTime(data.getTimestamp());
        location.setBuildingId(parseInteger(data.getBuilding()));
        location.setFloor(parseInteger(data.getFloor()));
        return location;
    }

    private static Integer parseInteger(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
