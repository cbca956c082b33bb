/*
 * Holds an organization's profile settings as an immutable Smack extension element. These cover
 * names, light and dark logos with their sizes, timing values, feature flags, a default location
 * and a location accuracy level. Values are gathered on the nested builder, as the provider in
 * this package does while reading XML, and build hands them all to the package-private
 * constructor, after which only getters read them. compareTo works as an all-fields sameness check
 * rather than an ordering. A custom writeObject and readObject pair lets instances pass through
 * Java serialization even though one field is an android Location.
 */
package com.pelberen.sdk.services.xmpp.organizationProfile;

import android.location.Location;
import android.text.TextUtils;

import com.pelberen.sdk.models.location.LocationAccuracyLevel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;

/**
 * Java serialization requires every non-transient field to be serializable; the one field that is
 * not is marked transient and written by hand in writeObject.
 */
public class OrganizationProfileElement implements ExtensionElement, Serializable, Comparable<OrganizationProfileElement>{


    private final String orgId;
    private final String orgName;
    private final String color;
    private final String logo;
    private final String logoType;
    private final int logoWidth;
    private final int logoHeight;
    private final String darkLogo;
    private final String darkLogoType;
    private final int darkLogoWidth;
    private final int darkLogoHeight;
    private final String sha1;
    private final boolean partialFocus;
    private final long noMovementDetection;
    private final long pttTime;
    // Location is not serializable, so writeObject and readObject carry its latitude and longitude.
    private transient Location defaultLocation;
    private final boolean allowShare;
    /**
     * Holds the int that DialKnobsBehaviour.get() produced for the parsed name, not the name
     * itself, and stays 0 when none was parsed.
     */
    private final int knob;
    private final int storageTimeHours;
    private final boolean transcript;
    private final boolean tasks;
    private final String googleApiKey;
    /**
     * Starts as Medium on the builder, so this is non-null unless setLocationAccuracy was called
     * with null.
     */
    private final LocationAccuracyLevel locationAccuracy;
    private final int sosDelay;
    private final int playbackSeconds;
    private final boolean recordingIndicator;

    /**
     * Package-private, so code outside this package obtains instances through the builder. Every
     * argument is stored exactly as given, with no range or null checks.
     */
    OrganizationProfileElement(String orgId,
                               String orgName,
                               String color,
                               String logo,
                               String logoType,
                               int logoWidth,
                               int logoHeight,
                               String darkLogo,
                               String darkLogoType,
                               int darkLogoWidth,
                               int darkLogoHeight,
                               String sha1,
                               Boolean partialFocus,
                               long noMovementDetection,
                               long pttTime,
                               Location defaultLocation,
                               boolean allowShare,
                               int knob,
                               int storageTimeHours,
                               boolean transcript,
                               boolean tasks,
                               String googleApiKey,
                               LocationAccuracyLevel locationAccuracy,
                               int sosDelay,
                               int playbackSeconds,
                               boolean recordingIndicator) {
        this.orgId = orgId;
        this.orgName = orgName;
        this.color = color;
        this.logo = logo;
        this.logoType = logoType;
        this.logoWidth = logoWidth;
        this.logoHeight = logoHeight;
        this.darkLogo = darkLogo;
        this.darkLogoType = darkLogoType;
        this.darkLogoWidth = darkLogoWidth;
        this.darkLogoHeight = darkLogoHeight;
        this.sha1 = sha1;
        // partialFocus arrives boxed and is unboxed on assignment, so a null here would throw
        // NullPointerException; build passes a primitive boolean, which boxes to a non-null value.
        this.partialFocus = partialFocus;
        this.noMovementDetection = noMovementDetection;
        this.pttTime = pttTime;
        // The Location is kept by reference, not copied, so later changes to the caller's object
        // show through getDefaultLocation.
        this.defaultLocation = defaultLocation;
        this.allowShare = allowShare;
        this.knob = knob;
        this.storageTimeHours = storageTimeHours;
        this.transcript = transcript;
        this.tasks = tasks;
        this.googleApiKey = googleApiKey;
        this.locationAccuracy = locationAccuracy;
        this.sosDelay = sosDelay;
        this.playbackSeconds = playbackSeconds;
        this.recordingIndicator = recordingIndicator;

    }

