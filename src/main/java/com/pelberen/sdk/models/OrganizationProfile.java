package com.pelberen.sdk.models;

import android.location.Location;

import com.pelberen.sdk.models.location.LocationAccuracyLevel;

/**
 * The organization's profile as received over XMPP, with its logos downloaded to local files.
 * A null logo path means the organization has no logo; an empty one means the download failed.
 */
public class OrganizationProfile {
    private final String name;
    private final String color;
    private final String logoPath;
    private final String darkLogoPath;
    private final LogoType logoType;
    private final String googleApiKey;
    private final LocationAccuracyLevel locationAccuracyLevel;
    private final Location organizationDefaultLocation;
    private final Long pttTime;

    public OrganizationProfile(String name, String color, String logoPath, String darkLogoPath, LogoType logoType,
                               String googleApiKey, LocationAccuracyLevel locationAccuracyLevel,
                               Location organizationDefaultLocation, Long pttTime) {
        this.name = name;
        this.color = color;
        this.logoPath = logoPath;
        this.darkLogoPath = darkLogoPath;
        this.logoType = logoType;
        this.googleApiKey = googleApiKey;
        this.locationAccuracyLevel = locationAccuracyLevel;
        this.organizationDefaultLocation = organizationDefaultLocation;
        this.pttTime = pttTime;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public String getDarkLogoPath() {
        return darkLogoPath;
    }

    public LogoType getLogoType() {
        return logoType;
    }

    public String getGoogleApiKey() {
        return googleApiKey;
    }

    public LocationAccuracyLevel getLocationAccuracyLevel() {
        return locationAccuracyLevel;
    }

    public Location getOrganizationDefaultLocation() {
        return organizationDefaultLocation;
    }

    /**
     * Longest PTT transmission in seconds; 0 means no limit.
     */
    public Long getPttTime() {
        return pttTime;
    }
}
