// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class AccountSipConfig {
    private boolean authInitialEmpty;
    private AuthCredInfoVector authCreds = new AuthCredInfoVector();
    private StringVector proxies = new StringVector();
    private int transportId = -1;

    public boolean getAuthInitialEmpty() {
        return authInitialEmpty;
    }

    public void setAuthInitialEmpty(boolean authInitialEmpty) {
        this.authInitialEmpty = authInitialEmpty;
    }

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }

    public StringVector getProxies() {
        return proxies;
    }

    public int getTransportId() {
        return transportId;
    }

    public void setTransportId(int transportId) {
        this.transportId = transportId;
    }

}