    public int getSosDelay() {
        return sosDelay;
    }

    public int getStorageTimeHours() {
        return storageTimeHours;
    }

    public boolean getAllowShare() {
        return allowShare;
    }

    public boolean getRecordingIndicator() {
        return recordingIndicator;
    }

    public boolean getTranscript() {
        return transcript;
    }

    public boolean getTasks() {
        return tasks;
    }

    /**
     * Acts as an equality test: it returns 0 only when all 25 compared fields match and -1 in
     * every other case, including a null argument. It never returns a positive number, so for two
     * non-null elements a.compareTo(b) always equals b.compareTo(a). googleApiKey is the one field
     * not compared, so two profiles that differ only in that key give 0.
     */
    @Override
    public int compareTo(OrganizationProfileElement o) {
        if(o == null){
            return -1;
        }
        // TextUtils.equals treats two nulls as equal and null versus any string as different, so
        // an unset string field matches only another unset one.
        if(!TextUtils.equals(o.color, color)){
            return -1;
        }
        if(!TextUtils.equals(o.logo, logo)){
            return -1;
        }
        if(!TextUtils.equals(o.darkLogo, darkLogo)){
            return -1;
        }
        if(!TextUtils.equals(o.orgId, orgId)){
            return -1;
        }
        if(!TextUtils.equals(o.orgName, orgName)){
            return -1;
        }
        if(!TextUtils.equals(o.logoType, logoType)){
            return -1;
        }
        if(!TextUtils.equals(o.darkLogoType, darkLogoType)){
            return -1;
        }
        if(!TextUtils.equals(o.sha1, sha1)){
            return -1;
        }
        if(o.logoHeight != logoHeight){
            return -1;
        }
        if(o.darkLogoHeight != darkLogoHeight){
            return -1;
        }
        if(o.logoWidth != logoWidth){
            return -1;
        }
        if(o.darkLogoWidth != darkLogoWidth){
            return -1;
        }
        if(o.partialFocus != partialFocus){
            return -1;
        }
        // Locations are matched only on latitude and longitude through sameLocation; provider,
        // altitude, time and accuracy never affect the result.
        if(!sameLocation(o.defaultLocation, defaultLocation)){
            return -1;
        }
        if(o.pttTime != pttTime){
            return -1;
        }
        if(o.allowShare != allowShare){
            return -1;
        }
        if (o.tasks != tasks){
            return -1;
        }
        if(o.noMovementDetection != noMovementDetection){
            return -1;
        }
        if(o.storageTimeHours != storageTimeHours){
            return -1;
        }
        if(o.knob != knob){
            return -1;
        }
        if(locationAccuracy != o.locationAccuracy){
            return -1;
        }
        if(sosDelay != o.sosDelay){
            return -1;
        }
        if(playbackSeconds != o.playbackSeconds){
            return -1;
        }
        if(recordingIndicator != o.recordingIndicator){
            return -1;
        }
        if(o.transcript != transcript){
            return -1;
        }
        return 0;
    }

    /**
     * The same object or two nulls match, and exactly one null does not. Double.compare is used
     * instead of == so that NaN matches NaN, while 0.0 and -0.0 count as different; latitudes 0.0
     * and -0.0 therefore make two locations differ.
     */
    private static boolean sameLocation(Location a, Location b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return Double.compare(a.getLatitude(), b.getLatitude()) == 0
                && Double.compare(a.getLongitude(), b.getLongitude()) == 0;
    }

