// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class AccountInfo {
    private int id;
    private String uri = "";
    private boolean regIsConfigured;
    private boolean regIsActive;
    private long regExpiresSec;
    private int regStatus;
    private String regStatusText = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean getRegIsConfigured() {
        return regIsConfigured;
    }

    public void setRegIsConfigured(boolean regIsConfigured) {
        this.regIsConfigured = regIsConfigured;
    }

    public boolean getRegIsActive() {
        return regIsActive;
    }

    public void setRegIsActive(boolean regIsActive) {
        this.regIsActive = regIsActive;
    }

    public long getRegExpiresSec() {
        return regExpiresSec;
    }

    public void setRegExpiresSec(long regExpiresSec) {
        this.regExpiresSec = regExpiresSec;
    }

    public int getRegStatus() {
        return regStatus;
    }

    public void setRegStatus(int regStatus) {
        this.regStatus = regStatus;
    }

    public String getRegStatusText() {
        return regStatusText;
    }

    public void setRegStatusText(String regStatusText) {
        this.regStatusText = regStatusText;
    }

}
