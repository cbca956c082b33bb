/*
 * Holds one boolean switch for each account feature, such as chat, playback, maps, SOS, man-down,
 * PTT recording and PTV. Every switch has a matching getter and setter and no other logic. All
 * fields default to false, so a newly built instance, like the one Account creates eagerly,
 * reports every feature as off until a setter turns it on.
 */
package com.pelberen.sdk.models.userProfile;

public class AccountSettings {
    private boolean chat;
    private boolean playback;
    /**
     * The only field with a capitalized name. Its accessors are isPTTLock and setPTTLock.
     */
    private boolean PTTLock;
    private boolean geofencing;
    private boolean indoorLocation;
    private boolean privateMaps;
    private boolean manageGroups;
    private boolean sos;
    private boolean recordPtt;
    private boolean manDown;
    private boolean map;
    private boolean taskManagement;
    private boolean searchUnlinkedUsers;
    private boolean criticalAlert;
    private boolean sendSplashMessages;
    private boolean safeWorker;
    /**
     * Read and written through isPTV and setPTV, with the name in capitals there.
     */
    private boolean ptv;

    public boolean isChat() {
        return chat;
    }

    public boolean isCriticalAlert() {
        return criticalAlert;
    }

    public boolean isGeofencing() {
        return geofencing;
    }

    public boolean isIndoorLocation() {
        return indoorLocation;
    }

    public boolean isManDown() {
        return manDown;
    }

    public boolean isManageGroups() {
        return manageGroups;
    }

    public boolean isMap() {
        return map;
    }

    /**
     * Returns the PTTLock field, which decides whether PTT locking is reported as enabled.
     */
    public boolean isPTTLock() {
        return PTTLock;
    }

    /**
     * Reads the lowercase ptv field.
     */
    public boolean isPTV() {
        return ptv;
    }

    public boolean isPlayback() {
        return playback;
    }

    public boolean isPrivateMaps() {
        return privateMaps;
    }

    public boolean isRecordPtt() {
        return recordPtt;
    }

    /**
     * Reads the lowercase sos field, which setSOS writes.
     */
    public boolean isSOS() {
        return sos;
    }

    public boolean isSafeWorker() {
        return safeWorker;
    }

    public boolean isSearchUnlinkedUsers() {
        return searchUnlinkedUsers;
    }

    public boolean isSendSplashMessages() {
        return sendSplashMessages;
    }

    public boolean isTaskManagement() {
        return taskManagement;
    }

    public void setChat(boolean chat) {
        this.chat = chat;
    }

    public void setCriticalAlert(boolean criticalAlert) {
        this.criticalAlert = criticalAlert;
    }

    public void setGeofencing(boolean geofencing) {
        this.geofencing = geofencing;
    }

    public void setIndoorLocation(boolean indoorLocation) {
        this.indoorLocation = indoorLocation;
    }

    public void setManDown(boolean manDown) {
        this.manDown = manDown;
    }

    public void setManageGroups(boolean manageGroups) {
        this.manageGroups = manageGroups;
    }

    public void setMap(boolean map) {
        this.map = map;
    }

    /**
     * The parameter shadows the field, so the this qualifier is required here.
     */
    public void setPTTLock(boolean PTTLock) {
        this.PTTLock = PTTLock;
    }

    public void setPTV(boolean ptv) {
        this.ptv = ptv;
    }

    public void setPlayback(boolean playback) {
        this.playback = playback;
    }

    public void setPrivateMaps(boolean privateMaps) {
        this.privateMaps = privateMaps;
    }

    public void setRecordPtt(boolean recordPtt) {
        this.recordPtt = recordPtt;
    }

    /**
     * Stores the capitalized parameter into the lowercase sos field.
     */
    public void setSOS(boolean SOS) {
        this.sos = SOS;
    }

    public void setSafeWorker(boolean safeWorker) {
        this.safeWorker = safeWorker;
    }

    public void setSearchUnlinkedUsers(boolean searchUnlinkedUsers) {
        this.searchUnlinkedUsers = searchUnlinkedUsers;
    }

    public void setSendSplashMessages(boolean sendSplashMessages) {
        this.sendSplashMessages = sendSplashMessages;
    }

    public void setTaskManagement(boolean taskManagement) {
        this.taskManagement = taskManagement;
    }
}