    /**
     * defaultWriteObject writes every non-transient field first, then the location follows as a
     * two-element latitude and longitude array, or null. readObject reads back in exactly this
     * order, so the two methods must change together.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(defaultLocation == null ? null
                : new double[]{defaultLocation.getLatitude(), defaultLocation.getLongitude()});
    }

    /**
     * A null array leaves defaultLocation null, as it was when written. Otherwise a fresh Location
     * with an empty provider name is built, so only latitude and longitude survive the round trip,
     * which is all sameLocation compares.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        double[] latLng = (double[]) in.readObject();
        if (latLng != null) {
            defaultLocation = new Location("");
            defaultLocation.setLatitude(latLng[0]);
            defaultLocation.setLongitude(latLng[1]);
        }
    }

    public String getColor() {
        return color;
    }

    @Override
    public String getElementName() {
        return "OrganizationPorfile";
    }

    @Override
    public String getNamespace() {
        return "pelberen:org:details";
    }

    public String getDarkLogoType() {
        return darkLogoType;
    }

    public String getDarkLogo() {
        return darkLogo;
    }

    public String getGoogleApiKey() {
        return googleApiKey;
    }

    public int getKnob() {
        return knob;
    }

    public LocationAccuracyLevel getLocationAccuracy() {
        return locationAccuracy;
    }

    public int getLogoHeight() {
        return logoHeight;
    }

    public String getLogoType() {
        return logoType;
    }

    public String getLogo() {
        return logo;
    }

    public int getLogoWidth() {
        return logoWidth;
    }

    public long getNoMovementDetection() {
        return noMovementDetection;
    }

    public String getOrgName() {
        return orgName;
    }

    /**
     * Returns the stored object itself, so a caller that changes it changes this element's
     * location too; null when the builder never received one.
     */
    public Location getDefaultLocation() {
        return defaultLocation;
    }

    public boolean isPartialFocus() {
        return partialFocus;
    }

    public int getPlaybackSeconds() { return playbackSeconds; }

    public long getPttTime() {
        return pttTime;
    }

    public String getSha1() {
        return sha1;
    }

    @Override
    public CharSequence toXML(XmlEnvironment xmlEnvironment) {
        return null;
    }

    /**
     * Mutable collector whose fields start at Java defaults (null, 0, false) except
     * locationAccuracy. Each setter returns this for chaining. build may be called more than once,
     * and each call makes a new element from the current values.
     */
    public static class OrganizationProfileElementBuilder{
        private String orgId;
        private String orgName;
        private String color;
        private String logo;
        private String logoType;
        private int logoWidth;
        private int logoHeight;
        private String darkLogo;
        private String darkLogoType;
        private int darkLogoWidth;
        private int darkLogoHeight;

        private String sha1;
        private boolean partialFocus;
        private long noMovementDetection;
        private long pttTime;
        private Location defaultLocation;
        private boolean allowShare;
        private boolean tasks;
        private int knob;
        private int storageTimeHours;
        private int sosDelay;
        private boolean recordingIndicator;
        private int playbackSeconds;

        private boolean transcript;

        private String googleApiKey;

        public OrganizationProfileElementBuilder setTranscript(boolean transcript){
            this.transcript = transcript;
            return this;
        }


        /**
         * Medium is the only non-zero default here, so a profile built without setLocationAccuracy
         * reports Medium rather than null.
         */
        private LocationAccuracyLevel locationAccuracy = LocationAccuracyLevel.Medium;

        /**
         * Arguments are positional and many share a type (several ints, booleans and Strings), so
         * a swapped pair would still compile; this list must follow the constructor's parameter
         * order exactly.
         */
        public OrganizationProfileElement build(){
            return new OrganizationProfileElement(orgId,
                    orgName,
                    color,
                    logo,
                    logoType,
                    logoWidth,
                    logoHeight,
                    darkLogo,
                    darkLogoType,
                    darkLogoWidth,
                    darkLogoHeight,
                    sha1,
                    partialFocus,
                    noMovementDetection,
                    pttTime,
                    defaultLocation,
                    allowShare,
                    knob,
                    storageTimeHours,
                    transcript,
                    tasks,
                    googleApiKey,
                    locationAccuracy,
                    sosDelay,
                    playbackSeconds,
                    recordingIndicator);

        }
        public OrganizationProfileElementBuilder setColor(String color) {
            this.color = color;
            return this;
        }

