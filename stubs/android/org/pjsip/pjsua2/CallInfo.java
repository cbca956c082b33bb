// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

/**
 * Snapshot of a call. state follows pjsip_inv_state: 0 null, 1 calling, 2 incoming, 3 early, 4 connecting, 5 confirmed, 6 disconnected; role 0 is the caller, 1 the callee.
 */
public class CallInfo {
    private int id = -1;
    private int role;
    private int accId;
    private String localUri = "";
    private String localContact = "";
    private String remoteUri = "";
    private String remoteContact = "";
    private String callIdString = "";
    private CallSetting setting = new CallSetting();
    private int state;
    private String stateText = "";
    private int lastStatusCode;
    private String lastReason = "";
    private CallMediaInfoVector media = new CallMediaInfoVector();
    private long remAudioCount;
    private long remVideoCount;
    private boolean remOfferer;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getAccId() {
        return accId;
    }

    public void setAccId(int accId) {
        this.accId = accId;
    }

    public String getLocalUri() {
        return localUri;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    public String getLocalContact() {
        return localContact;
    }

    public void setLocalContact(String localContact) {
        this.localContact = localContact;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public void setRemoteContact(String remoteContact) {
        this.remoteContact = remoteContact;
    }

    public String getCallIdString() {
        return callIdString;
    }

    public void setCallIdString(String callIdString) {
        this.callIdString = callIdString;
    }

    public CallSetting getSetting() {
        return setting;
    }

    public void setSetting(CallSetting setting) {
        this.setting = setting;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getStateText() {
        return stateText;
    }

    public void setStateText(String stateText) {
        this.stateText = stateText;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public void setLastStatusCode(int lastStatusCode) {
        this.lastStatusCode = lastStatusCode;
    }

    public String getLastReason() {
        return lastReason;
    }

    public void setLastReason(String lastReason) {
        this.lastReason = lastReason;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }

    public long getRemAudioCount() {
        return remAudioCount;
    }

    public void setRemAudioCount(long remAudioCount) {
        this.remAudioCount = remAudioCount;
    }

    public long getRemVideoCount() {
        return remVideoCount;
    }

    public void setRemVideoCount(long remVideoCount) {
        this.remVideoCount = remVideoCount;
    }

    public boolean getRemOfferer() {
        return remOfferer;
    }

    public void setRemOfferer(boolean remOfferer) {
        this.remOfferer = remOfferer;
    }

}
