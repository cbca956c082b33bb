/*
 * Mutable holder for one signed-in account's identity, credentials and tokens, with a copy
 * constructor for taking a snapshot. Most text fields start as empty strings, so their getters
 * return "" rather than null until a setter stores something else.
 */
package com.pelberen.sdk.models;

public class AccountSettings {
    private String userId = "";
    private String orgId = "";
    private String userName = "";
    private String password = "";
    private String displayName = "";
    private String accessToken = "";
    private int priority = 0;
    /**
     * mapboxToken and shortToken have no default, so they start null; only getShortToken turns
     * that null into an empty string.
     */
    private String mapboxToken;
    private String shortToken;
    private String xmppPassword = "";

    public AccountSettings() {
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getMapboxToken() {
        return mapboxToken;
    }

    public String getOrgId() {
        return this.orgId;
    }

    public String getPassword() {
        return this.password;
    }

    public int getPriority() {
        return this.priority;
    }

    /**
     * A null token, whether never set or set to null, comes back as "", so callers can compare or
     * append without a null check.
     */
    public String getShortToken() {
        return null == this.shortToken ? "" : this.shortToken;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getXmppPassword() {
        return xmppPassword;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMapboxToken(String mapboxToken) {
        this.mapboxToken = mapboxToken;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setShortToken(String shortToken) {
        this.shortToken = shortToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setXmppPassword(String xmppPassword) {
        this.xmppPassword = xmppPassword;
    }

    /**
     * Copies every field one by one; the String references are shared, which is harmless because
     * strings are immutable, and a null shortToken stays null in the copy. Passing null throws
     * NullPointerException.
     */
    public AccountSettings(AccountSettings accountSettings) {
        this.userId = accountSettings.userId;
        this.orgId = accountSettings.orgId;
        this.userName = accountSettings.userName;
        this.password = accountSettings.password;
        this.displayName = accountSettings.displayName;
        this.accessToken = accountSettings.accessToken;
        this.priority = accountSettings.priority;
        this.mapboxToken = accountSettings.mapboxToken;
        this.shortToken = accountSettings.shortToken;
        this.xmppPassword = accountSettings.xmppPassword;
    }
}