        public OrganizationProfileElementBuilder setDarkLogoHeight(int darkLogoHeight) {
            this.darkLogoHeight = darkLogoHeight;
            return this;
        }

        public OrganizationProfileElementBuilder setDarkLogoType(String darkLogoType) {
            this.darkLogoType = darkLogoType;
            return this;
        }

        public OrganizationProfileElementBuilder setDarkLogo(String logo) {
            this.darkLogo = logo;
            return this;
        }

        public OrganizationProfileElementBuilder setDarkLogoWidth(int darkLogoWidth) {
            this.darkLogoWidth = darkLogoWidth;
            return this;
        }

        public OrganizationProfileElementBuilder setGoogleApiKey(String googleApiKey) {
            this.googleApiKey = googleApiKey;
            return this;
        }

        public OrganizationProfileElementBuilder setAllowShare(boolean allowShare) {
            this.allowShare = allowShare;
            return this;
        }

        public OrganizationProfileElementBuilder setRecordingIndicator(boolean recordingIndicator) {
            this.recordingIndicator = recordingIndicator;
            return this;
        }

        public OrganizationProfileElementBuilder setKnob(int knob) {
            this.knob = knob;
            return this;
        }

        public OrganizationProfileElementBuilder setLocationAccuracy(LocationAccuracyLevel locationAccuracy) {
            this.locationAccuracy = locationAccuracy;
            return this;
        }

        public OrganizationProfileElementBuilder setLogoHeight(int logoHeight) {
            this.logoHeight = logoHeight;
            return this;
        }

        public OrganizationProfileElementBuilder setLogoType(String logoType) {
            this.logoType = logoType;
            return this;
        }

        public OrganizationProfileElementBuilder setLogo(String logo) {
            this.logo = logo;
            return this;
        }

        public OrganizationProfileElementBuilder setLogoWidth(int logoWidth) {
            this.logoWidth = logoWidth;
            return this;
        }

        public OrganizationProfileElementBuilder setNoMovementDetection(long noMovementDetection) {
            this.noMovementDetection = noMovementDetection;
            return this;
        }

        public OrganizationProfileElementBuilder setOrgId(String orgId) {
            this.orgId = orgId;
            return this;
        }

        public OrganizationProfileElementBuilder setOrgName(String orgName) {
            this.orgName = orgName;
            return this;
        }

        /**
         * Stores the reference, so the built element shares this same Location object with the
         * caller.
         */
        public OrganizationProfileElementBuilder setDefaultLocation(Location defaultLocation) {
            this.defaultLocation = defaultLocation;
            return this;
        }

        public OrganizationProfileElementBuilder setPartialFocus(boolean partialFocus) {
            this.partialFocus = partialFocus;
            return this;
        }

        public OrganizationProfileElementBuilder setPlaybackSeconds(int playbackSeconds) {
            this.playbackSeconds = playbackSeconds;
            return this;
        }

        public OrganizationProfileElementBuilder setPttTime(long pttTime) {
            this.pttTime = pttTime;
            return this;
        }

        public OrganizationProfileElementBuilder setSha1(String sha1) {
            this.sha1 = sha1;
            return this;
        }

        public OrganizationProfileElementBuilder setSosDelay(int sosDelay) {
            this.sosDelay = sosDelay;
            return this;
        }

        public OrganizationProfileElementBuilder setStorageTimeHours(int storageTimeHours) {
            this.storageTimeHours = storageTimeHours;
            return this;
        }

        public OrganizationProfileElementBuilder setTasks(boolean tasks) {
            this.tasks = tasks;
            return this;
        }
    }
}
