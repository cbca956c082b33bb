/*
 * Gson-bound model of a decoded token payload: each field takes the JSON key named in its
 * SerializedName, which match OpenID Connect ID-token claims plus custom keys such as orgId,
 * userId, short_token and the SIP and XMPP passwords. Keys missing from the JSON leave strings
 * null and numbers 0. The getters and setters only read and write the fields.
 */
package com.pelberen.sdk.models;

import com.google.gson.annotations.SerializedName;

public class JDTData {
    /**
     * SerializedName keeps the JSON key fixed even where the Java name differs, as with at_hash to
     * atHash, so renaming a field does not change the JSON it reads.
     */
    @SerializedName("acr")
    private String acr;
    @SerializedName("at_hash")
    private String atHash;
    @SerializedName("aud")
    private String aud;
    /**
     * auth_time, exp and iat are JWT NumericDate values, seconds since the epoch, held as int; a
     * missing key reads as 0.
     */
    @SerializedName("auth_time")
    private int authTime;
    @SerializedName("azp")
    private String azp;
    @SerializedName("exp")
    private int exp;
    @SerializedName("iat")
    private int iat;
    @SerializedName("iss")
    private String iss;
    @SerializedName("jti")
    private String jti;
    @SerializedName("mapboxToken")
    private String mapboxToken;
    @SerializedName("nonce")
    private String nonce;
    @SerializedName("orgId")
    private String orgId;
    @SerializedName("session_state")
    private String sessionState;
    /**
     * short_token has a getter but no setter, so outside this class it is set through Gson writing
     * the field directly during deserialization.
     */
    @SerializedName("short_token")
    private String shortToken;
    @SerializedName("sid")
    private String sid;
    @SerializedName("sipPassword")
    private String sipPassword;
    @SerializedName("sub")
    private String sub;
    @SerializedName("typ")
    private String typ;
    @SerializedName("userId")
    private String userId;
    @SerializedName("xmppPassword")
    private String xmppPassword;

    public String getAcr() {
        return this.acr;
    }

    public String getAtHash() {
        return this.atHash;
    }

    public String getAud() {
        return this.aud;
    }

    public int getAuthTime() {
        return this.authTime;
    }

    public String getAzp() {
        return this.azp;
    }

    /**
     * Returns the expiry in seconds, not milliseconds, so compare it with
     * System.currentTimeMillis() / 1000; for example exp 1000 means 1000 seconds after the epoch.
     */
    public int getExp() {
        return this.exp;
    }

    public int getIat() {
        return this.iat;
    }

    public String getIss() {
        return this.iss;
    }

    public String getJti() {
        return this.jti;
    }

    public String getMapboxToken() {
        return this.mapboxToken;
    }

    public String getNonce() {
        return this.nonce;
    }

    public String getOrgId() {
        return this.orgId;
    }

    public String getSessionState() {
        return this.sessionState;
    }

    public String getShortToken() {
        return this.shortToken;
    }

    public String getSid() {
        return this.sid;
    }

    public String getSipPassword() {
        return this.sipPassword;
    }

    public String getSub() {
        return this.sub;
    }

    public String getTyp() {
        return this.typ;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getXmppPassword() {
        return this.xmppPassword;
    }

    public void setAcr(String acr) {
        this.acr = acr;
    }

    public void setAtHash(String atHash) {
        this.atHash = atHash;
    }

    public void setAud(String aud) {
        this.aud = aud;
    }

    public void setAuthTime(int authTime) {
        this.authTime = authTime;
    }

    public void setAzp(String azp) {
        this.azp = azp;
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    public void setIat(int iat) {
        this.iat = iat;
    }

    public void setIss(String iss) {
        this.iss = iss;
    }

    public void setJti(String jti) {
        this.jti = jti;
    }

    public void setMapboxToken(String mapboxToken) {
        this.mapboxToken = mapboxToken;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setSessionState(String sessionState) {
        this.sessionState = sessionState;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setXmppPassword(String xmppPassword) {
        this.xmppPassword = xmppPassword;
    }
}
